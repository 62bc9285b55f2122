/*
 * Keeps an in-memory key/value snapshot of settings, refilled on a dedicated handler thread from
 * three sources: the framework's remote preferences, a settings content provider and a
 * config-changed broadcast. start spins up that thread once. It reads remote preferences first,
 * then waits for an application context before wiring the provider observer, the broadcast
 * receiver and a five-second poll. Every source funnels into applyValues, which replaces the whole
 * cache, sets the loaded flag and notifies change listeners only when something differs. Readers
 * use int, bool and string, which coerce between stored types.
 */
package io.github.elvoto.qqmoremd.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Caches MQ settings inside the host process, fed by remote preferences,
 * the settings provider (observed and polled) and config broadcasts.
 */
object MqSettingsClient {
    /**
     * After each applyValues call this holds exactly the keys of the map passed to that call.
     */
    private val values = ConcurrentHashMap<String, Any>()
    /**
     * Makes start idempotent, so only the first caller creates the thread.
     */
    private val started = AtomicBoolean(false)
    /**
     * Attaches the remote preference listener once, even though refreshRemote runs on every poll.
     */
    private val remoteListenerRegistered = AtomicBoolean(false)
    /**
     * Keeps repeated bootstrap retries from registering a second broadcast receiver.
     */
    private val receiverRegistered = AtomicBoolean(false)
    /**
     * Copy-on-write, so applyValues can iterate while other threads add listeners.
     */
    private val changeListeners = CopyOnWriteArrayList<() -> Unit>()

    fun start() {
        if (!started.compareAndSet(false, true)) return
        val thread = HandlerThread("qqmoremd-Settings").apply { start() }
        val handler = Handler(thread.looper)
        // Remote preferences are read before bootstrap, so values can load even before an
        // application context exists.
        handler.post {
            refreshRemote()
            bootstrap(handler)
        }
    }

    /**
     * Loads settings from the framework's remote preferences; returns false when unavailable or empty.
     */
    private fun refreshRemote(): Boolean {
        // Each early return in this method leaves the cache untouched.
        val xp = MqLog.framework() ?: return false
        val prefs = runCatching { xp.getRemotePreferences(MqConfig.REMOTE_GROUP) }
            .onFailure { t -> MqLog.v("remote prefs unavailable: $t") }
            .getOrNull() ?: return false
        runCatching {
            if (remoteListenerRegistered.compareAndSet(false, true)) {
                // The listener ignores which key changed and reloads the full map, because
                // applyValues replaces the cache wholesale.
                prefs.registerOnSharedPreferenceChangeListener { _, _ -> refreshRemote() }
            }
        }.onFailure { t -> MqLog.v("remote prefs listener unsupported: $t") }

        val all = runCatching { prefs.all }
            .onFailure { t -> MqLog.v("remote prefs read failed: $t") }
            .getOrNull() ?: return false
        // An empty map is rejected here, so a blank remote store never clears values that came
        // from other sources.
        if (all.isEmpty()) {
            MqLog.v("remote prefs empty")
            return false
        }

        val next = HashMap<String, Any>(all.size)
        for ((key, value) in all) {
            // Strings are kept as they are, and every other type is stored in the form
            // MqConfig.toInt produces.
            next[key] = when (value) {
                is String -> value
                else -> MqConfig.toInt(value)
            }
        }
        applyValues(next, "remote")
        return true
    }

    private fun registerBroadcastReceiver(context: Context) {
        runCatching {
            ContextCompat.registerReceiver(
                context,
                object : BroadcastReceiver() {
                    override fun onReceive(c: Context?, intent: Intent?) {
                        val data = intent?.getBundleExtra(MqConfig.EXTRA_KEYS)
                        val textData = intent?.getBundleExtra(MqConfig.EXTRA_TEXT)
                        if (data == null && textData == null) return
                        val received = HashMap<String, Any>()
                        if (data != null) {
                            // Bundle.getInt returns 0 for a key whose value is not an int.
                            for (key in data.keySet().orEmpty()) received[key] = data.getInt(key)
                        }
                        // Text entries are written after ints, so a key present in both bundles
                        // ends up with its string value; null strings are skipped.
                        if (textData != null) {
                            for (key in textData.keySet().orEmpty()) {
                                val text = textData.getString(key) ?: continue
                                received[key] = text
                            }
                        }
                        // A broadcast replaces the cache like any other source, so keys missing
                        // from both bundles are dropped.
                        applyValues(received, "broadcast")
                    }
                },
                IntentFilter(MqConfig.ACTION_CONFIG_CHANGED),
                ContextCompat.RECEIVER_EXPORTED,
            )
            MqLog.v("config broadcast receiver registered")
        }.onFailure { t ->
            MqLog.w("config broadcast receiver failed: $t")
        }
    }

    private fun bootstrap(handler: Handler) {
        // With no application yet, bootstrap retries every 500 ms on the same handler thread.
        val ctx = MqApp.currentApplication() ?: run {
            handler.postDelayed({ bootstrap(handler) }, 500L)
            return
        }
        if (receiverRegistered.compareAndSet(false, true)) registerBroadcastReceiver(ctx)
        val observing = runCatching {
            ctx.contentResolver.registerContentObserver(
                MqConfig.allUri,
                true,
                object : ContentObserver(handler) {
                    // The observer is bound to the settings handler, so provider reloads stay on
                    // that thread.
                    override fun onChange(selfChange: Boolean) = refresh(ctx)
                },
            )
            true
        }.onFailure { t ->
            MqLog.v("settings observer not ready: $t")
        }.getOrDefault(false)
        refresh(ctx)
        // Once the observer is registered, control moves to the polling loop. Otherwise the whole
        // bootstrap retries in 5 s, and the receiver flag prevents a second registration.
        if (observing) {
            handler.postDelayed({ poll(ctx, handler) }, 5000L)
        } else {
            handler.postDelayed({ bootstrap(handler) }, 5000L)
        }
    }

    private fun poll(ctx: Context, handler: Handler) {
        refreshRemote()
        refresh(ctx)
        // Reschedules itself indefinitely, and nothing in this object cancels it.
        handler.postDelayed({ poll(ctx, handler) }, 5000L)
    }

    fun refresh(ctx: Context) {
        runCatching {
            // Because runCatching is inline, this return exits refresh itself, and a null cursor
            // leaves the cache unchanged.
            val cursor = ctx.contentResolver.query(MqConfig.allUri, null, null, null, null) ?: return
            cursor.use { c ->
                val next = HashMap<String, Any>(c.count)
                while (c.moveToNext()) {
                    val key = c.getString(0) ?: continue
                    // Column 1 holds the int value, with null read as 0; column 2 holds the text
                    // and is read only when the cursor has a third column.
                    val intV = if (c.isNull(1)) 0 else c.getInt(1)
                    val strV: Any? = if (c.columnCount > 2 && !c.isNull(2)) c.getString(2) else null
                    // String keys store their text, or "" when absent, and other keys store the
                    // int, so a row (k, 3, "") for a non-string key becomes 3.
                    next[key] = if (MqConfig.isStringKey(key)) (strV as? String).orEmpty() else intV
                }
                applyValues(next, "provider")
            }
        }.onFailure { t ->
            MqLog.v("settings refresh failed: $t")
        }
    }

    fun applyValues(next: Map<String, Any>, source: String) {
        // An empty map is ignored, so a failed or empty source never wipes the cache.
        if (next.isEmpty()) return
        // The comparison must happen before writing, otherwise the new values would always look
        // unchanged.
        val changed = hasChanged(next)
        values.putAll(next)
        // Dropping keys that are not in next makes each source a full replacement of the cache.
        values.keys.retainAll(next.keys)
        loaded = true
        // Logging verbosity is re-derived on every apply, whether or not anything changed.
        MqLog.verbose = bool(MqConfig.KEY_LOG, false)
        if (!changed) {
            MqLog.v("settings reloaded from $source: ${next.size} keys")
            return
        }
        MqLog.i("settings refreshed from $source: ${next.size} keys")
        MqLog.i("settings[$source] enabled=${bool(MqConfig.KEY_ENABLED, true)} skin=${int(MqConfig.KEY_SKIN_LEVEL, 2)} seed=${string(MqConfig.KEY_SEED_COLOR, "")} mode=${int(MqConfig.KEY_COLOR_MODE, 0)} style=${int(MqConfig.KEY_PALETTE_STYLE, 0)}")
        // Listeners run on the caller's thread and only after a real change; a listener that
        // throws is logged, and the rest still run.
        changeListeners.forEach {
            runCatching { it() }.onFailure { t -> MqLog.w("settings change listener failed", t) }
        }
    }

    private fun hasChanged(next: Map<String, Any>): Boolean {
        // A size mismatch alone counts as a change, which covers added or removed keys.
        if (values.size != next.size) return true
        for ((k, v) in next) {
            if (!sameValue(values[k], v)) return true
        }
        return false
    }

    private fun sameValue(a: Any?, b: Any?): Boolean = when {
        a == null || b == null -> a == b
        // Boolean and Number are equal when they match 1 or 0, so a cached true against an
        // incoming 1 is not a change.
        a is Boolean && b is Number -> (if (a) 1 else 0) == b.toInt()
        b is Boolean && a is Number -> (if (b) 1 else 0) == a.toInt()
        else -> a == b
    }

    fun addChangeListener(listener: () -> Unit) {
        changeListeners.add(listener)
    }

    /**
     * Volatile because it is set on the settings thread and may be read from other threads.
     */
    @Volatile private var loaded: Boolean = false

    fun isLoaded(): Boolean = loaded

    /**
     * Boolean true becomes 1 and the numeric string "7" becomes 7; non-numeric strings and missing
     * keys give default.
     */
    fun int(key: String, default: Int): Int = when (val value = values[key]) {
        is Number -> value.toInt()
        is Boolean -> if (value) 1 else 0
        is String -> value.toIntOrNull() ?: default
        else -> default
    }

    /**
     * Nonzero numbers are true, and strings must parse as ints, so "0" is false while "yes" falls
     * back to default.
     */
    fun bool(key: String, default: Boolean): Boolean = when (val value = values[key]) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.toIntOrNull()?.let { it != 0 } ?: default
        else -> default
    }

    /**
     * Only String values are returned, so an int stored under the key yields default.
     */
    fun string(key: String, default: String = ""): String = (values[key] as? String) ?: default

    /**
     * Debug text in map iteration order, for example a=1,b=x.
     */
    fun dump(): String = values.entries.joinToString(",") { "${it.key}=${it.value}" }
}
