/*
 * The settings content under either UI style, and the choices both screens edit through
 * MqSettingsState: colour mode (0 system / 1 light / 2 dark, labelled by index), dynamic colour,
 * palette style, and a seed colour that is saved only when it is a valid #RRGGBB.
 */
package io.github.elvoto.qqmoremd.ui

import androidx.compose.runtime.Composable
import io.github.elvoto.qqmoremd.R
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.ui.md3.Md3SettingsScreen
import io.github.elvoto.qqmoremd.ui.miuix.MiuixSettingsScreen

/** Label of each colour mode, indexed by its MqConfig.COLOR_MODE_* value. */
val COLOR_MODE_LABELS = listOf(R.string.color_mode_system, R.string.color_mode_light, R.string.color_mode_dark)

@Composable
fun MoreMdSettingsContent(style: UiStyle) {
    when (style) {
        UiStyle.MATERIAL -> Md3SettingsScreen()
        UiStyle.MIUIX -> MiuixSettingsScreen()
    }
}

/** Saves [text] as the seed colour when it is a valid #RRGGBB; returns whether it was. */
fun saveSeedText(text: String): Boolean {
    if (!isValidSeedHex(text)) return false
    MqSettingsState.setString(MqConfig.KEY_SEED_COLOR, normalizeSeedHex(text))
    return true
}
