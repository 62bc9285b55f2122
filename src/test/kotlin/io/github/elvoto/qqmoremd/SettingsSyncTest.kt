/*
 * Checks that settings written on the module's screen reach the host side. It connects the screen
 * state and the remote settings to a bound Xposed service, then builds a baseline palette. After
 * starting MqSettingsClient it writes a seed and dark mode, and waits until the client reports
 * both values. It then rebuilds the palette and checks that it is dark, has a different primary
 * and uses the new seed.
 */
package io.github.elvoto.qqmoremd

import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqLog
import io.github.elvoto.qqmoremd.core.MqRemoteSettings
import io.github.elvoto.qqmoremd.core.MqSettingsClient
import io.github.elvoto.qqmoremd.core.MqSkin
import io.github.elvoto.qqmoremd.ui.MqSettingsState
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import io.github.libxposed.standin.StandinFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsSyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun seedAndModeSetOnTheScreenReachTheHostPalette() {
        MqLog.attach(StandinFramework(app))
        MqSettingsState.attach(app)
        XposedServiceHelper.bind(XposedService(app))
        MqRemoteSettings.register(app)
        // Set before the baseline is built, so the baseline and the final palette share this
        // setting and differ only in seed and mode.
        MqSettingsState.setBool(MqConfig.KEY_DYNAMIC_COLOR, false)
        MqSkin.refresh()
        val before = MqSkin.roles()!!

        MqSettingsClient.start()
        MqSettingsState.setString(MqConfig.KEY_SEED_COLOR, "#B3261E")
        MqSettingsState.setInt(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_DARK)
        // Wall-clock limit of 15 s on the wait; the loop ends early once both values arrive.
        val deadline = System.currentTimeMillis() + 15_000
        // Each source replaces the whole cache and a stale snapshot may land last; the client's
        // 5 s poll settles it, so the wait moves the clock on.
        while ((MqSettingsClient.string(MqConfig.KEY_SEED_COLOR) != "#B3261E" ||
                MqSettingsClient.int(MqConfig.KEY_COLOR_MODE, 0) != MqConfig.COLOR_MODE_DARK) &&
            System.currentTimeMillis() < deadline) {
            // Each round moves the Robolectric clock 100 ms and sleeps 50 ms of real time. The 5 s
            // poll therefore comes due after 50 rounds, about 2.5 s of real waiting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertEquals("#B3261E", MqSettingsClient.string(MqConfig.KEY_SEED_COLOR))
        assertEquals(MqConfig.COLOR_MODE_DARK, MqSettingsClient.int(MqConfig.KEY_COLOR_MODE, 0))

        // The module's own settings listener may have rebuilt the palette already.
        MqSkin.refresh()
        assertTrue(MqSkin.isDark())
        assertNotEquals(before.primary, MqSkin.roles()!!.primary)
        // currentSeed is a packed ARGB Int with full alpha; 0xFFB3261E does not fit a positive
        // Int, so toInt() gives the matching negative value.
        assertEquals(0xFFB3261E.toInt(), MqSkin.currentSeed())
    }
}
