/*
 * Drives ConfigActivity end to end. It starts on the Material screen, presses each control and
 * checks the value written to MqConfig.prefs. It checks that an invalid seed shows the error and
 * keeps the last valid seed. It then switches to the Miuix screen and repeats a subset of the
 * checks. A second activity instance shows that the chosen UI style persists, and switching again
 * brings the Material screen back.
 */
package io.github.elvoto.qqmoremd

import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.ui.ConfigActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the whole preference map fresh on each call, so every assertion sees what the last
     * action wrote.
     */
    private fun prefs() = MqConfig.prefs(app).all

    @Test
    fun switchesStyleRemembersItAndStoresEachSetting() {
        var screen = ComposeNodes.of(Robolectric.buildActivity(ConfigActivity::class.java).setup().get())
        assertTrue(screen.has("动态取色"))
        assertTrue("material screen shows the about section", screen.has("关于"))

        screen.click("深色")
        assertEquals(2, prefs()[MqConfig.KEY_COLOR_MODE])
        screen.clickSwitch()
        // The switch was on by default, so one press stores false, which the preferences hold as
        // the Int 0.
        assertEquals(0, prefs()[MqConfig.KEY_DYNAMIC_COLOR])
        screen.click("Vibrant")
        assertEquals(1, prefs()[MqConfig.KEY_PALETTE_STYLE])
        // Clicks the swatch through its content description; the preset is stored as written.
        screen.click("#006A60")
        assertEquals("#006A60", prefs()[MqConfig.KEY_SEED_COLOR])
        // Five hex digits fail validation, so the error text appears and the stored seed stays at
        // the last valid value.
        screen.type("#12345")
        assertTrue(screen.has("请输入 #RRGGBB 格式的颜色"))
        assertEquals("a bad seed saves nothing", "#006A60", prefs()[MqConfig.KEY_SEED_COLOR])
        // A valid lowercase entry is stored in upper case, and because the saved seed changed, the
        // error text goes away.
        screen.type("#0b57d0")
        assertEquals("#0B57D0", prefs()[MqConfig.KEY_SEED_COLOR])
        assertFalse(screen.has("请输入 #RRGGBB 格式的颜色"))

        screen.click("切换界面")
        // Only the Material screen has the section header this label matches, so its absence shows
        // the Miuix screen is displayed.
        assertFalse("the Material-only about header is gone", screen.has("关于"))
        screen.click("Neutral")
        assertEquals(MqConfig.PALETTE_NEUTRAL, prefs()[MqConfig.KEY_PALETTE_STYLE])
        screen.click("浅色")
        assertEquals(1, prefs()[MqConfig.KEY_COLOR_MODE])
        screen.type("oops")
        assertTrue(screen.has("请输入 #RRGGBB 格式的颜色"))
        assertEquals("#0B57D0", prefs()[MqConfig.KEY_SEED_COLOR])

        // A fresh activity reads the stored UI style, so it opens straight on the Miuix screen.
        screen = ComposeNodes.of(Robolectric.buildActivity(ConfigActivity::class.java).setup().get())
        assertFalse("the Miuix choice is remembered", screen.has("关于"))
        assertTrue(screen.has("v0.1.0"))
        screen.click("切换界面")
        assertTrue(screen.has("关于"))
    }
}
