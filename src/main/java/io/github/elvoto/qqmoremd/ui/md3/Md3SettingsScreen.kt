/*
 * The Material 3 settings screen: colour mode, dynamic colour, palette style and seed colour, each
 * written through MqSettingsState, then the about section.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package io.github.elvoto.qqmoremd.ui.md3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
import io.github.elvoto.qqmoremd.ui.parseSeedHex
import io.github.elvoto.qqmoremd.ui.saveSeedText

/**
 * All controls read from a single settings snapshot and write back through MqSettingsState. A
 * control's shown state changes only when a new snapshot is collected, not when it is clicked.
 */
@Composable
fun Md3SettingsScreen() {
    // collectAsState recomposes the whole screen on every new snapshot, so all controls always
    // read the same settings.
    val snap by MqSettingsState.values.collectAsState()
    val mode = snap.mqInt(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_SYSTEM)
    // Defaults to 0 when unset. The chips below store their index in PALETTE_NAMES, so that list's
    // order must match the MqConfig.PALETTE_* values MqPalette.build switches on.
    val style = snap.mqInt(MqConfig.KEY_PALETTE_STYLE, 0)
    val seed = snap.mqString(MqConfig.KEY_SEED_COLOR, DEFAULT_SEED_HEX)
    Scaffold(topBar = settingsTopBar) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            SectionLabel(stringResource(R.string.color_mode_label))
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label's index is the stored mode: the second chip stores 1 (light),
                // following COLOR_MODE_LABELS' order.
                COLOR_MODE_LABELS.forEachIndexed { value, label ->
                    FilterChip(
                        selected = mode == value,
                        onClick = { MqSettingsState.setInt(MqConfig.KEY_COLOR_MODE, value) },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            // The switch shows on when the key is absent, the same default the switch read uses.
            ListItem(
                headlineContent = { Text(stringResource(R.string.dynamic_color_label)) },
                trailingContent = {
                    Switch(
                        checked = snap.mqBool(MqConfig.KEY_DYNAMIC_COLOR, true),
                        onCheckedChange = { MqSettingsState.setBool(MqConfig.KEY_DYNAMIC_COLOR, it) },
                    )
                },
            )
            SettingsDivider()
            SectionLabel(stringResource(R.string.palette_style_label))
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MqConfig.PALETTE_NAMES.forEachIndexed { value, name ->
                    FilterChip(
                        selected = style == value,
                        onClick = { MqSettingsState.setInt(MqConfig.KEY_PALETTE_STYLE, value) },
                        label = { Text(name) },
                    )
                }
            }
            SettingsDivider()
            Row(Modifier.padding(16.dp)) { seedColorLabelText() }
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A swatch is marked selected by a case-insensitive match with the stored seed.
                // Each preset must parse, because !! throws on a preset parseSeedHex rejects.
                SEED_COLOR_PRESETS.forEach { hex ->
                    val selected = hex.equals(seed, ignoreCase = true)
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(Color(parseSeedHex(hex)!!))
                            .border(if (selected) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                            .semantics { contentDescription = hex }
                            .clickable { saveSeedText(hex) },
                    )
                }
            }
            // The field keeps a local draft that resets whenever the saved seed changes. Typing
            // "#12345" saves nothing, so the draft stays with its error. Typing "#0b57d0" saves
            // "#0B57D0", and the field then shows that stored form.
            var text by remember(seed) { mutableStateOf(seed) }
            val valid = isValidSeedHex(text)
            // Every keystroke tries to save; only a complete valid #RRGGBB reaches the settings.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; saveSeedText(it) },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                singleLine = true,
                isError = !valid,
                label = seedColorLabelText,
                supportingText = if (valid) null else seedColorErrorText,
            )
            SettingsDivider()
            SectionLabel(stringResource(R.string.about_title))
            Column(content = aboutSection)
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Public so the about content can use it; the label takes the spare width and pushes the value to
 * the end.
 */
@Composable
fun AboutRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SettingsDivider() {
    // Inset by 16 dp, the same horizontal padding the rows use, so dividers line up with the text.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
}
