/*
 * Stand-in for the Miuix theme (not served by any registry): the colour slots and text styles the
 * settings screen reads, provided through composition locals.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Colors has no defaults, and lightColorScheme and darkColorScheme only alias it, so either needs
 * every slot, unlike Miuix's functions of those names. MiuixTheme here also takes no text styles,
 * so they stay at the TextStyles defaults.
 */
class Colors(
    val primary: Color, val onPrimary: Color, val primaryVariant: Color, val onPrimaryVariant: Color,
    val error: Color, val onError: Color, val errorContainer: Color, val onErrorContainer: Color,
    val primaryContainer: Color, val onPrimaryContainer: Color, val secondary: Color, val onSecondary: Color,
    val secondaryContainer: Color, val onSecondaryContainer: Color,
    val tertiaryContainer: Color, val onTertiaryContainer: Color, val background: Color, val onBackground: Color,
    val surface: Color, val onSurface: Color, val surfaceVariant: Color, val onSurfaceSecondary: Color,
    val onSurfaceVariantSummary: Color, val onSurfaceVariantActions: Color, val disabledOnSurface: Color,
    val surfaceContainer: Color, val onSurfaceContainer: Color, val surfaceContainerHigh: Color,
    val onSurfaceContainerHigh: Color, val outline: Color, val dividerLine: Color, val windowDimming: Color,
    val sliderBackground: Color,
)

typealias lightColorScheme = Colors
typealias darkColorScheme = Colors

class TextStyles(
    val main: TextStyle = TextStyle(fontSize = 17.sp),
    val title3: TextStyle = TextStyle(fontSize = 20.sp),
    val footnote2: TextStyle = TextStyle(fontSize = 11.sp),
)

private val LocalColors = staticCompositionLocalOf<Colors> { error("no MiuixTheme") }
private val LocalTextStyles = staticCompositionLocalOf { TextStyles() }

object MiuixTheme {
    val colorScheme: Colors @Composable get() = LocalColors.current
    val textStyles: TextStyles @Composable get() = LocalTextStyles.current
}

@Composable
fun MiuixTheme(colors: Colors, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides colors, content = content)
}
