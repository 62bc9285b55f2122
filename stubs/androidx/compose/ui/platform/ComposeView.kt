/*
 * Stand-in for Compose's Android-only ComposeView: the content is composed and laid out in a
 * desktop ImageComposeScene, each frame is rendered by Skia and drawn into the view's canvas, and
 * touches are passed on to the scene as pointer events. LocalContext is the view's context.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

/** When the composition is disposed; Default disposes it when the view is detached. */
sealed interface ViewCompositionStrategy {
    object Default : ViewCompositionStrategy
}

@OptIn(ExperimentalComposeUiApi::class)
class ComposeView(context: Context) : View(context) {
    private var content: @Composable () -> Unit = {}
    private var strategy: ViewCompositionStrategy = ViewCompositionStrategy.Default
    private var scene: ImageComposeScene? = null

    fun setViewCompositionStrategy(strategy: ViewCompositionStrategy) {
        this.strategy = strategy
    }

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene?.setContent(provided())
        invalidate()
    }

    private fun provided(): @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides context, content = content)
    }

    /** The one scene of this view: it is made at the screen's size and only its constraints follow the view. */
    private fun scene(width: Int, height: Int): ImageComposeScene {
        val metrics = resources.displayMetrics
        val current = scene ?: ImageComposeScene(maxOf(width, metrics.widthPixels), maxOf(height, metrics.heightPixels),
            Density(metrics.density), content = provided()).also { scene = it }
        current.constraints = Constraints(maxWidth = width, maxHeight = height)
        return current
    }

    /** The content's size at the last measure of a view that wraps it, or null when the view's size is exact. */
    private var measuredContent: IntSize? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val metrics = resources.displayMetrics
        fun bound(spec: Int, screen: Int) =
            if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) screen else MeasureSpec.getSize(spec)
        val width = bound(widthMeasureSpec, metrics.widthPixels).coerceAtLeast(1)
        val height = bound(heightMeasureSpec, metrics.heightPixels).coerceAtLeast(1)
        val exact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
        measuredContent = if (exact) null else scene(width, height).calculateContentSize()
        val size = measuredContent
        setMeasuredDimension(size?.width?.coerceIn(1, width) ?: width, size?.height?.coerceIn(1, height) ?: height)
        scene(measuredWidth, measuredHeight)
    }

    /** A view that wraps its content asks for a new layout when the content has grown or shrunk. */
    private fun fitContent(scene: ImageComposeScene) {
        if (measuredContent != null && scene.calculateContentSize() != measuredContent) requestLayout()
    }

    /** Renders the current frame of the content at the view's size. */
    fun renderFrame(): Bitmap {
        if (measuredWidth == 0) measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val width = measuredWidth
        val height = measuredHeight
        val scene = scene!!
        val image = scene.render(System.nanoTime())
        fitContent(scene)
        val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        val bytes = org.jetbrains.skia.Bitmap.makeFromImage(image).readPixels(info, width * 4, 0, 0)!!
        val pixels = IntArray(width * height) { i ->
            val b = i * 4
            (bytes[b + 3].toInt() and 0xFF shl 24) or (bytes[b + 2].toInt() and 0xFF shl 16) or
                (bytes[b + 1].toInt() and 0xFF shl 8) or (bytes[b].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** The semantics of the composed content, as the platform's accessibility layer reads it. */
    val semanticsOwners: Collection<SemanticsOwner> get() = scene?.semanticsOwners.orEmpty()

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(renderFrame(), 0f, 0f, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_UP -> PointerEventType.Release
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            else -> return false
        }
        val scene = scene ?: return false
        scene.sendPointerEvent(type, Offset(event.x, event.y))
        scene.render(System.nanoTime())
        fitContent(scene)
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (strategy == ViewCompositionStrategy.Default) {
            scene?.close()
            scene = null
        }
    }
}
