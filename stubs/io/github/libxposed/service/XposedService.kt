/*
 * Stand-in for the libxposed service: the module app's side of the remote preferences. The stand-in
 * framework hands the host the same preference group, so a value published here is read there.
 */
package io.github.libxposed.service

import android.content.Context
import android.content.SharedPreferences

class XposedService(private val context: Context) {
    fun getRemotePreferences(group: String): SharedPreferences = remotePreferences(context, group)

    companion object {
        fun remotePreferences(context: Context, group: String): SharedPreferences =
            context.getSharedPreferences("xposed_remote_$group", Context.MODE_PRIVATE)
    }
}

/** Binds listeners to the stand-in service once the framework calls [bind]. */
object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    private val listeners = mutableListOf<OnServiceListener>()
    private var bound: XposedService? = null

    @Synchronized
    fun registerListener(listener: OnServiceListener) {
        listeners += listener
        bound?.let { listener.onServiceBind(it) }
    }

    @Synchronized
    fun bind(service: XposedService) {
        bound = service
        listeners.forEach { it.onServiceBind(service) }
    }
}
