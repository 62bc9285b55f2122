/*
 * Sends each message to the Xposed framework log, once attach has supplied one, and to logcat
 * under the tag qqmoremd. Errors from either output are swallowed. v messages are dropped unless
 * verbose is true, and framework() exposes the attached interface to other code such as
 * MqModuleInfo.
 */
package io.github.elvoto.qqmoremd.core

import android.util.Log
import io.github.libxposed.api.XposedInterface

/**
 * 统一日志出口：写到 Xposed 框架日志与 logcat；[v] 仅在 [verbose] 时输出。
 */
object MqLog {
    const val TAG = "qqmoremd"

    @Volatile private var framework: XposedInterface? = null

    /**
     * Volatile so that a change made on one thread is seen by v calls on other threads.
     */
    @Volatile var verbose: Boolean = false

    fun attach(fx: XposedInterface) { framework = fx }

    fun framework(): XposedInterface? = framework

    fun i(message: String) = write(Log.INFO, message, null)

    fun w(message: String, error: Throwable? = null) = write(Log.WARN, message, error)

    fun e(message: String, error: Throwable? = null) = write(Log.ERROR, message, error)

    /** 仅在 verbose 时输出。 */
    fun v(message: String) { if (verbose) write(Log.DEBUG, message, null) }

    private fun write(level: Int, message: String, error: Throwable?) {
        framework?.let { fx ->
            runCatching {
                if (error != null) fx.log(level, TAG, message, error) else fx.log(level, TAG, message)
            }
        }
        runCatching {
            // With a throwable, logcat always gets ERROR priority, so w with an error appears as
            // an error there while the framework log keeps WARN.
            if (error != null) Log.e(TAG, message, error) else Log.println(level, TAG, message)
        }
    }
}
