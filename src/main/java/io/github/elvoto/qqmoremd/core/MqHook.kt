/*
 * Wraps libxposed hook installation behind a framework reference that attach must set first; until
 * then every hook request logs an error and returns false. hook makes the target accessible,
 * deoptimizes it, and installs an interceptor with an id and PROTECTIVE exception mode. That
 * interceptor wraps each call in a HookCall and passes it to the handler. hookMethod finds a
 * single method through MqReflect or takes one directly, while hookAllMethods hooks every declared
 * method with a given name. Failures are logged and reported as false, never thrown.
 */
package io.github.elvoto.qqmoremd.core

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.lang.reflect.Method

/**
 * Hook helper facade over libxposed XposedInterface.
 */
object MqHook {

    /**
     * Volatile so that a framework attached on one thread is seen by hooks installed from another.
     */
    @Volatile
    private var module: XposedInterface? = null

    fun attach(m: XposedInterface) {
        module = m
    }

    fun hook(id: String, executable: Executable, handler: (HookCall) -> Any?): Boolean {
        val framework = module ?: run {
            MqLog.e("hook skipped (no framework): $id")
            return false
        }
        // Both preparation steps ignore their own failures, so installation is still attempted.
        runCatching { executable.isAccessible = true }
        runCatching { framework.deoptimize(executable) }
        return runCatching {
            framework.hook(executable)
                .setId(id)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(object : XposedInterface.Hooker {
                    // Whatever this returns goes back to the framework as the intercepted call's
                    // result.
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        val call = HookCall(chain)
                        return try {
                            handler(call)
                        } catch (fault: Throwable) {
                            MqLog.e("hook handler failed: $id", fault)
                            // After a handler error, the original method is called only if
                            // call.proceeded is false. If that call throws too, the result becomes
                            // null.
                            if (call.proceeded) null else runCatching { chain.proceed() }.getOrNull()
                        }
                    }
                })
            // true only means the interceptor was registered without an exception.
            true
        }.getOrElse { fault ->
            MqLog.e("hook install failed: $id", fault)
            false
        }
    }

    fun hookMethod(
        id: String,
        clazz: Class<*>,
        name: String,
        types: Array<Class<*>> = emptyArray(),
        handler: (HookCall) -> Any?,
    ): Boolean {
        // When the lookup returns null, a warning is logged and nothing is installed.
        val method = MqReflect.findMethodExact(clazz, name, *types)
        if (method == null) {
            MqLog.w("hook target missing: $id (${clazz.name}.$name)")
            return false
        }
        return hook(id, method, handler).also { if (it) MqLog.i("hook ok: $id") }
    }

    /**
     * This overload skips the lookup for a Method already in hand.
     */
    fun hookMethod(id: String, method: Method, handler: (HookCall) -> Any?): Boolean =
        hook(id, method, handler).also { if (it) MqLog.i("hook ok: $id") }

    fun hookAllMethods(id: String, clazz: Class<*>, name: String, handler: (HookCall) -> Any?): Boolean {
        val methods = runCatching {
            // declaredMethods lists only methods declared in clazz itself, not inherited ones.
            clazz.declaredMethods.filter { it.name == name }
        }.getOrElse { fault ->
            MqLog.w("hook target scan failed: $id", fault)
            emptyList()
        }
        var installed = false
        methods.forEach { method ->
            runCatching { method.isAccessible = true }
            // Each hook id has the form "$id#name", so every overload found shares that id.
            if (hook("$id#${method.name}", method, handler)) installed = true
        }
        if (!installed) MqLog.w("hook target missing: $id (${clazz.name}.$name)")
        // true when at least one overload was hooked, even if others failed.
        return installed
    }
}
