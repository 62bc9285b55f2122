/*
 * Runs the module end to end under Robolectric. A StandinFramework built over the test application
 * loads the module first for an unrelated package and then for MqConfig.TARGET_QQ. After that,
 * host methods are invoked through framework.call so that the registered hooks run around the
 * stubs' own code. The test compares each value read directly or from the stub with the value read
 * through the hook chain, covering skin colours, QUI tokens, chats-list rows, bitmap backgrounds,
 * system bars and the page background. It then looks for the overlay panel and opens
 * ConfigActivity. Order matters: the overlay setting and SkinEngine.engine are set before the QQ
 * load, and MqSettingsClient.refresh runs before the activity is resumed.
 */
package io.github.elvoto.qqmoremd

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ComposeView
import com.tencent.mobileqq.vas.theme.api.QUIUtil
import com.tencent.qqnt.chats.core.adapter.itemdata.j
import com.tencent.qqnt.chats.core.itempart.background.b
import com.tencent.qqnt.chats.utils.ChatsColorCache
import com.tencent.theme.SkinEngine
import io.github.elvoto.qqmoremd.core.MqConfig
import io.github.elvoto.qqmoremd.core.MqSettingsClient
import io.github.elvoto.qqmoremd.ui.ConfigActivity
import io.github.libxposed.standin.StandinFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start run: the stand-in framework loads the module into the stand-in host (QQ) and prints
 * what the hooks change, then opens the in-host panel and the settings screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every hook the module registers is kept on this framework, so hooked host code must be
     * called through framework.call to see the hooks' results.
     */
    private val framework = StandinFramework(app)

    /**
     * Prints the colour as eight upper-case hex digits of its ARGB bits, for example Color.WHITE
     * (-1) gives "#FFFFFFFF".
     */
    private fun hex(c: Int) = "#%08X".format(c)

    @Test
    fun entryHooksTheHostAndOpensItsScreens() {
        // Loading for a foreign package must still return a non-empty result, and the next line
        // checks that it put no hook on SkinEngine.getColor.
        assertTrue("other packages are left alone", framework.loadModule("com.example.other", javaClass.classLoader!!).isNotEmpty())
        assertEquals(false, framework.isHooked(SkinEngine::class.java.getMethod("getColor", Int::class.java)))

        // Overlay on before the start, so every read of the settings provider reports it to the host.
        MqConfig.prefs(app).edit().putInt(MqConfig.KEY_OVERLAY_ENABLED, 1).commit()
        // The stub's getInstances() returns this engine from now on, so it has to be in place
        // before the module loads for the host.
        val engine = SkinEngine(app.resources).also { SkinEngine.engine = it }
        framework.loadModule(MqConfig.TARGET_QQ, javaClass.classLoader!!)

        val brand = R.color.qui_common_brand_standard
        val own = engine.getColor(brand)
        val hooked = framework.call(SkinEngine::class.java.getMethod("getColor", Int::class.java), engine, brand) as Int
        println("host colour qui_common_brand_standard: ${hex(own)} -> ${hex(hooked)}")
        assertNotEquals(own, hooked)

        // The stub map holds "#FF0099FF" for the brand token, so a hooked map whose entry is
        // unchanged fails the assertion below.
        val tokens = framework.call(QUIUtil::class.java.getMethod("getCurrentTokenMap"), null) as Map<*, *>
        println("host token qui_common_brand_standard: #FF0099FF -> ${tokens["qui_common_brand_standard"]}")
        assertNotEquals("#FF0099FF", tokens["qui_common_brand_standard"])

        val row = View(app)
        // The stub binder gives the row a two-state StateListDrawable, pressed grey first and then
        // white for the empty state set.
        framework.call(b::class.java.getMethod("a", j::class.java, View::class.java), b(), j(), row)
        // Index stateCount - 1 is the last state added, the empty-set "rest" state, which starts
        // white in the stub.
        val rest = (row.background as StateListDrawable).let { it.getStateDrawable(it.stateCount - 1) as ColorDrawable }
        println("chats-list row background: #FFFFFFFF -> ${hex(rest.color)}")
        assertNotEquals(Color.WHITE, rest.color)
        // The receiver is null because m is a @JvmStatic method on the object; the hooked cache
        // must not answer white for this fill colour.
        val cached = framework.call(ChatsColorCache::class.java.getMethod("m", android.content.Context::class.java, Int::class.java),
            null, app, R.color.qui_common_fill_light_primary) as Int
        assertNotEquals(Color.WHITE, cached)
        val setBackground = View::class.java.getMethod("setBackground", Drawable::class.java)
        // Builds a 4x4 bitmap filled with one colour and passes it through the hooked
        // View.setBackground on a throwaway view, returning the drawable so its colour filter can
        // be checked. A white fill must gain a filter and a red fill must not.
        fun backgroundOf(color: Int) = BitmapDrawable(app.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
            .also { framework.call(setBackground, View(app), it) }
        assertNotNull("a white bitmap takes the skin", backgroundOf(Color.WHITE).colorFilter)
        assertNull("a red bitmap keeps its colours", backgroundOf(Color.RED).colorFilter)

        // Loads the settings before the resume hooks run, so that they act on the current values.
        MqSettingsClient.refresh(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(View(activity).apply { setBackgroundColor(Color.WHITE) })
        activity.window.statusBarColor = Color.BLACK
        // Calls onPostResume through the framework so that the module's activity hooks act on this
        // activity's window and content view.
        framework.call(Activity::class.java.getDeclaredMethod("onPostResume"), activity)
        // Runs work posted to the main looper during the hook before the window and the content
        // view are read.
        shadowOf(Looper.getMainLooper()).idle()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val bg = (content.background as ColorDrawable).color
        println("system bars: status ${hex(Color.BLACK)} -> ${hex(activity.window.statusBarColor)}, page background #FFFFFFFF -> ${hex(bg)}")
        // The hooked resume must leave a fully transparent status bar (0), in place of the black
        // set above.
        assertEquals(0, activity.window.statusBarColor)
        // getListenerInfo and mOnLayoutChangeListeners are private to View, so the count of
        // layout-change listeners on the decor view is read by reflection.
        val listenerInfo = View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }
        fun layoutListeners() = listenerInfo.invoke(activity.window.decorView).let { info ->
            (info.javaClass.getDeclaredField("mOnLayoutChangeListeners").apply { isAccessible = true }.get(info) as List<*>).size
        }
        val listeners = layoutListeners()
        framework.call(Activity::class.java.getDeclaredMethod("onResume"), activity)
        // The count before and after a second onResume must match, so a repeated resume cannot
        // pile up listeners.
        assertEquals("a second resume replaces the bar listener", listeners, layoutListeners())
        assertNotEquals(Color.WHITE, bg)

        // The panel is found by its view tag on the decor view. It is only present if the overlay
        // setting written before the load was picked up.
        val overlay = activity.window.decorView.findViewWithTag<ComposeView>("qqmoremd.overlay")
        assertNotNull("the panel opens in the host", overlay)
        val panel = ComposeNodes(overlay)
        assertTrue(panel.has("qqmoremd"))
        // The stub ComposeView measures itself unspecified when it has no size yet, and then
        // renders the scene into a Bitmap.
        val frame = overlay.renderFrame()
        println("overlay panel open: ${frame.width}x${frame.height} px")

        val screen = ComposeNodes.of(Robolectric.buildActivity(ConfigActivity::class.java).setup().get())
        assertTrue(screen.has("更多设置"))
        println("settings screen open: ${app.getString(R.string.settings_title)}")
    }
}
