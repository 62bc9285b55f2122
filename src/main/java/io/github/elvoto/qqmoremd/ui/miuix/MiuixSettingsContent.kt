/*
 * The Miuix settings screen: the same settings as the Material screen, as Miuix cards whose title
 * line shows the current choice, then the about card.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package io.github.elvoto.qqmoremd.ui.miuix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elvoto.qqmoremd.R
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.ui.COLOR_MODE_LABELS
import io.github.elvoto.qqmoremd.ui.DEFAULT_SEED_HEX
import io.github.elvoto.qqmoremd.ui.MqSettingsState
import io.github.elvoto.qqmoremd.ui.SEED_COLOR_PRESETS
import io.github.elvoto.qqmoremd.ui.isValidSeedHex
import io.github.elvoto.qqmoremd.ui.mqBool
import io.github.elvoto.qqmoremd.ui.mqInt
import io.github.elvoto.qqmoremd.ui.mqString
import io.github.elvoto.qqmoremd.ui.saveSeedText
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Reads the same snapshot and keys as the Material screen. The buttons show no selected state, so
 * the current choice appears only as text in each card's title row.
 */
@Composable
fun MiuixSettingsScreen() {
    val snap by MqSettingsState.values.collectAsState()
    val mode = snap.mqInt(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_SYSTEM)
    val style = snap.mqInt(MqConfig.KEY_PALETTE_STYLE, 0)
    val seed = snap.mqString(MqConfig.KEY_SEED_COLOR, DEFAULT_SEED_HEX)
    Column(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        MiuixSettingsScreenLambdas.topBar()
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card {
                // A stored mode outside the label list, such as 5, shows the first label rather
                // than throwing.
                CardTitle(stringResource(R.string.color_mode_label), stringResource(COLOR_MODE_LABELS.getOrElse(mode) { COLOR_MODE_LABELS[0] }))
                // The clicked button's index is stored directly as the mode, matching
                // COLOR_MODE_LABELS' order.
                Options(COLOR_MODE_LABELS.map { stringResource(it) }) { MqSettingsState.setInt(MqConfig.KEY_COLOR_MODE, it) }
            }
            Card {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.dynamic_color_label), Modifier.weight(1f))
                    Switch(snap.mqBool(MqConfig.KEY_DYNAMIC_COLOR, true)) { MqSettingsState.setBool(MqConfig.KEY_DYNAMIC_COLOR, it) }
                }
            }
            Card {
                // An unknown style shows an empty title value, while the palette itself falls back
                // to TonalSpot in MqPalette.build.
                CardTitle(stringResource(R.string.palette_style_label), MqConfig.PALETTE_NAMES.getOrElse(style) { "" })
                Options(MqConfig.PALETTE_NAMES.toList()) { MqSettingsState.setInt(MqConfig.KEY_PALETTE_STYLE, it) }
            }
            Card {
                CardTitle(stringResource(R.string.seed_color_label), seed)
                // Buttons are labelled with the preset hex strings, and the clicked index maps
                // back to the same preset.
                Options(SEED_COLOR_PRESETS) { saveSeedText(SEED_COLOR_PRESETS[it]) }
                // Same draft rule as the Material field: the draft resets when the saved seed
                // changes, and an invalid draft stays unsaved.
                var text by remember(seed) { mutableStateOf(seed) }
                TextField(text, { text = it; saveSeedText(it) }, Modifier.padding(horizontal = 16.dp))
                // TextField has no error state here, so a separate text line below the field
                // reports an invalid draft.
                if (!isValidSeedHex(text)) {
                    Text(stringResource(R.string.seed_color_error), Modifier.padding(horizontal = 16.dp), MiuixTheme.colorScheme.error)
                }
            }
            Card(content = MiuixSettingsScreenLambdas.aboutCard)
        }
    }
}

/**
 * The title takes the spare width, and the current value sits at the end in the summary colour.
 */
@Composable
private fun CardTitle(title: String, current: String) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp)) {
        Text(title, Modifier.weight(1f))
        Text(current, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }
}

/** One button per option; a click passes the option's index. */
@Composable
private fun Options(labels: List<String>, onPick: (Int) -> Unit) {
    // FlowRow wraps buttons onto new lines with 8 dp gaps in both directions when they do not fit
    // the card width.
    FlowRow(
        Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { index, label -> TextButton(label, { onPick(index) }) }
    }
}

/**
 * Public so the about card can use it; the same layout as CardTitle with smaller vertical padding.
 */
@Composable
fun AboutLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, Modifier.weight(1f))
        Text(value, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
    }
}
