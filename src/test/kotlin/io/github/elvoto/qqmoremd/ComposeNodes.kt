/*
 * Test helper that drives a ComposeView through its semantics. Every query first drains the main
 * looper and renders a frame, so the tree it reads matches the latest state writes. It then walks
 * each semantics owner's tree and collects every node. Actions find a node by the text it shows,
 * its editable text or its content description. They either invoke the node's semantics action
 * directly (click, type, clickSwitch) or send a real touch through the window (tap). After acting,
 * they read the tree again so recomposition settles before the test asserts.
 */
package io.github.elvoto.qqmoremd

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Test access to a stand-in ComposeView's content through its semantics, as a user would see it. */
class ComposeNodes(private val view: ComposeView) {
    /**
     * Draining the looper before rendering applies posted work, such as a state write from a
     * previous action, so the collected nodes are current.
     */
    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        view.renderFrame()
        val out = ArrayList<SemanticsNode>()
        // Depth-first pre-order walk: a parent comes before its children, so first { } picks the
        // outermost matching node in tree order.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        view.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        return out
    }

    /**
     * All three text sources are searched, so a swatch that only has a content description (a hex
     * such as "#006A60") can be found the same way as a labelled chip.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun has(text: String) = nodes().any { n -> n.texts().any { it == text } }

    fun click(text: String) {
        // The node must both show the text and carry OnClick; if none does, first throws
        // NoSuchElementException and the test fails at that step.
        val node = nodes().first { n -> n.texts().any { it == text } && SemanticsActions.OnClick in n.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Re-reading the tree drains and renders once more, so the click's state change is applied
        // before the caller checks preferences.
        nodes()
    }

    /** A real DOWN/UP at the centre of the node that shows [text], sent through the view's window. */
    fun tap(text: String) {
        // boundsInRoot is relative to the compose root. Adding the view's window location gives
        // window coordinates for the root view's dispatch; for example, a view at (0, 200) with a
        // node centre at (50, 30) is touched at (50, 230).
        val centre = nodes().first { n -> n.texts().any { it == text } }.boundsInRoot.center
        val at = IntArray(2).also(view::getLocationInWindow)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share time 0 and no meta state. The pair counts as a quick tap, not a
            // long press.
            val event = MotionEvent.obtain(0, 0, action, at[0] + centre.x, at[1] + centre.y, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun clickSwitch() {
        // Picks the first node with the Switch role; each settings screen shown here has exactly
        // one switch, the dynamic colour one.
        nodes().first { it.config.getOrNull(SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.Switch }
            .config[SemanticsActions.OnClick].action!!.invoke()
        nodes()
    }

    fun type(text: String) {
        // Targets the first node that accepts SetText, which is the single seed text field on
        // either screen. The whole text is replaced, not appended.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        nodes()
    }

    companion object {
        /**
         * !! fails the test if the activity's decor view holds no ComposeView.
         */
        fun of(activity: Activity) = ComposeNodes(find(activity.window.decorView)!!)

        /**
         * Depth-first search that returns the first ComposeView found, checking the view itself
         * before its children in child order.
         */
        fun find(view: View): ComposeView? = view as? ComposeView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    }
}
