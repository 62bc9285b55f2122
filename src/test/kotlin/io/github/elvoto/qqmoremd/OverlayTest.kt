/*
 * Robolectric test of the in-host colour panel. It attaches the hook helper to a test framework,
 * installs the overlay, and enables it in light mode through MqSettingsClient.applyValues. It
 * fires the activity's onPostResume through the framework's hook dispatch and checks that exactly
 * one panel is added. It then opens the panel with a real tap and checks the drawn frame. It picks
 * dark mode and a palette style, checking the live palette, the provider's stored values and
 * MqSkin's state. Finally it disables the overlay and checks that the next resume removes the
 * panel.
 */
package io.github.elvoto.qqmoremd

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.platform.ComposeView
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqHook
import io.github.elvoto.qqmoremd.core.MqOverlay
import io.github.elvoto.qqmoremd.core.MqQuiHook
import io.github.elvoto.qqmoremd.core.MqSettingsClient
import io.github.elvoto.qqmoremd.core.MqSkin
import io.github.libxposed.standin.StandinFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun stored(key: String): Int? =
        app.contentResolver.query(android.net.Uri.parse("content://${MqConfig.AUTHORITY}/$key"), null, null, null, null)!!
            .use { c -> if (c.moveToFirst()) c.getInt(1) else null }

    @Test
    fun panelOpensInTheHostRendersAndPushesChoices() {
        val framework = StandinFramework(app)
        MqHook.attach(framework)
        MqOverlay.install()
        // Overlay enabled (1) and colour mode 1, which is light, so the palette starts light
        // before any tap.
        MqSettingsClient.applyValues(mapOf(MqConfig.KEY_OVERLAY_ENABLED to 1, MqConfig.KEY_COLOR_MODE to 1), "test")
        MqSkin.refresh()
        assertTrue(!MqSkin.isDark())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val onPostResume = Activity::class.java.getDeclaredMethod("onPostResume")
        // Called twice on purpose: the second resume must find the existing tagged panel and not
        // add another.
        framework.call(onPostResume, activity)
        framework.call(onPostResume, activity)
        val decor = activity.window.decorView as android.view.ViewGroup
        assertEquals("a resume does not add a second panel", 1,
            (0 until decor.childCount).count { decor.getChildAt(it).tag == "qqmoremd.overlay" })
        val view = decor.findViewWithTag<ComposeView>("qqmoremd.overlay")
        val panel = ComposeNodes(view)

        // A lambda so each call rebuilds the preview from the current palette; the light value is
        // captured before the mode changes.
        val brand = { MqSkin.previewColor(MqQuiHook.roleForToken("qui_common_brand_standard")!!) }
        val light = brand()
        shadowOf(Looper.getMainLooper()).idle()
        // Height of the closed panel after layout, used as the baseline the opened panel must
        // exceed.
        val pill = view.height
        panel.tap("配色")
        assertTrue("the opened panel is laid out at its full size", view.height > pill)
        val frame = view.renderFrame()
        // Samples every 4th pixel on both axes. More than 3 distinct colours means real content
        // was drawn, not a flat fill over a larger area.
        val colours = (0 until frame.width step 4).flatMap { x -> (0 until frame.height step 4).map { y -> frame.getPixel(x, y) } }.toSet()
        assertTrue("the panel's content is drawn", frame.height > pill && colours.size > 3)

        panel.tap("深色")
        // Extracts the surface role's red channel; for example 0xFF1C1B1F gives 0x1C, below 0x80,
        // so the surface is dark right after the tap.
        assertTrue("the choice shows at once", MqSkin.roles()!!.surface.let { (it shr 16 and 0xFF) < 0x80 })
        // Pulls the provider's values into the client, which the later isDark and brand checks
        // depend on.
        MqSettingsClient.refresh(app) // as the client's observer does when the provider changes
        assertTrue(MqSkin.isDark())
        assertNotEquals(light, brand())
        panel.click("Expressive")
        shadowOf(Looper.getMainLooper()).idle()
        // 2 is the dark mode stored by the earlier tap, confirming the tap reached the provider
        // and not just the live palette.
        assertEquals(2, stored(MqConfig.KEY_COLOR_MODE))
        assertEquals(MqConfig.PALETTE_EXPRESSIVE, stored(MqConfig.KEY_PALETTE_STYLE))
        assertEquals(MqConfig.PALETTE_EXPRESSIVE, MqSkin.currentStyle())

        // Turning the overlay off takes effect on the next resume, which removes the tagged view
        // from the decor.
        MqSettingsClient.applyValues(mapOf(MqConfig.KEY_OVERLAY_ENABLED to 0), "test")
        framework.call(onPostResume, activity)
        assertNull(decor.findViewWithTag<ComposeView>("qqmoremd.overlay"))
    }
}
