/*
 * Lazily finds the host Application by reflection and caches the first non-null result in a
 * volatile field.
 */
package io.github.elvoto.qqmoremd.core

import android.content.Context

/** 宿主 Application Context,通过反射 ActivityThread.currentApplication 获取。 */
object MqApp {
  @Volatile private var cached: Context? = null

  /** 取到非空的 Application 后缓存,之后直接返回缓存;反射失败返回 null。 */
  fun currentApplication(): Context? {
    cached?.let { return it }
    return runCatching {
      val at = Class.forName("android.app.ActivityThread")
      val app = at.getMethod("currentApplication").invoke(null) as? Context
      // Null is not cached, so later calls retry the reflection.
      if (app != null) cached = app
      app
    }.getOrNull()
  }
}
