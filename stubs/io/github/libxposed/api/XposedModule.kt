/*
 * Stand-in for the libxposed module base class: the framework constructs the entry named in
 * META-INF/xposed/java_init.list with itself and calls onPackageLoaded for each loaded package.
 */
package io.github.libxposed.api

abstract class XposedModule(base: XposedInterface) : XposedInterface by base {
    class PackageLoadedParam(val packageName: String, val classLoader: ClassLoader)

    open fun onPackageLoaded(param: PackageLoadedParam) {}
}
