/*
 * Stand-in for the libxposed API (not served by any registry): only the members this module calls.
 * io.github.libxposed.standin.StandinFramework implements it.
 */
package io.github.libxposed.api

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import java.lang.reflect.Executable

interface XposedInterface {
    enum class ExceptionMode { PROTECTIVE }

    /** One hooked call: the receiver, the arguments and the rest of the chain. */
    interface Chain {
        val thisObject: Any?
        val args: List<Any?>
        fun getArg(index: Int): Any?
        fun proceed(): Any?
        fun proceed(args: Array<Any?>): Any?
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface HookBuilder {
        fun setId(id: String): HookBuilder
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker)
    }

    val moduleApplicationInfo: ApplicationInfo

    fun hook(origin: Executable): HookBuilder
    fun deoptimize(executable: Executable): Boolean
    fun log(priority: Int, tag: String, message: String)
    fun log(priority: Int, tag: String, message: String, throwable: Throwable)
    fun getRemotePreferences(group: String): SharedPreferences
}
