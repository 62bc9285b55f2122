/*
 * Builds the Material palette roles from a seed colour, a palette style (MqConfig.PALETTE_*) and
 * darkness through material-color-utilities' dynamic schemes. Roles are packed ARGB Ints, read as
 * properties or by snake_case name through roleColor; a few host-facing roles (text_secondary,
 * text_disabled, divider and the chat bubbles) are derived from the Material ones.
 */
package io.github.elvoto.qqmoremd.core

import android.content.Context
import android.os.Build
import com.materialkolor.dynamiccolor.DynamicColor
import com.materialkolor.dynamiccolor.MaterialDynamicColors
import com.materialkolor.hct.Hct
import com.materialkolor.scheme.DynamicScheme
import com.materialkolor.scheme.SchemeContent
import com.materialkolor.scheme.SchemeExpressive
import com.materialkolor.scheme.SchemeFruitSalad
import com.materialkolor.scheme.SchemeNeutral
import com.materialkolor.scheme.SchemeTonalSpot
import com.materialkolor.scheme.SchemeVibrant
import kotlin.reflect.KFunction0

/**
 * Holds no palette state of its own: build creates a fresh Roles on each call, and roleColor and
 * dump read that same map. Any key build adds is therefore reachable by name and appears in dumps,
 * even without a property.
 */
object MqPalette {

    /** Role colours keyed by camelCase role name; each property reads its own key. */
    class Roles internal constructor(internal val colors: Map<String, Int>) {
        /**
         * Kotlin map delegation: reading a property looks up its own name in colors and throws
         * NoSuchElementException if the key is absent. Each property here has a matching reference
         * in materialRoles. surfaceDim and the host roles are in the map without a property, so
         * they are reached only through roleColor or dump.
         */
        val primary: Int by colors
        val onPrimary: Int by colors
        val primaryContainer: Int by colors
        val onPrimaryContainer: Int by colors
        val inversePrimary: Int by colors
        val secondary: Int by colors
        val onSecondary: Int by colors
        val secondaryContainer: Int by colors
        val onSecondaryContainer: Int by colors
        val tertiary: Int by colors
        val onTertiary: Int by colors
        val tertiaryContainer: Int by colors
        val onTertiaryContainer: Int by colors
        val background: Int by colors
        val onBackground: Int by colors
        val surface: Int by colors
        val onSurface: Int by colors
        val surfaceVariant: Int by colors
        val onSurfaceVariant: Int by colors
        val surfaceTint: Int by colors
        val inverseSurface: Int by colors
        val inverseOnSurface: Int by colors
        val error: Int by colors
        val onError: Int by colors
        val errorContainer: Int by colors
        val onErrorContainer: Int by colors
        val outline: Int by colors
        val outlineVariant: Int by colors
        val scrim: Int by colors
        val surfaceBright: Int by colors
        val surfaceContainer: Int by colors
        val surfaceContainerLow: Int by colors
        val surfaceContainerLowest: Int by colors
        val surfaceContainerHigh: Int by colors
        val surfaceContainerHighest: Int by colors
    }

    /**
     * A single shared instance; every reference in materialRoles is bound to it.
     */
    private val dynamicColors = MaterialDynamicColors()

    /**
     * Each function reference's name becomes the map key, so renaming a reference or a Roles
     * property breaks the match between them. The list order also fixes the order dump prints.
     */
    private val materialRoles: List<KFunction0<DynamicColor>> = with(dynamicColors) {
        listOf(
            ::primary, ::onPrimary, ::primaryContainer, ::onPrimaryContainer, ::inversePrimary,
            ::secondary, ::onSecondary, ::secondaryContainer, ::onSecondaryContainer,
            ::tertiary, ::onTertiary, ::tertiaryContainer, ::onTertiaryContainer,
            ::background, ::onBackground, ::surface, ::onSurface, ::surfaceVariant, ::onSurfaceVariant,
            ::surfaceTint, ::inverseSurface, ::inverseOnSurface,
            ::error, ::onError, ::errorContainer, ::onErrorContainer, ::outline, ::outlineVariant, ::scrim,
            ::surfaceBright, ::surfaceDim, ::surfaceContainer, ::surfaceContainerLow, ::surfaceContainerLowest,
            ::surfaceContainerHigh, ::surfaceContainerHighest,
        )
    }

    /**
     * Any style other than the five listed constants, including an out-of-range value, falls back
     * to TonalSpot. Every scheme is built at contrast level 0.0.
     */
    fun build(seed: Int, style: Int, dark: Boolean): Roles {
        val hct = Hct.fromInt(seed)
        val scheme: DynamicScheme = when (style) {
            MqConfig.PALETTE_VIBRANT -> SchemeVibrant(hct, dark, 0.0)
            MqConfig.PALETTE_EXPRESSIVE -> SchemeExpressive(hct, dark, 0.0)
            MqConfig.PALETTE_CONTENT -> SchemeContent(hct, dark, 0.0)
            MqConfig.PALETTE_FRUIT_SALAD -> SchemeFruitSalad(hct, dark, 0.0)
            MqConfig.PALETTE_NEUTRAL -> SchemeNeutral(hct, dark, 0.0)
            else -> SchemeTonalSpot(hct, dark, 0.0)
        }
        // Insertion order is kept, so dump lists the Material roles first, then the host roles.
        val colors = LinkedHashMap<String, Int>()
        // For each role: its name becomes the key, invoking the reference gives the DynamicColor,
        // and getArgb resolves it against this scheme.
        materialRoles.forEach { colors[it.name] = it().getArgb(scheme) }
        // Host roles: secondary text, disabled text at 38% of on_surface, dividers and chat bubbles.
        colors["textSecondary"] = colors.getValue("onSurfaceVariant")
        // Keeps onSurface's RGB and sets alpha to 0x61 (97/255 ≈ 38%); for example 0xFF1C1B1F
        // becomes 0x611C1B1F. The host roles must follow the loop, because getValue throws for a
        // key not yet stored.
        colors["textDisabled"] = (colors.getValue("onSurface") and 0x00FFFFFF) or 0x61000000
        colors["divider"] = colors.getValue("outlineVariant")
        colors["chatBubbleSelf"] = colors.getValue("primaryContainer")
        colors["chatBubbleSelfText"] = colors.getValue("onPrimaryContainer")
        colors["chatBubbleOther"] = colors.getValue("surfaceContainerHigh")
        colors["chatBubbleOtherText"] = colors.getValue("onSurface")
        return Roles(colors)
    }

    /** Colour of a snake_case [role] such as "on_surface"; an unknown role throws. */
    fun roleColor(roles: Roles, role: String): Int {
        // Splits on underscores and capitalises every part after the first: "on_surface_variant"
        // becomes "onSurfaceVariant". A name that is already camelCase, such as "onSurface",
        // passes through unchanged and still resolves.
        val key = role.split('_').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar { it.uppercase() } }
            .joinToString("")
        // An empty or misspelt role yields a key that is not in the map, so the call throws rather
        // than returning a default colour.
        return roles.colors[key] ?: throw IllegalArgumentException("unknown palette role: $role")
    }

    /**
     * Space-separated key=#AARRGGBB pairs in map order. %08X prints a negative Int as its unsigned
     * bits, so an opaque colour prints as #FF… and not with a minus sign.
     */
    fun dump(roles: Roles): String = roles.colors.entries.joinToString(" ") { "${it.key}=#%08X".format(it.value) }

    /** The system's wallpaper accent as shown in light or dark mode (Android 12+), else null. */
    fun systemSeed(context: Context, dark: Boolean): Int? {
        // system_accent1_* exists only from Android 12 (API 31, S), so older systems get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // Shade 200 of the accent palette, the lighter one, is used for dark mode, and shade 600
        // for light mode.
        val id = if (dark) android.R.color.system_accent1_200 else android.R.color.system_accent1_600
        // Any failure reading the colour becomes null, the same answer as on an older system.
        return runCatching { context.getColor(id) }.getOrNull()
    }
}
