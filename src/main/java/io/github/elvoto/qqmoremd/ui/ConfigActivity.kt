/*
 * Hosts the settings UI in its own activity: on each creation it passes itself as the Context to
 * the theme and settings state holders, then composes the settings root.
 */
/*
 * Turns the module's own stored settings into a theme for the settings screen. The root composable
 * reads the chosen UI style and wraps the content in either a Material or a Miuix theme. Each
 * theme gets its colors from a remember-style composable that reads the settings snapshot, works
 * out light or dark, and caches a palette built by buildMaterialColorScheme or buildMiuixColors.
 * Both builders pass the seed, palette style and dark flag to MqPalette.build and map the returned
 * named roles onto the target library's color slots.
 */
package io.github.elvoto.qqmoremd.ui

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqPalette
import io.github.elvoto.qqmoremd.core.MqRemoteSettings
import top.yukonga.miuix.kmp.theme.Colors
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The settings screen as its own [ComponentActivity].
 */
class ConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attach the theme state and the settings state before composing the UI.
        UiThemeState.attach(this)
        MqSettingsState.attach(this)
        MqRemoteSettings.register(this)
        setContent { QqMoreMdSettingsRoot() }
    }
}

/**
 * Fallback seed used when the stored seed string cannot be parsed. It is written as a Long literal
 * because it exceeds Int.MAX_VALUE; toInt keeps the same 32 ARGB bits as a negative Int. Its RGB
 * digits match the "#6750A4" string default read from settings below.
 */
val DEFAULT_SEED_COLOR = 0xFF6750A4.toInt() // Material You 默认紫

/**
 * 更多设置根 Composable。根据 [UiThemeState.style]
 * 在 [MaterialTheme] 与 [MiuixTheme] 之间切换。
 */
@Composable
fun QqMoreMdSettingsRoot() {
    // collectAsState subscribes to the style flow, so changing the style recomposes this root and
    // swaps the whole theme wrapper.
    when (UiThemeState.style.collectAsState().value) {
        UiStyle.MATERIAL -> {
            MaterialTheme(colorScheme = rememberMqMaterialColorScheme()) {
                // The same content composable is used for both branches and is told which style it
                // runs under.
                MoreMdSettingsContent(style = UiStyle.MATERIAL)
            }
        }
        UiStyle.MIUIX -> {
            MiuixTheme(colors = rememberMiuixColors()) {
                MoreMdSettingsContent(style = UiStyle.MIUIX)
            }
        }
    }
}

/**
 * 由模块自身设置 (颜色模式 / 动态取色 / 配色 / 种子色) 生成 Material 调色板;
 * 开启动态取色且系统为 Android 12+ 时使用系统动态配色。
 */
@Composable
fun rememberMqMaterialColorScheme(): ColorScheme {
    // Reading the settings flow through collectAsState means any settings change yields a new
    // snapshot, which is also a remember key below.
    val snap by MqSettingsState.values.collectAsState()
    val context = LocalContext.current
    // The second argument is the default used when the key is absent. Mode 0 follows the system, 1
    // forces light and 2 forces dark.
    val mode = snap.mqInt(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_SYSTEM)
    val dynamic = snap.mqBool(MqConfig.KEY_DYNAMIC_COLOR, true)
    val palette = snap.mqInt(MqConfig.KEY_PALETTE_STYLE, 0)
    val seed = snap.mqString(MqConfig.KEY_SEED_COLOR, DEFAULT_SEED_HEX)

    // Example: mode 2 gives dark = true even when the system is in light mode. Any value other
    // than 1 or 2, including unknown ones, falls back to the system setting.
    val dark = when (mode) { MqConfig.COLOR_MODE_LIGHT -> false; MqConfig.COLOR_MODE_DARK -> true; else -> isSystemInDarkTheme() }
    // The scheme is rebuilt only when the snapshot or the resolved dark flag changes, so
    // recompositions for other reasons reuse the cached ColorScheme.
    return remember(snap, dark) {
        // Dynamic system colors need API 31 (S). On older devices, or when the option is off, the
        // seed-based palette is built instead, and the palette style and seed are used only on
        // that path.
        if (dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        } else {
            // A seed string that parseSeedHex rejects (null result) falls back to the default
            // purple instead of failing.
            val seedArgb = parseSeedHex(seed) ?: DEFAULT_SEED_COLOR
            buildMaterialColorScheme(seedArgb, palette, dark)
        }
    }
}

/** Miuix Colors, 同样由模块自身设置生成。 */
@Composable
fun rememberMiuixColors(): Colors {
    // Same snapshot subscription as the Material variant. The dynamic-color setting is not read
    // here, so Miuix colors always come from the seed.
    val snap by MqSettingsState.values.collectAsState()
    val mode = snap.mqInt(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_SYSTEM)
    val palette = snap.mqInt(MqConfig.KEY_PALETTE_STYLE, 0)
    val seed = snap.mqString(MqConfig.KEY_SEED_COLOR, DEFAULT_SEED_HEX)

    // Same light or dark resolution as the Material variant: 1 means light, 2 means dark, anything
    // else follows the system.
    val dark = when (mode) { MqConfig.COLOR_MODE_LIGHT -> false; MqConfig.COLOR_MODE_DARK -> true; else -> isSystemInDarkTheme() }
    // Keyed on the snapshot and the dark flag, like the Material variant.
    return remember(snap, dark) {
        val seedArgb = parseSeedHex(seed) ?: DEFAULT_SEED_COLOR
        buildMiuixColors(seedArgb, palette, dark)
    }
}

/**
 * Pure function with no Compose state, so it can be called outside composition. The caller caches
 * the result.
 */
fun buildMaterialColorScheme(seedColor: Int, paletteStyle: Int, dark: Boolean): ColorScheme {
    // MqPalette.build yields the role palette for this seed, style and brightness, and RoleColors
    // looks each role up by its string name through of.
    val rc = RoleColors(MqPalette.build(seedColor, paletteStyle, dark))
    // Both branches pass the identical role mapping. The dark flag affects both which palette
    // MqPalette produced and which Material factory supplies defaults for any slot not listed
    // here.
    return if (dark) darkColorScheme(
        primary = rc.of("primary"), onPrimary = rc.of("on_primary"),
        primaryContainer = rc.of("primary_container"), onPrimaryContainer = rc.of("on_primary_container"),
        inversePrimary = rc.of("inverse_primary"),
        secondary = rc.of("secondary"), onSecondary = rc.of("on_secondary"),
        secondaryContainer = rc.of("secondary_container"), onSecondaryContainer = rc.of("on_secondary_container"),
        tertiary = rc.of("tertiary"), onTertiary = rc.of("on_tertiary"),
        tertiaryContainer = rc.of("tertiary_container"), onTertiaryContainer = rc.of("on_tertiary_container"),
        background = rc.of("background"), onBackground = rc.of("on_background"),
        surface = rc.of("surface"), onSurface = rc.of("on_surface"),
        surfaceVariant = rc.of("surface_variant"), onSurfaceVariant = rc.of("on_surface_variant"),
        surfaceTint = rc.of("surface_tint"),
        inverseSurface = rc.of("inverse_surface"), inverseOnSurface = rc.of("inverse_on_surface"),
        error = rc.of("error"), onError = rc.of("on_error"),
        errorContainer = rc.of("error_container"), onErrorContainer = rc.of("on_error_container"),
        outline = rc.of("outline"), outlineVariant = rc.of("outline_variant"),
        scrim = rc.of("scrim"),
    ) else lightColorScheme(
        primary = rc.of("primary"), onPrimary = rc.of("on_primary"),
        primaryContainer = rc.of("primary_container"), onPrimaryContainer = rc.of("on_primary_container"),
        inversePrimary = rc.of("inverse_primary"),
        secondary = rc.of("secondary"), onSecondary = rc.of("on_secondary"),
        secondaryContainer = rc.of("secondary_container"), onSecondaryContainer = rc.of("on_secondary_container"),
        tertiary = rc.of("tertiary"), onTertiary = rc.of("on_tertiary"),
        tertiaryContainer = rc.of("tertiary_container"), onTertiaryContainer = rc.of("on_tertiary_container"),
        background = rc.of("background"), onBackground = rc.of("on_background"),
        surface = rc.of("surface"), onSurface = rc.of("on_surface"),
        surfaceVariant = rc.of("surface_variant"), onSurfaceVariant = rc.of("on_surface_variant"),
        surfaceTint = rc.of("surface_tint"),
        inverseSurface = rc.of("inverse_surface"), inverseOnSurface = rc.of("inverse_on_surface"),
        error = rc.of("error"), onError = rc.of("on_error"),
        errorContainer = rc.of("error_container"), onErrorContainer = rc.of("on_error_container"),
        outline = rc.of("outline"), outlineVariant = rc.of("outline_variant"),
        scrim = rc.of("scrim"),
    )
}

/**
 * Miuix counterpart of buildMaterialColorScheme, built from the same MqPalette roles so that both
 * UI styles share one palette for a given seed, style and brightness.
 */
fun buildMiuixColors(seedColor: Int, paletteStyle: Int, dark: Boolean): Colors {
    val rc = RoleColors(MqPalette.build(seedColor, paletteStyle, dark))
    // Several Miuix slots reuse one role. primaryVariant takes primary, the three on-surface
    // secondary, summary and action slots all take on_surface_variant, and both surface-container
    // text slots take on_surface. Only the tertiary container roles are mapped, not tertiary
    // itself.
    return if (dark) top.yukonga.miuix.kmp.theme.darkColorScheme(
        primary = rc.of("primary"),
        onPrimary = rc.of("on_primary"),
        primaryVariant = rc.of("primary"),
        onPrimaryVariant = rc.of("on_primary"),
        error = rc.of("error"),
        onError = rc.of("on_error"),
        errorContainer = rc.of("error_container"),
        onErrorContainer = rc.of("on_error_container"),
        primaryContainer = rc.of("primary_container"),
        onPrimaryContainer = rc.of("on_primary_container"),
        secondary = rc.of("secondary"),
        onSecondary = rc.of("on_secondary"),
        secondaryContainer = rc.of("secondary_container"),
        onSecondaryContainer = rc.of("on_secondary_container"),
        tertiaryContainer = rc.of("tertiary_container"),
        onTertiaryContainer = rc.of("on_tertiary_container"),
        background = rc.of("background"),
        onBackground = rc.of("on_background"),
        surface = rc.of("surface"),
        onSurface = rc.of("on_surface"),
        surfaceVariant = rc.of("surface_variant"),
        onSurfaceSecondary = rc.of("on_surface_variant"),
        onSurfaceVariantSummary = rc.of("on_surface_variant"),
        onSurfaceVariantActions = rc.of("on_surface_variant"),
        disabledOnSurface = rc.of("text_disabled"),
        surfaceContainer = rc.of("surface_container"),
        onSurfaceContainer = rc.of("on_surface"),
        surfaceContainerHigh = rc.of("surface_container_high"),
        onSurfaceContainerHigh = rc.of("on_surface"),
        outline = rc.of("outline"),
        dividerLine = rc.of("divider"),
        windowDimming = rc.of("scrim"),
        sliderBackground = rc.of("surface_container_high"),
    ) else top.yukonga.miuix.kmp.theme.lightColorScheme(
        primary = rc.of("primary"),
        onPrimary = rc.of("on_primary"),
        primaryVariant = rc.of("primary"),
        onPrimaryVariant = rc.of("on_primary"),
        error = rc.of("error"),
        onError = rc.of("on_error"),
        errorContainer = rc.of("error_container"),
        onErrorContainer = rc.of("on_error_container"),
        primaryContainer = rc.of("primary_container"),
        onPrimaryContainer = rc.of("on_primary_container"),
        secondary = rc.of("secondary"),
        onSecondary = rc.of("on_secondary"),
        secondaryContainer = rc.of("secondary_container"),
        onSecondaryContainer = rc.of("on_secondary_container"),
        tertiaryContainer = rc.of("tertiary_container"),
        onTertiaryContainer = rc.of("on_tertiary_container"),
        background = rc.of("background"),
        onBackground = rc.of("on_background"),
        surface = rc.of("surface"),
        onSurface = rc.of("on_surface"),
        surfaceVariant = rc.of("surface_variant"),
        onSurfaceSecondary = rc.of("on_surface_variant"),
        onSurfaceVariantSummary = rc.of("on_surface_variant"),
        onSurfaceVariantActions = rc.of("on_surface_variant"),
        disabledOnSurface = rc.of("text_disabled"),
        surfaceContainer = rc.of("surface_container"),
        onSurfaceContainer = rc.of("on_surface"),
        surfaceContainerHigh = rc.of("surface_container_high"),
        onSurfaceContainerHigh = rc.of("on_surface"),
        outline = rc.of("outline"),
        dividerLine = rc.of("divider"),
        windowDimming = rc.of("scrim"),
        sliderBackground = rc.of("surface_container_high"),
    )
}
