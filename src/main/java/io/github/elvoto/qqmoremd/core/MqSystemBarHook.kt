/*
 * Recolors an Android activity's system bars and its plain light backgrounds after each resume.
 * install hooks Activity.onResume and onPostResume, and after the original method returns, each
 * hook runs apply on that activity. apply first tints the decor and content backgrounds and starts
 * a series of timed scans of the decor tree, which give opaque near-white ColorDrawable
 * backgrounds the color MqSkin.resolve returns. Then it reads the two bar settings and, unless
 * both are 0, runs applyOnce right away and again after every decor layout change, through one
 * listener per decor that each apply replaces. Each step catches its own Throwable and only logs,
 * so a failure never reaches the host.
 */
package io.github.elvoto.qqmoremd.core

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque

/**
 * 系统状态栏 / 导航栏：清掉系统染色、按设置与当前深浅设置图标明暗；
 * 同时对宿主 DecorView 后代里不透明的近白纯色背景按皮肤换色。
 */
internal object MqSystemBarHook {
    private val layoutListeners = WeakHashMap<View, View.OnLayoutChangeListener>()

    fun install() {
        // Activity 每次 onResume / onPostResume 之后重新应用一次。
        MqHook.hookMethod("mq.bars.onResume", Activity::class.java, "onResume") { chain ->
            val res = chain.proceed()
            (chain.thisObject as? Activity)?.let { apply(it) }
            res
        }
        MqHook.hookMethod("mq.bars.onPostResume", Activity::class.java, "onPostResume") { chain ->
            val res = chain.proceed()
            (chain.thisObject as? Activity)?.let { apply(it) }
            res
        }
    }

    fun apply(activity: Activity) {
        try {
            // An activity without a window skips everything, including background tinting.
            val window = activity.window ?: return
            val decor = window.decorView
            // Background tinting runs before the settings check, so it happens even when both bar
            // settings are 0.
            tintHostBackgrounds(activity)
            // 状态栏 / 导航栏各自的设置，0 表示不管；两个都为 0 则不做任何处理。
            val statusSel = MqSettingsClient.int(MqConfig.KEY_STATUS_BAR, MqConfig.BAR_TRANSPARENT)
            val navSel = MqSettingsClient.int(MqConfig.KEY_NAV_BAR, MqConfig.BAR_TRANSPARENT)
            if (statusSel == MqConfig.BAR_DEFAULT && navSel == MqConfig.BAR_DEFAULT) return
            // 每次布局变化后再盖一次，防止宿主改回系统栏颜色。
            val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                applyOnce(window, statusSel, navSel)
            }
            layoutListeners.put(decor, listener)?.let { decor.removeOnLayoutChangeListener(it) }
            decor.addOnLayoutChangeListener(listener)
            applyOnce(window, statusSel, navSel)
        } catch (e: Throwable) {
            MqLog.w("system bar apply failed", e)
        }
    }

    // 对 DecorView 与 content 的背景着色，并立即及延时多次扫描后代树里的近白纯色背景。
    private fun tintHostBackgrounds(activity: Activity) {
        try {
            val decor = activity.window?.decorView ?: return

            tintDrawableBackground(decor, "decor")
            decor.findViewById<View>(android.R.id.content)?.let { tintDrawableBackground(it, "content") }

            scanForFlatBackgrounds(decor)
            // Scans at 800, 2000 and 4500 ms catch views the host adds after resume, and all of
            // them log in full.
            for (delay in longArrayOf(800, 2000, 4500)) {
                decor.postDelayed({ scanForFlatBackgrounds(decor) }, delay)
            }
            // 之后每 1.5 秒续扫一次，共 24 次；前三次之后安静扫描（只在有命中时打日志）。
            for (i in 0 until 24) {
                val quiet = i > 2
                // Delays run 1500, 3000, up to 36000 ms; i from 0 to 2 (1500, 3000 and 4500 ms)
                // still log in full.
                decor.postDelayed({ scanForFlatBackgrounds(decor, quiet) }, 1500L * (i + 1))
            }
        } catch (e: Throwable) {
            MqLog.i("host background tint failed: $e")
        }
    }

    // 深度优先遍历（最多 600 个 View、深度 14），把不透明且 R、G、B 各不低于 0xF0 的
    // ColorDrawable 背景按皮肤换色；非安静模式下顺带打诊断日志。
    private fun scanForFlatBackgrounds(root: View, quiet: Boolean = false) {
        try {
            var scanned = 0
            var hits = 0
            var logged = 0
            // Each entry pairs a view with its depth; removeLast makes the walk depth-first, and
            // because children are pushed in index order, the last child is visited first.
            val stack = ArrayDeque<Pair<View, Int>>()
            stack.addLast(root to 0)
            val tree = ArrayList<Pair<View, Int>>() // scanned views (for diagnostics)
            // The 600 limit counts popped views, so on a larger tree the views still on the stack
            // are not examined in this pass.
            while (stack.isNotEmpty() && scanned < 600) {
                val (v, depth) = stack.removeLast()
                scanned++
                tree.add(v to depth)
                // 诊断：宽度 >= 1000、高度 40~600 的带背景 View 打出类名 / 尺寸 / 背景，最多 24 条。
                val bg0 = v.background
                // bg0 is read before any recoloring, so the log shows the host's own background.
                if (bg0 != null && !quiet && v.width >= 1000 && v.height in 40..600 && logged < 24) {
                    logged++
                    val desc = when (bg0) {
                        is ColorDrawable -> "ColorDrawable ${hex(bg0.color)}"
                        is GradientDrawable -> "GradientDrawable colors=${
                            bg0.colors?.joinToString(",") { hex(it) }
                        } corner=${bg0.cornerRadius}"
                        is BitmapDrawable -> bg0.bitmap?.let {
                            "BitmapDrawable ${it.width}x${it.height} center=${hex(it.getPixel(it.width / 2, it.height / 2))}"
                        } ?: "BitmapDrawable no bitmap"
                        else -> bg0.javaClass.name
                    }
                    MqLog.i("item bg: ${v.javaClass.name} ${v.width}x${v.height} bg=$desc tint=${v.backgroundTintList?.defaultColor?.let { hex(it) }}")
                }
                val bg = v.background
                if (bg is ColorDrawable) {
                    val c = bg.color
                    val a = (c ushr 24) and 0xFF
                    if (a == 0xFF) {   // 只处理不透明底色
                        // Each channel must reach 0xF0: 0xFFF5F5F5 is tinted, while 0xFFEEEEEE
                        // and 0xFFFF0000 are left alone.
                        if (Color.red(c) >= 0xF0 && Color.green(c) >= 0xF0 && Color.blue(c) >= 0xF0) {
                            hits++
                            val resolved = MqSkin.resolve(0, c, null)
                            if (!quiet) MqLog.i("flat bg hit: ${v.javaClass.name} ${hex(c)} -> ${hex(resolved)} size=${v.width}x${v.height}")
                            // When the resolved color equals the current one, the view is not
                            // touched, so the repeated scans don't reset it.
                            if (resolved != c) v.setBackgroundColor(resolved)
                        }
                    }
                }
                // Children are pushed only from views shallower than 14, so the deepest scanned
                // views sit at depth 14.
                if (depth < 14 && v is ViewGroup) {
                    for (i in 0 until v.childCount) v.getChildAt(i)?.let { stack.addLast(it to depth + 1) }
                }
            }
            // 安静的续扫、什么都没改就不打日志。
            if (!quiet || hits != 0) {
                if (!quiet) MqLog.i("flat bg scan done: scanned=$scanned hits=$hits")
                // The class histogram needs more than 20 scanned views and lists up to 18 of the
                // most frequent simple names, such as "TextViewx12".
                if (!quiet && scanned > 20) {
                    val counts = HashMap<String, Int>()
                    for ((v, _) in tree) counts[v.javaClass.name] = (counts[v.javaClass.name] ?: 0) + 1
                    val top = counts.entries.sortedByDescending { it.value }.take(18)
                        .joinToString(", ") { "${it.key.substringAfterLast('.')}x${it.value}" }
                    MqLog.i("view tree: $top")
                }
            }
        } catch (e: Throwable) {
            MqLog.i("flat bg scan failed: $e")
        }
    }

    private fun tintDrawableBackground(view: View, tag: String) {
        try {
            val bg = view.background ?: return
            // Backgrounds other than plain colors are only logged, never changed.
            if (bg !is ColorDrawable) {
                MqLog.i("host bg[$tag]: ${bg.javaClass.name}")
                return
            }
            val c = bg.color
            val resolved = MqSkin.resolve(0, c, null)
            MqLog.i("host bg[$tag]: ${bg.javaClass.simpleName} ${hex(c)} -> ${hex(resolved)}")
            // Unlike the tree scan, this has no brightness threshold: any opaque color whose
            // resolved value differs is replaced, and translucent ones are only logged.
            if (resolved != c && ((c ushr 24) and 0xFF) == 0xFF) {
                view.setBackgroundColor(resolved)
                MqLog.i("host bg[$tag] tinted ${hex(c)} -> ${hex(resolved)}")
            }
        } catch (e: Throwable) {
            MqLog.v("host bg tint failed: $e")
        }
    }

    /**
     * Gives 8 uppercase hex digits including alpha, for example "FFFFFFFF" for opaque white.
     */
    private fun hex(c: Int): String = String.format("%08X", c)

    // statusSel/navSel 为 0 时不管对应的栏；否则清成透明，设置为 2 或深色模式时用浅色图标，其余用深色图标。
    private fun applyOnce(window: Window, statusSel: Int, navSel: Int) {
        try {
            val dark = MqSkin.isDark()
            val ic = WindowCompat.getInsetsController(window, window.decorView)
            if (statusSel != MqConfig.BAR_DEFAULT) {
                window.statusBarColor = Color.TRANSPARENT
                // A true value asks for dark icons: statusSel 1 in light mode gives true, while
                // statusSel 2 or dark mode gives false.
                ic.isAppearanceLightStatusBars = statusSel != MqConfig.BAR_TRANSPARENT_LIGHT && !dark
            }
            if (navSel != MqConfig.BAR_DEFAULT) {
                window.navigationBarColor = Color.TRANSPARENT
                ic.isAppearanceLightNavigationBars = navSel != MqConfig.BAR_TRANSPARENT_LIGHT && !dark
                // On API 29 and above, this stops the system from drawing its own contrast scrim
                // behind the now-transparent navigation bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
            }
        } catch (e: Throwable) {
            MqLog.v("system bar apply once failed: $e")
        }
    }
}
