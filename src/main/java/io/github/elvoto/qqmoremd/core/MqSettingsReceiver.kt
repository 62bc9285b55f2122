/*
 * Accepts settings pushed by broadcast, writes them into the host preferences and then republishes
 * them. Only keys in MqConfig.ALL_KEYS are stored. Ints from EXTRA_KEYS are written before text
 * from EXTRA_TEXT, so the text wins for a key present in both.
 */
package io.github.elvoto.qqmoremd.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Host-side settings ingress: stores pushed int and text bundles for known keys.
 */
class MqSettingsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intents with any other action are ignored.
        if (intent?.action != MqConfig.ACTION_SETTINGS_PUSH) return
        val ctx = context?.applicationContext ?: return
        val intV = intent.getBundleExtra(MqConfig.EXTRA_KEYS)
        val strV = intent.getBundleExtra(MqConfig.EXTRA_TEXT)
        if (intV == null && strV == null) return
        runCatching {
            val editor = MqConfig.prefs(ctx).edit()
            var count = 0
            intV?.keySet()?.forEach { key ->
                if (key in MqConfig.ALL_KEYS) {
                    editor.putInt(key, intV.getInt(key))
                    count++
                }
            }
            strV?.keySet()?.forEach { key ->
                if (key in MqConfig.ALL_KEYS) {
                    // Null text entries are skipped without being counted.
                    val value = strV.getString(key) ?: return@forEach
                    editor.putString(key, value)
                    count++
                }
            }
            // Nothing is applied or published when no known key was present.
            if (count > 0) {
                editor.apply()
                MqLog.i("host settings pushed: $count keys")
                MqRemoteSettings.publishCurrent(ctx)
            }
        }.onFailure { t ->
            MqLog.w("host settings push failed: $t")
        }
    }
}
