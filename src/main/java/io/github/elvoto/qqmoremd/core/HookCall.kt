/*
 * Wraps an Xposed chain so a hook can read the receiver and arguments and continue the original
 * call.
 */
package io.github.elvoto.qqmoremd.core

import io.github.libxposed.api.XposedInterface

/**
 * 本地 hook 的调用面:
 *  - proceed()          — 以原参数继续调用原方法
 *  - proceedWith(args)  — 以改写后的参数继续调用原方法
 * 两者都会把 proceeded 置为 true。
 */
class HookCall(private val chain: XposedInterface.Chain) {
  /**
   * Set before the chain runs, so it stays true even if the original method throws.
   */
  var proceeded = false; private set

  val thisObject: Any? get() = chain.thisObject
  val args: List<Any?> get() = chain.args
  fun arg(index: Int): Any? = chain.getArg(index)

  fun proceed(): Any? { proceeded = true; return chain.proceed() }
  fun proceedWith(newArgs: Array<Any?>): Any? {
    proceeded = true
    return chain.proceed(newArgs)
  }
}
