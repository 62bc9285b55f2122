/*
 * Reflection helpers that return null instead of throwing. A missing member, a failed access and a
 * genuinely null value all look the same to the caller.
 */
package io.github.elvoto.qqmoremd.core

import java.lang.reflect.Method

object MqReflect {
    /**
     * Tries this class's declared methods first, then public ones including inherited methods.
     * Accessibility is not changed.
     */
    fun findMethodExact(clazz: Class<*>, name: String, vararg types: Class<*>): Method? {
        return runCatching { clazz.getDeclaredMethod(name, *types) }.recoverCatching {
            clazz.getMethod(name, *types)
        }.getOrNull()
    }

    /**
     * Searches only this class's declared methods. getDeclaredMethods has no defined order, so
     * among overloads with the same count, which one is returned is unspecified.
     */
    fun findMethodByArgCount(clazz: Class<*>, name: String, argCount: Int): Method? {
        return runCatching {
            clazz.declaredMethods.firstOrNull {
                it.name == name && it.parameterTypes.size == argCount
            }
        }.getOrNull()
    }

    fun findMethodByName(clazz: Class<*>, name: String): Method? {
        return runCatching {
            clazz.declaredMethods.firstOrNull { it.name == name }
        }.getOrNull()
    }

    fun staticField(clazz: Class<*>, name: String): Any? {
        return runCatching {
            clazz.getDeclaredField(name).apply { isAccessible = true }.get(null)
        }.getOrNull()
    }

    /**
     * Walks up the superclass chain. The first class declaring the name wins, so a subclass field
     * hides a parent field with the same name.
     */
    fun instanceField(target: Any, name: String): Any? {
        return runCatching {
            var c: Class<*>? = target.javaClass
            while (c != null) {
                try {
                    val f = c.getDeclaredField(name)
                    f.isAccessible = true
                    return@runCatching f.get(target)
                } catch (t: Throwable) {
                    // 当前类没有该字段,继续查父类
                }
                c = c.superclass
            }
            null
        }.getOrNull()
    }

    fun callInstance(target: Any, name: String, vararg args: Any?): Any? {
        return runCatching {
            var c: Class<*>? = target.javaClass
            while (c != null) {
                try {
                    // Parameter types are taken from the arguments' runtime classes, with null
                    // mapped to Object, and the match must be exact. For example, passing 5 looks
                    // for Integer and misses a method declared with int.
                    val params = args.map { it?.javaClass ?: Any::class.java }.toTypedArray()
                    val m = c.getDeclaredMethod(name, *params)
                    m.isAccessible = true
                    return@runCatching m.invoke(target, *args)
                } catch (t: Throwable) {
                    // 当前类没有匹配的方法或调用失败,继续查父类
                }
                c = c.superclass
            }
            null
        }.getOrNull()
    }
}
