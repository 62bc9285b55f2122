/*
 * Sorts a color into a named palette role by its lightness, and recolors a color with a role's
 * RGB. roleOf rejects transparent and strongly tinted colors, then picks a role from lightness
 * through separate light-mode and dark-mode thresholds. apply looks the role up in MqPalette.Roles
 * and keeps the caller's alpha.
 */
package io.github.elvoto.qqmoremd.core

/**
 * 按 HSL 亮度把近中性色映射到 palette 角色名；透明色或饱和度超过 CHROMA_LIMIT 的颜色返回 null。
 */
internal object MqTone {
    private const val CHROMA_LIMIT = 0.12

    fun roleOf(color: Int, dark: Boolean): String? {
        // Only alpha 0 is rejected; any other alpha is judged by RGB alone.
        if ((color ushr 24) and 0xFF == 0) return null
        val r = (color ushr 16) and 0xFF
        val g = (color ushr 8) and 0xFF
        val b = color and 0xFF
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val l = (mx + mn) / 2.0 / 255.0
        // l is the mean of the largest and smallest channel on a 0 to 1 scale: 0xFFF5F5F5 gives
        // l≈0.961 and sat 0, which maps to "surface_container_low" in light mode. Above l 0.5, HSL
        // saturation divides by the distance to white, so light pink 0xFFFFE0E6 gives sat 1.
        val sat = if (mx == mn) 0.0 else if (l > 0.5) (mx - mn) / (510.0 - mx - mn)
            else (mx - mn) / (mx + mn).toDouble()
        if (sat > CHROMA_LIMIT) return null
        return if (dark) darkRole(l) else lightRole(l)
    }

    /**
     * Thresholds are tested from brightest down and the first match wins, so l=0.90 gives
     * "surface_container_high".
     */
    private fun lightRole(l: Double): String = when {
        l >= 0.985 -> "surface"
        l >= 0.95 -> "surface_container_low"
        l >= 0.92 -> "surface_container"
        l >= 0.88 -> "surface_container_high"
        l >= 0.84 -> "surface_variant"
        l >= 0.70 -> "outline_variant"
        l >= 0.50 -> "outline"
        l >= 0.28 -> "on_surface_variant"
        else -> "on_surface"
    }

    /**
     * Tested from darkest up; for example l=0.10 gives "surface_container_low".
     */
    private fun darkRole(l: Double): String = when {
        l <= 0.035 -> "surface_container_lowest"
        l <= 0.075 -> "surface"
        l <= 0.115 -> "surface_container_low"
        l <= 0.155 -> "surface_container"
        l <= 0.200 -> "surface_container_high"
        l <= 0.250 -> "surface_container_highest"
        l <= 0.320 -> "surface_variant"
        l <= 0.420 -> "outline_variant"
        l <= 0.600 -> "outline"
        l <= 0.800 -> "on_surface_variant"
        else -> "on_surface"
    }

    // 取角色色的 RGB、保留入参自身的 alpha；角色色为 0 时原样返回。
    fun apply(color: Int, role: String, roles: MqPalette.Roles): Int {
        val rgb = MqPalette.roleColor(roles, role)
        if (rgb == 0) return color
        // For example, color 0x80FFFFFF with role RGB 0x121212 becomes 0x80121212.
        return ((color ushr 24) and 0xFF).let { (it shl 24) or (rgb and 0x00FFFFFF) }
    }
}
