/*
 * Draws a small collapsible color-settings panel over the host UI, using the host skin's color
 * roles when MqSkin supplies them and the surrounding theme when it does not. Taps on the mode
 * chips, palette chips, seed dots and switch all go through apply. apply first broadcasts each
 * changed setting through persist, then sets a local MqSkin override so the change shows at once,
 * and only then asks MqOverlay to refresh the host UI. Reading MqSkin.revision during composition
 * ties recomposition to skin changes. The panel's only local state is whether it is expanded.
 */
package io.github.elvoto.qqmoremd.ui.overlay

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.elvoto.qqmoremd.core.MqApp
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqLog
import io.github.elvoto.qqmoremd.core.MqOverlay
import io.github.elvoto.qqmoremd.core.MqPalette
import io.github.elvoto.qqmoremd.core.MqSettingsClient
import io.github.elvoto.qqmoremd.core.MqSkin
import io.github.elvoto.qqmoremd.ui.SEED_COLOR_PRESETS

// QqMoreMdOverlayPanel：叠加层上的可展开小面板。配色取自 host 皮肤（MqSkin.roles），为空时回落当前 MaterialTheme。
// 展开态提供：配色模式（跟随系统/浅色/深色）/调色板风格/种子色/换肤开关，
// 变更经 [persist] 广播推送 + [MqSkin.setLocalOverride] 立即预览，再经 [MqOverlay.refreshHostUi] 刷新 host UI。
@Composable
fun QqMoreMdOverlayPanel(modifier: Modifier = Modifier) {
    // This is read before the nested MaterialTheme below, so it holds the outer theme and serves
    // as the fallback when the host has no roles.
    val colors = MaterialTheme.colorScheme
    // The panel starts collapsed and shows only the header. The flag is remembered only for as
    // long as the panel stays in composition.
    var expanded by remember { mutableStateOf(false) }
    // 读取皮肤修订号：修订变化时触发重组，重读 roles/dark。
    MqSkin.getRevision()
    // 取 host Material 色彩：MqSkin.roles 非空则按当前深浅转为 colorScheme，为空则回落当前主题。
    val hostRoles = MqSkin.roles()
    val dark = MqSkin.isDark()
    // The conversion reruns only when hostRoles, dark or the outer scheme changes, so with null
    // roles the stored value follows the outer theme.
    val hostScheme = remember(hostRoles, dark, colors) {
        hostRoles?.let { toColorScheme(it, dark) } ?: colors
    }
    // Chip, SectionTitle and MqSwitch read MaterialTheme.colorScheme, so this wrapper makes them
    // draw with hostScheme instead of the outer theme.
    MaterialTheme(colorScheme = hostScheme) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(28.dp),
        color = hostScheme.surfaceContainerHigh,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 头：品牌点（取 primary）+ 标题 + 折叠按钮
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(20.dp).clip(CircleShape).background(hostScheme.primary))
                Spacer(Modifier.width(8.dp))
                Text("qqmoremd", color = hostScheme.onSurface, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // The weighted spacer takes the leftover width and pushes the toggle label to the
                // end of the row.
                Spacer(Modifier.weight(1f))
                // Tapping flips expanded, which swaps the label and shows or hides everything
                // inside the if block below.
                Text(
                    if (expanded) "收起" else "配色",
                    color = hostScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { expanded = !expanded }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            if (expanded) {
                // 配色模式
                SectionTitle("配色模式")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // These pass 0..2 as values, but Chip recognizes the three mode chips by their
                    // label, so these values are not compared against the style.
                    Chip("跟随系统", 0, dark)
                    Chip("浅色", 1, dark)
                    Chip("深色", 2, dark)
                }
                // 调色板风格（对应 MqConfig.PALETTE_NAMES，每行两个）
                SectionTitle("调色板风格")
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The grid has three rows of two slots, and idx = row * 2 + col runs from 0 to
                    // 5 (row 2, col 1 gives 5). PALETTE_NAMES must hold at least six names.
                    repeat(3) { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            repeat(2) { col ->
                                val idx = row * 2 + col
                                if (idx < MqConfig.PALETTE_COUNT) {
                                    Chip(MqConfig.PALETTE_NAMES[idx], idx, dark)
                                }
                            }
                        }
                    }
                }
                // 种子色（预设圆点，点击以所选颜色为种子）
                SectionTitle("种子色")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each preset is parsed once per hex string and kept across recompositions.
                    SEED_COLOR_PRESETS.forEach { hex ->
                        val seed = remember(hex) { parseSeed(hex) }
                        // A tap passes the seed as an ARGB Int to apply, which stores only its RGB
                        // part as hex text.
                        Box(
                            Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(seed)
                                .border(1.dp, hostScheme.outlineVariant, CircleShape)
                                .clickable { apply(seed = seed.toArgb()) },
                        )
                    }
                }
                // 换肤总开关
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("换肤", color = hostScheme.onSurface, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    // The checked state is read from MqSkin on every composition rather than kept
                    // locally, so the switch shows the new value only after apply has updated the
                    // skin.
                    MqSwitch(checked = MqSkin.enabled(), onCheckedChange = { apply(enabled = it) })
                }
            }
        }
    }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Because it reads MaterialTheme, the title picks up hostScheme when used inside the panel.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

// 手绘开关：轨道/滑块颜色取 MaterialTheme 角色，滑块位置由 align(CenterEnd/CenterStart) 切换。
// checked 由调用方持有，点击经 onCheckedChange 回传取反值。
@Composable
private fun MqSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val track = if (checked) colorScheme.primary else colorScheme.surfaceVariant
    val thumb = if (checked) colorScheme.onPrimary else colorScheme.outline
    // A 52×32 dp track with a 16 dp corner radius draws as a pill. A tap reports the opposite of
    // checked and never changes anything itself.
    Box(
        modifier = Modifier
            .size(52.dp, 32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(track)
            .clickable { onCheckedChange(!checked) },
    ) {
        Box(
            Modifier.size(20.dp).clip(CircleShape).background(thumb)
                .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(horizontal = 4.dp)
        )
    }
}

// 选择 chip：选中用 secondaryContainer/onSecondaryContainer。
//   模式 chip（跟随系统/浅色/深色）按 currentMode() 判选中；
//   其余为调色板风格 chip，value 即样式索引，按 currentStyle() 判选中。
@Composable
private fun Chip(label: String, value: Int, dark: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    // The label decides the kind of chip. The three mode labels compare against the stored mode,
    // and any other label is treated as a palette style whose value is compared with the current
    // style index.
    val selected = when (label) {
        "跟随系统" -> MqSkin.isDark() == dark && currentMode() == MqConfig.COLOR_MODE_SYSTEM
        "深色" -> currentMode() == MqConfig.COLOR_MODE_DARK
        "浅色" -> currentMode() == MqConfig.COLOR_MODE_LIGHT
        else -> currentStyle() == value // 调色板风格：比对样式索引
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) colorScheme.secondaryContainer else Color.Transparent)
            .border(1.dp, if (selected) Color.Transparent else colorScheme.outlineVariant, RoundedCornerShape(8.dp))
            .clickable {
                // Light and dark also pass dark, so the preview switches at once. Follow-system
                // passes no dark, so apply keeps the current MqSkin.isDark() for the preview.
                when (label) {
                    "跟随系统" -> apply(mode = MqConfig.COLOR_MODE_SYSTEM)
                    "浅色" -> apply(dark = false, mode = MqConfig.COLOR_MODE_LIGHT)
                    "深色" -> apply(dark = true, mode = MqConfig.COLOR_MODE_DARK)
                    else -> apply(style = value) // 调色板风格：value=样式索引
                }
            }
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(label, color = if (selected) colorScheme.onSecondaryContainer else colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
    }
}

// 当前配色模式（0 跟随系统/1 浅/2 深），未设置时默认 0。
private fun currentMode(): Int = MqSettingsClient.int(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_SYSTEM)

// 当前调色板风格索引。
private fun currentStyle(): Int = MqSkin.currentStyle()

// parseSeed：#RRGGBB → 不透明颜色，解析失败时回落 #6750A4。
private fun parseSeed(hex: String): Color {
    // Parsing goes like this: "#0B57D0" loses its "#", parses as hex to 0x0B57D0, and the OR with
    // 0xFF000000 gives the opaque 0xFF0B57D0. Text that is not valid hex falls back to the
    // built-in constant.
    val v = hex.removePrefix("#").toLongOrNull(16) ?: 0x6750A4L
    return Color(0xFF000000L or v)
}

/**
 * Every argument is optional, and only the non-null ones are pushed. The preview then combines the
 * pushed values with MqSkin's current seed, style and darkness.
 */
private fun apply(
    seed: Int? = null, style: Int? = null, dark: Boolean? = null,
    mode: Int? = null, enabled: Boolean? = null,
) {
    // 推送非空的各项设置。
    mode?.let { persist(MqConfig.KEY_COLOR_MODE, it) }
    style?.let { persist(MqConfig.KEY_PALETTE_STYLE, it) }
    // The alpha byte is masked off before formatting, so 0xFF0B57D0 is written as "#0B57D0". The
    // same branch writes 0 to mq_dynamic_color.
    seed?.let {
        // 写种子色 hex 并关闭动态取色。
        persist(MqConfig.KEY_SEED_COLOR, String.format("#%06X", it and 0xFFFFFF))
        persist(MqConfig.KEY_DYNAMIC_COLOR, 0)
    }
    // The Boolean is turned into 1 or 0 here, so persist always receives an Int for this key.
    enabled?.let { persist(MqConfig.KEY_ENABLED, if (it) 1 else 0) }
    // 即时预览：未给出的参数沿用当前值，再触发 host 侧刷新。
    val nextSeed = seed ?: MqSkin.currentSeed()
    val nextStyle = style ?: MqSkin.currentStyle()
    val nextDark = dark ?: MqSkin.isDark()
    // The override takes only the seed, style and darkness. Mode and enabled affect it only
    // through the settings pushed above.
    MqSkin.setLocalOverride(nextSeed, nextStyle, nextDark)
    // The refresh is requested after the override is set, so the host redraws with the new values.
    MqOverlay.refreshHostUi()
}

// persist：经显式包名广播把一项设置推给接收方。
// 类型：Int/Boolean 写入 KEYS（Boolean 存为 1/0），String 写入 TEXT，其它类型忽略；无 Application 时不做任何事。
private fun persist(key: String, value: Any) {
    // Any failure while building or sending the broadcast is only logged. Callers such as apply
    // carry on and still apply the local override.
    try {
        // Without a current Application nothing is sent, and this exit is not logged.
        val app = MqApp.currentApplication() ?: return
        // Both bundles are always attached, so the unused one arrives empty. A receiver must look
        // in KEYS for numbers and in TEXT for strings.
        val keys = Bundle(); val text = Bundle()
        // A value of any other type returns here, before the intent is built or sent.
        when (value) {
            is Int -> keys.putInt(key, value)
            is Boolean -> keys.putInt(key, if (value) 1 else 0)
            is String -> text.putString(key, value)
            else -> return
        }
        // setPackage makes the broadcast explicit, so only the named package can receive it.
        val intent = Intent(MqConfig.ACTION_SETTINGS_PUSH).apply {
            setPackage(MqConfig.MODULE_PKG)
            putExtra(MqConfig.EXTRA_KEYS, keys)
            putExtra(MqConfig.EXTRA_TEXT, text)
        }
        app.sendBroadcast(intent)
        MqLog.i("host setting pushed: $key=$value")
    } catch (t: Throwable) { MqLog.w("overlay persist failed: $t") }
}

// ============================== Material 色彩：host → colorScheme ==============================
// [MqPalette.Roles] → [ColorScheme]：按深浅取 M3 darkColorScheme/lightColorScheme，
// 再用 copy 覆盖各角色色；未覆盖的角色保留 M3 默认值。
private fun toColorScheme(r: MqPalette.Roles, dark: Boolean): ColorScheme {
    // Starting from the M3 light or dark defaults means any ColorScheme role not listed in copy
    // keeps the M3 value for that darkness.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Each role value is wrapped as a packed ARGB color, and copy then overrides the matching role
    // in the base scheme.
    return base.copy(
        primary = Color(r.primary), onPrimary = Color(r.onPrimary),
        primaryContainer = Color(r.primaryContainer), onPrimaryContainer = Color(r.onPrimaryContainer),
        inversePrimary = Color(r.inversePrimary),
        secondary = Color(r.secondary), onSecondary = Color(r.onSecondary),
        secondaryContainer = Color(r.secondaryContainer), onSecondaryContainer = Color(r.onSecondaryContainer),
        tertiary = Color(r.tertiary), onTertiary = Color(r.onTertiary),
        tertiaryContainer = Color(r.tertiaryContainer), onTertiaryContainer = Color(r.onTertiaryContainer),
        background = Color(r.background), onBackground = Color(r.onBackground),
        surface = Color(r.surface), onSurface = Color(r.onSurface),
        surfaceVariant = Color(r.surfaceVariant), onSurfaceVariant = Color(r.onSurfaceVariant),
        inverseSurface = Color(r.inverseSurface), inverseOnSurface = Color(r.inverseOnSurface),
        error = Color(r.error), onError = Color(r.onError),
        errorContainer = Color(r.errorContainer), onErrorContainer = Color(r.onErrorContainer),
        outline = Color(r.outline), outlineVariant = Color(r.outlineVariant),
        scrim = Color(r.scrim),
        surfaceBright = Color(r.surfaceBright),
        surfaceContainer = Color(r.surfaceContainer), surfaceContainerHigh = Color(r.surfaceContainerHigh),
        surfaceContainerHighest = Color(r.surfaceContainerHighest), surfaceContainerLow = Color(r.surfaceContainerLow),
        surfaceContainerLowest = Color(r.surfaceContainerLowest), surfaceTint = Color(r.surfaceTint),
    )
}
