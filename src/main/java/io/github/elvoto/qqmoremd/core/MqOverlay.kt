/*
 * Attaches a Compose floating view to the decor view of any resumed Activity while the
 * mq_overlay_enabled setting is on, and removes it once the setting is off. install hooks
 * Activity.onPostResume so that each resume records the activity in lastActivity and calls sync.
 * sync finds any existing overlay by its view tag, so repeated resumes neither duplicate nor leak
 * it. Before Compose content is set, sync gives the decor root a per-Activity HostOwner, through
 * reflective setTreeOwner calls. refreshHostUi uses lastActivity to push settings changes to the
 * most recently resumed screen.
 */
package io.github.elvoto.qqmoremd.core

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 浮动助手入口。浮窗由 Activity.onPostResume 驱动:开关打开时挂上,关闭时移除。
 * 挂靠所需的 ViewTree owner 经反射设置(兼容不同 androidx 版本的类名),找不到则记 w 跳过,不抛出。
 */
object MqOverlay {
    private const val TAG = "qqmoremd.overlay"
    /**
     * Weakly keyed by Activity, so an entry disappears with its Activity. HostOwner does not keep
     * its constructor argument, so a value never holds its own key alive. Re-enabling on the same
     * Activity reuses the same owner.
     */
    private val owners = WeakHashMap<Activity, HostOwner>()
    /**
     * Weak so a finished Activity can still be collected; in that case refreshHostUi only
     * invalidates the caches.
     */
    private var lastActivity: WeakReference<Activity>? = null

    fun install() {
        MqHook.hookMethod("mq.overlay.activity.onPostResume", Activity::class.java, "onPostResume") { chain ->
            val activity = chain.thisObject as? Activity
            // The chained call runs before sync, and only sync is wrapped. Overlay failures are
            // therefore logged instead of breaking the Activity's resume, while failures in the
            // chained call still propagate.
            chain.proceed()
            if (activity != null) {
                lastActivity = WeakReference(activity)
                runCatching { sync(activity) }.onFailure { MqLog.w("overlay sync failed", it) }
            }
            // Null is returned because onPostResume returns void.
            null
        }
    }

    /** 使资源与会话列表背景的缓存失效,并通知最近一次恢复的 Activity 刷新界面。 */
    fun refreshHostUi() {
        MqResHook.invalidate()
        MqChatsListBgHook.invalidate()
        val a = lastActivity?.get() ?: return
        MqResHook.notifyUiChanged(a)
    }

    private fun sync(a: Activity) {
        val root = a.window?.decorView as? ViewGroup ?: return
        // The overlay is found only through the tag it gets below, and this lookup is what keeps
        // sync idempotent across resumes.
        val existing = root.findViewWithTag<View?>(TAG)
        val enabled = MqSettingsClient.bool(MqConfig.KEY_OVERLAY_ENABLED, false)
        if (!enabled) {
            if (existing != null) {
                root.removeView(existing)
                MqLog.i("overlay removed")
            }
            return
        }
        // Already attached while enabled, so a resume costs only this tag lookup.
        if (existing != null) return

        val owner = owners.getOrPut(a) { HostOwner(a) }
        // All three owners are required. The || stops at the first failure, any owners already set
        // stay on the root, and no overlay is added.
        if (!setTreeOwner(root, "androidx.lifecycle.ViewTreeLifecycleOwner", owner) ||
            !setTreeOwner(root, "androidx.lifecycle.ViewTreeViewModelStoreOwner", owner) ||
            !setTreeOwner(root, "androidx.savedstate.ViewTreeSavedStateRegistryOwner", owner)
        ) {
            MqLog.w("overlay owner attach failed, skip overlay")
            return
        }

        // Construction and setContent are guarded separately. Because addView comes last, a
        // failure in either leaves the decor view untouched.
        val overlay = try {
            ComposeView(a)
        } catch (t: Throwable) {
            MqLog.w("overlay compose view failed", t); return
        }.apply {
            tag = TAG
            // The default strategy disposes the composition when the view is detached, as happens
            // when sync removes it.
            setViewCompositionStrategy(ViewCompositionStrategy.Default)
        }
        try {
            overlay.setContent(overlayPanel)
        } catch (t: Throwable) {
            MqLog.w("overlay setContent failed", t); return
        }
        // 贴右下角:距底 96dp、距右 12dp。
        val d = a.resources.displayMetrics.density
        overlay.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM
        ).apply {
            bottomMargin = dp(d, 96); rightMargin = dp(d, 12)
        }
        root.addView(overlay)
        MqLog.i("overlay attached to ${a.javaClass.name}")
    }

    /**
     * Truncates rather than rounds: at density 2.625, 96 dp gives 252 px, while 12 dp gives 31.5,
     * which becomes 31 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()

    private fun setTreeOwner(root: View, className: String, owner: Any): Boolean {
        // 先找类上的静态 set(View, owner),失败再回退到 Kt 类里的顶层 set。
        runCatching {
            // Only public methods are scanned. The first two-argument set whose first parameter
            // accepts the root's runtime class is invoked with a null receiver. return true leaves
            // setTreeOwner directly because runCatching is inline. A missing class or a throwing
            // invoke is swallowed, which leads to the fallback.
            for (m in Class.forName(className).methods) {
                if (m.name != "set" || m.parameterTypes.size != 2) continue
                val p = m.parameterTypes[0]
                if (p.isAssignableFrom(root.javaClass)) {
                    m.invoke(null, root, owner)
                    return true
                }
            }
        }
        runCatching {
            // The Kt suffix targets the Kotlin file class that holds top-level extension
            // functions, where the View is the first parameter of set.
            for (m in Class.forName(className + "Kt").methods) {
                if (m.name != "set" || m.parameterTypes.size != 2) continue
                val p = m.parameterTypes[0]
                if (p.isAssignableFrom(root.javaClass)) {
                    m.invoke(null, root, owner)
                    return true
                }
            }
        }
        // Reached when neither class yields a working set, whether the class is missing, nothing
        // matched or invoke threw.
        MqLog.w("view tree owner class not found: $className")
        return false
    }

    // 供浮窗使用的 owner:创建后直接推进到 RESUMED,destroy 时转 DESTROYED 并清空 ViewModel。
    private class HostOwner(a: Activity) : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
        private val lc = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = lc
        private val vms = ViewModelStore()
        override val viewModelStore: ViewModelStore get() = vms
        private val ssc = SavedStateRegistryController.create(this)
        override val savedStateRegistry: SavedStateRegistry get() = ssc.savedStateRegistry
        init {
            runCatching {
                // Attaching must happen while the registry is still INITIALIZED, before the state
                // changes below. Restoring with null starts with no saved state.
                ssc.performAttach(); ssc.performRestore(null)
            }
            lc.currentState = Lifecycle.State.CREATED
            // The owner stays RESUMED regardless of the host Activity's own lifecycle, so the
            // overlay composition is treated as active as soon as it is attached.
            lc.currentState = Lifecycle.State.RESUMED
        }
        fun destroy() {
            runCatching { lc.currentState = Lifecycle.State.DESTROYED }
            runCatching { vms.clear() }
        }
    }
}
