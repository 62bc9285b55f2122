/*
 * The class the Xposed framework loads (named in META-INF/xposed/java_init.list). For the QQ
 * package only, it attaches the log and hook helpers to the framework, starts the settings client,
 * loads the skin and installs every hook, then starts the colour census.
 */
package io.github.elvoto.qqmoremd

import io.github.elvoto.qqmoremd.core.MqCensus
import io.github.elvoto.qqmoremd.core.MqChatsListBgHook
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqHook
import io.github.elvoto.qqmoremd.core.MqLog
import io.github.elvoto.qqmoremd.core.MqOverlay
import io.github.elvoto.qqmoremd.core.MqQuiHook
import io.github.elvoto.qqmoremd.core.MqResHook
import io.github.elvoto.qqmoremd.core.MqSettingsClient
import io.github.elvoto.qqmoremd.core.MqSkin
import io.github.elvoto.qqmoremd.core.MqSkinHook
import io.github.elvoto.qqmoremd.core.MqSystemBarHook
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule

class MqEntry(base: XposedInterface) : XposedModule(base) {
    override fun onPackageLoaded(param: PackageLoadedParam) {
        if (param.packageName != MqConfig.TARGET_QQ) return
        MqLog.attach(this)
        MqHook.attach(this)
        MqLog.verbose = MqSettingsClient.bool(MqConfig.KEY_LOG, false)
        // A settings change rebuilds the palette and, when it changed, repaints the host.
        MqSettingsClient.addChangeListener { if (MqSkin.refresh()) MqOverlay.refreshHostUi() }
        MqSettingsClient.start()
        runCatching { MqSkin.init() }.onFailure { MqLog.e("skin init failed", it) }
        MqSkinHook.install()
        MqQuiHook.install(param.classLoader)
        MqResHook.install(param.classLoader)
        MqChatsListBgHook.install(param.classLoader)
        MqSystemBarHook.install()
        MqOverlay.install()
        MqCensus.start()
        MqLog.i("qqmoremd loaded into ${param.packageName}")
    }
}
