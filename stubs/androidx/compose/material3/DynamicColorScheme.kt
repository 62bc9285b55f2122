/*
 * Stand-in for Material3's Android-only dynamic colour schemes: the main roles are read from the
 * system's accent and neutral tonal palettes (API 31+), as the device's wallpaper colours.
 */
@file:JvmName("DynamicColorScheme_standinKt")

package androidx.compose.material3

import android.R.color.*
import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here, such as tertiaryContainer and the error roles, keep lightColorScheme's
 * baseline (and darkColorScheme's below), whereas Material3 derives them from the system palettes
 * too.
 */
fun dynamicLightColorScheme(context: Context): ColorScheme {
    fun c(id: Int) = Color(context.getColor(id))
    return lightColorScheme(
        primary = c(system_accent1_600), onPrimary = c(system_accent1_0),
        primaryContainer = c(system_accent1_100), onPrimaryContainer = c(system_accent1_900),
        secondary = c(system_accent2_600), onSecondary = c(system_accent2_0),
        secondaryContainer = c(system_accent2_100), onSecondaryContainer = c(system_accent2_900),
        tertiary = c(system_accent3_600), onTertiary = c(system_accent3_0),
        background = c(system_neutral1_10), onBackground = c(system_neutral1_900),
        surface = c(system_neutral1_10), onSurface = c(system_neutral1_900),
        surfaceVariant = c(system_neutral2_100), onSurfaceVariant = c(system_neutral2_700),
        outline = c(system_neutral2_500), outlineVariant = c(system_neutral2_200),
    )
}

fun dynamicDarkColorScheme(context: Context): ColorScheme {
    fun c(id: Int) = Color(context.getColor(id))
    return darkColorScheme(
        primary = c(system_accent1_200), onPrimary = c(system_accent1_800),
        primaryContainer = c(system_accent1_700), onPrimaryContainer = c(system_accent1_100),
        secondary = c(system_accent2_200), onSecondary = c(system_accent2_800),
        secondaryContainer = c(system_accent2_700), onSecondaryContainer = c(system_accent2_100),
        tertiary = c(system_accent3_200), onTertiary = c(system_accent3_800),
        background = c(system_neutral1_900), onBackground = c(system_neutral1_100),
        surface = c(system_neutral1_900), onSurface = c(system_neutral1_100),
        surfaceVariant = c(system_neutral2_700), onSurfaceVariant = c(system_neutral2_200),
        outline = c(system_neutral2_400), outlineVariant = c(system_neutral2_700),
    )
}
