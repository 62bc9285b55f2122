/*
 * Keeps local settings and the Xposed service's remote preferences group qqmoremd_settings in
 * step, and pushes local settings to the target package by broadcast. register listens for the
 * service once. On each bind, remote values are first adopted locally, then local values are
 * published back, and a listener registered once per service re-adopts later remote changes. The
 * fields are process-wide flags plus the currently bound and watched services.
 */
package io.github.elvoto.qqmoremd.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

object MqRemoteSettings {
    private var service: XposedService? = null
    private var registered = false
    private var remoteWatched: XposedService? = null

    fun register(context: Context) {
        // registered is set before the attempt, so a failed listener registration is not retried
        // in this process.
        if (registered) return
        registered = true
        runCatching {
            XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
                override fun onServiceBind(bound: XposedService) {
                    service = bound
                    MqLog.i("xposed service bound, publishing settings")
                    // Adopting before publishing keeps remote values that differ from local ones.
                    // apply updates the in-memory prefs at once, so the publish that follows
                    // already reads the adopted values and then deletes remote keys missing
                    // locally.
                    adoptRemote(context, bound)
                    publishToRemote(context)
                    watchRemote(context, bound)
                }

                override fun onServiceDied(dead: XposedService) {
                    // Cleared only if the dead service is the current one, so a late notice about
                    // an older service does not drop a newer binding.
                    if (service == dead) service = null
                }
            })
        }.onFailure { MqLog.w("xposed service listener unavailable: $it") }
    }

    /**
     * The remote publish is skipped silently when no service is bound, but the broadcast is
     * attempted regardless.
     */
    fun publishCurrent(context: Context) {
        publishToRemote(context)
        broadcast(context)
    }

    /** 把远端 remote 设置拉进本地(只写缺失或不同的值),供绑定时与远端变更监听共用。 */
    private fun adoptRemote(context: Context, bound: XposedService) {
        runCatching {
            val rp = bound.getRemotePreferences(MqConfig.REMOTE_GROUP)
            val all = rp.all
            if (all.isNullOrEmpty()) return@runCatching
            val prefs = MqConfig.prefs(context)
            val ed = prefs.edit()
            var n = 0
            all.forEach { (k, v) ->
                if (k !in MqConfig.ALL_KEYS) return@forEach
                val current = prefs.all[k]
                // Booleans and numbers are compared through MqConfig.toInt on both sides, because
                // locally they are stored as Ints.
                val same = when (v) {
                    is Boolean -> MqConfig.toInt(v) == MqConfig.toInt(current)
                    is Number -> MqConfig.toInt(v) == MqConfig.toInt(current)
                    is String -> v == (current as? String)
                    else -> false
                }
                if (!same) {
                    when (v) {
                        is Boolean -> ed.putInt(k, if (v) 1 else 0)
                        is Number -> ed.putInt(k, v.toInt())
                        is String -> ed.putString(k, v)
                    }
                    n++
                }
            }
            if (n > 0) {
                ed.apply()
                MqLog.i("remote settings adopted: $n keys")
            }
        }.onFailure { MqLog.w("adopt remote failed: $it") }
    }

    /** 监听远端设置变更,变更时重新拉取到本地。每个服务只注册一次。 */
    private fun watchRemote(context: Context, bound: XposedService) {
        if (remoteWatched == bound) return
        remoteWatched = bound
        runCatching {
            val rp = bound.getRemotePreferences(MqConfig.REMOTE_GROUP)
            // The listener only writes local prefs and never publishes back, so a remote change
            // cannot start a loop.
            rp.registerOnSharedPreferenceChangeListener { _, _ -> adoptRemote(context, bound) }
        }.onFailure { MqLog.w("remote watch failed: $it") }
    }

    fun publishToRemote(context: Context) {
        val bound = service ?: return
        runCatching {
            val local = MqConfig.prefs(context)
            val remote = bound.getRemotePreferences(MqConfig.REMOTE_GROUP)
            val editor = remote.edit()
            val localKeys = local.all.keys
            // Deleting remote keys that are absent locally makes the remote store a mirror of
            // local. Values of other types, such as Float or string sets, are not written.
            remote.all.keys.forEach { if (it !in localKeys) editor.remove(it) }
            local.all.forEach { (key, value) ->
                when (value) {
                    is Int -> editor.putInt(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Long -> editor.putLong(key, value)
                    is String -> editor.putString(key, value)
                }
            }
            editor.apply()
            // The logged count is local.all.size, which includes entries whose type was not
            // written.
            MqLog.i("remote settings published: ${local.all.size} keys")
        }.onFailure { MqLog.w("remote publish failed: $it") }
    }

    /**
     * 把本地全部设置广播给 QQ 进程:字符串值放进 TEXT,其余按 Int 放进 KEYS。
     */
    fun broadcast(context: Context) {
        runCatching {
            val prefs = MqConfig.prefs(context)
            val keysBundle = Bundle()
            val strBundle = Bundle()
            // n counts every local entry, whichever of the two bundles it lands in.
            var n = 0
            prefs.all.forEach { (k, v) ->
                if (v is String) strBundle.putString(k, v)
                else keysBundle.putInt(k, MqConfig.toInt(v))
                n++
            }
            val intent = Intent(MqConfig.ACTION_CONFIG_CHANGED).apply {
                // setPackage limits delivery to receivers in that one package.
                setPackage(MqConfig.TARGET_QQ)
                putExtra(MqConfig.EXTRA_KEYS, keysBundle)
                putExtra(MqConfig.EXTRA_TEXT, strBundle)
            }
            context.sendBroadcast(intent)
            MqLog.i("settings broadcast sent: $n keys")
        }.onFailure { MqLog.w("settings broadcast failed: $it") }
    }
}
