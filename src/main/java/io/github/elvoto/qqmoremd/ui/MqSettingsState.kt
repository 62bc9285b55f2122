/*
 * Mirrors the persisted settings into a StateFlow so Compose can observe them. attach stores the
 * application context, registers a preferences listener and calls reload. reload copies every
 * non-null stored entry into the map and fills missing keys from MqConfig.DEFAULTS. The typed
 * readers look in that map first, then in DEFAULTS, then use the caller's default. Writes go
 * through write, which applies the edit, reloads at once and then publishes the settings; nothing
 * loads or writes until attach has set the context.
 */
package io.github.elvoto.qqmoremd.ui

import android.content.Context
import android.content.SharedPreferences

import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqLog
import io.github.elvoto.qqmoremd.core.MqRemoteSettings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reactive settings bridge. Lets Compose observe MqConfig.
 *
 * [MqConfig.prefs] is the source of truth. A registered
 * `OnSharedPreferenceChangeListener` refreshes [_values] on every change.
 * Writes go through `set*` → `apply()` → [_values] is refreshed.
 *
 * Reads go through [int]/[bool]/[string]: prefer the value in [_values]; fall back
 * to `MqConfig.DEFAULTS` on miss, then to the given default.
 */
object MqSettingsState {
    private val _values = MutableStateFlow<Map<String, Any>>(emptyMap())
    val values: StateFlow<Map<String, Any>> = _values.asStateFlow()

    @Volatile
    private var appContext: Context? = null
    /**
     * Held in a field because SharedPreferences keeps its listeners only by weak reference;
     * without this field the listener could be collected and stop firing.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /** Registers the change listener and loads the current values. */
    fun attach(context: Context) {
        appContext = context.applicationContext
        try {
            val prefs = MqConfig.prefs(context)
            // Any write into the prefs triggers refresh.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> reload() }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            prefsListener = listener
        } catch (t: Throwable) {
            MqLog.w("prefs listener failed: $t")
        }
        reload()
    }

    /** Pulls the persisted values out of MqConfig.prefs into [_values]. */
    fun reload() {
        // Before attach there is no context, so the map stays empty and reads fall back to
        // DEFAULTS.
        val ctx = appContext ?: return
        try {
            val raw = MqConfig.prefs(ctx).all
            val map = LinkedHashMap<String, Any>()
            raw.forEach { (k, v) -> if (v != null) map[k] = v }
            // fill DEFAULTS gaps so the UI never reads null
            MqConfig.DEFAULTS.forEach { (k, v) -> if (k !in map) map[k] = v }
            _values.value = map
        } catch (t: Throwable) {
            MqLog.e("settings reload failed", t)
        }
    }

    fun int(key: String, default: Int = 0): Int {
        return MqConfig.toInt(_values.value[key] ?: MqConfig.DEFAULTS[key] ?: default)
    }

    fun bool(key: String, default: Boolean = false): Boolean {
        val v = _values.value[key] ?: MqConfig.DEFAULTS[key] ?: default
        // A String is parsed as an integer: "1" gives true and "0" gives false, while "yes" or an
        // untrimmed " 1" falls to the caller's default.
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v.toIntOrNull()?.let { it != 0 } ?: default
            else -> default
        }
    }

    fun string(key: String, default: String = ""): String {
        // A stored non-String value, such as an Int, yields the default rather than being
        // converted.
        return (_values.value[key] ?: MqConfig.DEFAULTS[key] ?: default) as? String ?: default
    }

    fun setInt(key: String, value: Int) = write(key, value)
    /**
     * Booleans are stored as Int 1 or 0, so bool reads them back through its Number branch.
     */
    fun setBool(key: String, value: Boolean) = write(key, if (value) 1 else 0)
    fun setString(key: String, value: String) = write(key, value)

    private fun write(key: String, value: Any) {
        // Writes made before attach are dropped silently.
        val ctx = appContext ?: return
        try {
            val editor = MqConfig.prefs(ctx).edit()
            when (value) {
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is String -> editor.putString(key, value)
                else -> Unit
            }
            editor.apply()
            // The listener also reloads after apply(); reload synchronously so reads are fresh at once.
            reload()
            // Publishing follows the reload, so it runs once the new value is already in the
            // in-memory preferences and in _values; a failure there is logged, not rethrown.
            publish(ctx)
        } catch (t: Throwable) {
            MqLog.e("settings write failed: $key", t)
        }
    }

    /** Publishes the current settings through [MqRemoteSettings]. */
    fun publish(ctx: Context) {
        try {
            MqRemoteSettings.publishCurrent(ctx)
        } catch (t: Throwable) {
            MqLog.e("settings publish failed", t)
        }
    }
}
