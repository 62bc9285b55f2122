/*
 * Stand-in Xposed framework: keeps each hook per method, runs the hook chain (intercept, then
 * proceed down to the original method) for calls made through [call], and loads the module entry
 * named in META-INF/xposed/java_init.list. It does not patch ART: only calls through it are hooked.
 */
package io.github.libxposed.standin

import android.content.Context
import android.content.SharedPreferences
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.service.XposedService
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandinFramework(private val context: Context) : XposedInterface {
    private val hooks = ConcurrentHashMap<Executable, CopyOnWriteArrayList<XposedInterface.Hooker>>()

    override val moduleApplicationInfo get() = context.applicationInfo

    override fun hook(origin: Executable) = object : XposedInterface.HookBuilder {
        override fun setId(id: String) = this
        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = this
        override fun intercept(hooker: XposedInterface.Hooker) {
            hooks.getOrPut(origin) { CopyOnWriteArrayList() }.add(hooker)
        }
    }

    override fun deoptimize(executable: Executable) = true

    override fun log(priority: Int, tag: String, message: String) = println("[$tag] $message")

    override fun log(priority: Int, tag: String, message: String, throwable: Throwable) =
        println("[$tag] $message: $throwable")

    override fun getRemotePreferences(group: String): SharedPreferences =
        XposedService.remotePreferences(context, group)

    fun isHooked(method: Method) = !hooks[method].isNullOrEmpty()

    /** Calls [method] as hooked code would be called: through every hooker, then the original. */
    fun call(method: Method, thisObject: Any?, vararg args: Any?): Any? =
        next(method, hooks[method].orEmpty(), 0, thisObject, arrayOf(*args))

    private fun next(method: Method, chain: List<XposedInterface.Hooker>, index: Int, self: Any?, args: Array<Any?>): Any? {
        if (index == chain.size) {
            method.isAccessible = true
            return try { method.invoke(self, *args) } catch (e: InvocationTargetException) { throw e.targetException }
        }
        return chain[index].intercept(object : XposedInterface.Chain {
            override val thisObject get() = self
            override val args get() = args.toList()
            override fun getArg(index: Int) = args[index]
            override fun proceed() = next(method, chain, index + 1, self, args)
            override fun proceed(args: Array<Any?>) = next(method, chain, index + 1, self, args)
        })
    }

    /** Loads each entry the module lists and tells it that [packageName] was loaded. */
    fun loadModule(packageName: String, classLoader: ClassLoader): List<XposedModule> {
        val list = classLoader.getResourceAsStream("META-INF/xposed/java_init.list")
            ?.bufferedReader()?.readLines().orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
        return list.map { name ->
            val module = Class.forName(name, true, classLoader)
                .getConstructor(XposedInterface::class.java).newInstance(this) as XposedModule
            module.onPackageLoaded(XposedModule.PackageLoadedParam(packageName, classLoader))
            module
        }
    }
}
