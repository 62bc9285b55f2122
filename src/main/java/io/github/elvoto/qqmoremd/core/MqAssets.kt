/*
 * Opens module asset files by trying three sources in turn and returning the first stream found;
 * readText drains that stream as UTF-8 and closes it.
 */
package io.github.elvoto.qqmoremd.core

import android.content.res.AssetManager
import java.io.IOException
import java.io.InputStream

/** 模块 assets 读取。 */
object MqAssets {
  /** name 相对 assets/ 根,按 UTF-8 读出全文;找不到返回 null。 */
  @Throws(IOException::class)
  fun readText(name: String): String? = openStream(name)?.use { it.readBytes().toString(Charsets.UTF_8) }

  /** 依次尝试模块 classloader、宿主 classloader、宿主 AssetManager;都失败返回 null。 */
  fun openStream(name: String): InputStream? {
    // Both "x.txt" and "assets/x.txt" become "assets/x.txt", the form getResourceAsStream needs on
    // a classloader.
    val path = if (name.startsWith("assets/")) name else "assets/$name"
    // 优先取模块 classloader。
    runCatching { MqAssets::class.java.classLoader?.getResourceAsStream(path) }
      .onFailure { MqLog.v("classloader asset read failed: $path ($it)") }
      .getOrNull()
      ?.let { return it }
    // 退到宿主 Application 的 classloader。
    runCatching {
      MqApp.currentApplication()?.javaClass?.classLoader?.getResourceAsStream(path)
    }.onFailure { MqLog.v("host classloader asset read failed: $path ($it)") }
      .getOrNull()
      ?.let { return it }
    // 最后把模块 APK 加入宿主 AssetManager 再读。
    return runCatching {
      // A missing Application or module source dir ends the whole function with null rather than
      // throwing.
      val ctx = MqApp.currentApplication() ?: return null
      val assets = ctx.assets
      AssetManager::class.java.getMethod("addAssetPath", String::class.java)
        .invoke(assets, MqModuleInfo.sourceDir() ?: return null)
      // AssetManager paths are relative to the assets root, so the prefix added above is stripped
      // again.
      assets.open(path.removePrefix("assets/"), AssetManager.ACCESS_STREAMING)
    }.onFailure { MqLog.v("assetmanager asset read failed: $path ($it)") }.getOrNull()
  }
}
