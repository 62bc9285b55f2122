/*
 * Holds the settings keys, their defaults, the provider and broadcast constants, and readers that
 * turn whatever raw type SharedPreferences stored into an Int, Boolean or String. DEFAULTS is the
 * single table behind ALL_KEYS, defaultOf and isStringKey, so a key added there shows up in all
 * three. Each reader first checks contains and returns the caller's default only when the key is
 * absent. For a value that is present but of an odd type, readInt gives 0, readBool falls back to
 * the default, and readString returns the default.
 */
package io.github.elvoto.qqmoremd.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * 本地配置与跨进程常量。
 */
object MqConfig {

    const val PREF_NAME = "qqmoremd_settings"
    /**
     * REMOTE_GROUP is the same string as PREF_NAME, "qqmoremd_settings", so both refer to one
     * preference group.
     */
    const val REMOTE_GROUP = PREF_NAME
    const val MODULE_PKG = "io.github.elvoto.qqmoremd"
    const val TARGET_QQ = "com.tencent.mobileqq"

    /**
     * Each call opens the private file named by PREF_NAME, and the read helpers below take the
     * SharedPreferences it returns.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)


    /**
     * Flags are stored as Int 0/1 rather than Boolean, but readBool and toInt accept either form.
     */
    const val KEY_ENABLED = "mq_enabled"                  // Int, 0/1
    const val KEY_COLOR_MODE = "mq_color_mode"            // Int, 0 系统 / 1 浅色 / 2 深色
    const val KEY_DYNAMIC_COLOR = "mq_dynamic_color"      // Int, 0/1
    const val KEY_SEED_COLOR = "mq_seed_color"            // String "#RRGGBB"
    const val KEY_PALETTE_STYLE = "mq_palette_style"      // Int, 0..5 见 PALETTE_* 常量
    const val KEY_SKIN_LEVEL = "mq_skin_level"            // Int, 见 SKIN_* 常量
    const val KEY_CORNER_RADIUS = "mq_corner_radius"      // Int
    const val KEY_STATUS_BAR = "mq_status_bar"            // Int
    const val KEY_NAV_BAR = "mq_nav_bar"                  // Int, 0/1
    const val KEY_FORCE_DARK_TEXT = "mq_force_dark_text"  // Int, 0/1
    const val KEY_LOG = "mq_log"                          // Int, 0 关 / 1 开
    const val KEY_OVERLAY_ENABLED = "mq_overlay_enabled"  // Int, 0 关闭 / 1 开启

    /**
     * 全部 key 的默认值——用于补缺。
     */
    val DEFAULTS: Map<String, Any> = mapOf(
        KEY_ENABLED to 1,
        KEY_COLOR_MODE to 0,
        KEY_DYNAMIC_COLOR to 1,
        KEY_SEED_COLOR to "#6750A4",
        KEY_PALETTE_STYLE to 0,
        KEY_SKIN_LEVEL to 2,
        KEY_CORNER_RADIUS to 16,
        KEY_STATUS_BAR to 1,
        KEY_NAV_BAR to 1,
        KEY_FORCE_DARK_TEXT to 0,
        KEY_OVERLAY_ENABLED to 0,
        KEY_LOG to 0,
    )

    /**
     * mapOf keeps insertion order, so ALL_KEYS runs from KEY_ENABLED to KEY_LOG in the order
     * written in DEFAULTS.
     */
    val ALL_KEYS: List<String> = DEFAULTS.keys.toList()
    const val KEY_ALL = "__all__"

    // ContentProvider 用。
    const val AUTHORITY = "io.github.elvoto.qqmoremd.settings"
    val allUri: Uri = Uri.parse("content://$AUTHORITY/$KEY_ALL")

    // 状态栏外观
    const val BAR_DEFAULT = 0
    const val BAR_TRANSPARENT = 1
    const val BAR_TRANSPARENT_LIGHT = 2

    // 取色策略（0..5）。
    const val PALETTE_TONAL_SPOT = 0
    const val PALETTE_VIBRANT = 1
    const val PALETTE_EXPRESSIVE = 2
    const val PALETTE_CONTENT = 3
    const val PALETTE_FRUIT_SALAD = 4
    const val PALETTE_NEUTRAL = 5
    /** 取色策略总条数。 */
    const val PALETTE_COUNT = 6
    /** 取色策略名称，下标即值。 */
    val PALETTE_NAMES = arrayOf("TonalSpot", "Vibrant", "Expressive", "Content", "FruitSalad", "Neutral")

    // === 皮肤层级（KEY_SKIN_LEVEL，0/1/2）===
    const val SKIN_OFF = 0
    const val SKIN_BASIC = 1
    const val SKIN_FULL = 2

    // === 色彩模式（KEY_COLOR_MODE，0/1/2）===
    const val COLOR_MODE_SYSTEM = 0      // 跟随系统
    const val COLOR_MODE_LIGHT = 1       // 浅色
    const val COLOR_MODE_DARK = 2        // 深色

    // 广播 action
    const val ACTION_CONFIG_CHANGED = "io.github.elvoto.qqmoremd.action.CONFIG_CHANGED"
    const val ACTION_SETTINGS_PUSH = "io.github.elvoto.qqmoremd.action.PUSH_SETTINGS"

    // 广播载荷 extra key
    const val EXTRA_KEYS = "io.github.elvoto.qqmoremd.extra.KEYS"
    const val EXTRA_TEXT = "io.github.elvoto.qqmoremd.extra.TEXT"

    /**
     * Returns null for any key missing from DEFAULTS, including KEY_ALL.
     */
    fun defaultOf(key: String): Any? = DEFAULTS[key]

    /**
     * 该 key 是否为 String 型（只对 KEY_SEED_COLOR）。
     */
    fun isStringKey(key: String): Boolean = DEFAULTS[key] is String

    // ---- 通用读取 ----

    /**
     * 把任意 prefs 原始值归一为 Int：null→0，Boolean→1/0，Number→.toInt()，String→toIntOrNull()。
     */
    fun toInt(raw: Any?): Int = when (raw) {
        // Worked cases: a Double 2.9 becomes 2 because toInt truncates, and the String "#6750A4"
        // becomes 0 because toIntOrNull fails.
        null -> 0
        is Boolean -> if (raw) 1 else 0
        is Number -> raw.toInt()
        is String -> raw.toIntOrNull() ?: 0
        else -> 0
    }

    fun readInt(prefs: SharedPreferences, key: String, default: Int): Int {
        // The default is used only when the key is absent. A stored value such as "x" yields 0
        // through toInt, even if the caller passed 1.
        if (!prefs.contains(key)) return default
        // Reading through prefs.all avoids the ClassCastException that getInt throws when the
        // stored entry is a Boolean or String. It does build a map of every entry on each call.
        return toInt(prefs.all[key])
    }

    fun readBool(prefs: SharedPreferences, key: String, default: Boolean): Boolean {
        if (!prefs.contains(key)) return default
        // A String "0" gives false and "5" gives true. A Float 0.5 truncates to 0 and gives false.
        // An unparsable String or any other type gives the caller's default.
        return when (val raw = prefs.all[key]) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.toIntOrNull()?.let { it != 0 } ?: default
            else -> default
        }
    }

    fun readString(prefs: SharedPreferences, key: String, default: String = ""): String {
        if (!prefs.contains(key)) return default
        // A stored non-String, such as an Int, returns the default instead of its text.
        return prefs.all[key] as? String ?: default
    }
}
