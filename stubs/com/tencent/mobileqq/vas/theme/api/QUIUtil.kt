/* Stand-in for the host's QUI token maps: token name to the host's own colour text. */
package com.tencent.mobileqq.vas.theme.api

object QUIUtil {
    private val tokens = mapOf(
        "qui_common_brand_standard" to "#FF0099FF",
        "qui_common_text_primary" to "#FF000000",
        "qui_common_bg_nav_primary" to "#FFFFFFFF",
        "qui_common_bg_bottom_standard" to "#FFF5F6FA",
    )

    @JvmStatic fun getCurrentTokenMap(): MutableMap<String, Any> = HashMap(tokens)

    @JvmStatic fun getDefaultThemeTokenMap(): MutableMap<String, Any> = HashMap(tokens)

    @JvmStatic fun overrideTokenMap(target: MutableMap<String, Any>, overrides: Map<String, Any>) {
        target.putAll(overrides)
    }

    @JvmStatic fun filterQUIPrefix(map: Map<String, Any>): MutableMap<String, Any> =
        map.filterKeys { it.startsWith("qui_") }.toMutableMap()
}
