/*
 * Returns the module APK path from the framework's moduleApplicationInfo, reached through
 * MqLog.framework(). It yields null until MqLog.attach has run.
 */
package io.github.elvoto.qqmoremd.core

/**
 * 读取模块 APK 路径。
 */
object MqModuleInfo {

    @Volatile
    private var cachedSourceDir: String? = null

    /** 模块 APK 绝对路径，读不到返 null；非空结果会被缓存。 */
    fun sourceDir(): String? {
        cachedSourceDir?.let { return it }
        val path = runCatching {
            MqLog.framework()?.moduleApplicationInfo?.sourceDir
        }.getOrElse { fault ->
            MqLog.w("module application info unavailable: $fault")
            null
        }
        // Only non-empty paths are cached, so a null or "" from an early call is looked up again
        // next time.
        if (!path.isNullOrEmpty()) cachedSourceDir = path
        return path
    }
}
