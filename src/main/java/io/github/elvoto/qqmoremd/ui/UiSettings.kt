/*
 * Validates and normalizes seed color strings of the form #RRGGBB, and offers lenient typed reads
 * from a settings map.
 */
package io.github.elvoto.qqmoremd.ui

import android.graphics.Color

import io.github.elvoto.qqmoremd.core.MqConfig

// Seed colors: the default and the preset options.
const val DEFAULT_SEED_HEX = "#6750A4"

val SEED_COLOR_PRESETS = listOf(
    "#6750A4", // baseline purple
    "#0B57D0", // blue
    "#006A60", // teal
    "#B3261E", // red
    "#8E4E00", // amber
    "#7D5260", // mauve
)

private val SEED_HEX_REGEX = Regex("^#[0-9a-fA-F]{6}$")

fun isValidSeedHex(value: String): Boolean = SEED_HEX_REGEX.matches(value.trim())

fun parseSeedHex(value: String): Int? {
    val t = value.trim()
    if (!SEED_HEX_REGEX.matches(t)) return null
    // parseColor on six hex digits gives an opaque ARGB Int; the regex has already ruled out every
    // other format.
    return runCatching { Color.parseColor(t) }.getOrNull()
}

fun normalizeSeedHex(value: String): String {
    val t = value.trim()
    // For example " #0b57d0 " becomes "#0B57D0", while "0B57D0" without the hash becomes
    // DEFAULT_SEED_HEX.
    return if (SEED_HEX_REGEX.matches(t)) t.uppercase() else DEFAULT_SEED_HEX
}

// --- safe typed reads with fallback ---
fun Map<String, Any>.mqInt(key: String, default: Int = 0): Int {
    val v = this[key] ?: return default
    // Any exception thrown by MqConfig.toInt is turned into the default.
    return runCatching { MqConfig.toInt(v) }.getOrDefault(default)
}

fun Map<String, Any>.mqBool(key: String, default: Boolean = false): Boolean {
    val v = this[key] ?: return default
    return when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.trim().toIntOrNull()?.let { it != 0 } ?: default
        else -> default
    }
}

fun Map<String, Any>.mqString(key: String, default: String = ""): String =
    this[key] as? String ?: default
