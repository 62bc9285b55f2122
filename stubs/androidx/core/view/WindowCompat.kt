/* Stand-in for androidx.core's WindowCompat: light system-bar icons through the platform controller. */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

object WindowCompat {
    /**
     * The view argument is ignored. Before API 30 this stub reads false and sets nothing, where
     * androidx falls back to visibility flags.
     */
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}

class WindowInsetsControllerCompat(private val window: Window) {
    var isAppearanceLightStatusBars: Boolean
        get() = light(APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setLight(APPEARANCE_LIGHT_STATUS_BARS, value)
    var isAppearanceLightNavigationBars: Boolean
        get() = light(APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setLight(APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun light(mask: Int) = (window.insetsController?.systemBarsAppearance ?: 0) and mask != 0

    private fun setLight(mask: Int, on: Boolean) {
        window.insetsController?.setSystemBarsAppearance(if (on) mask else 0, mask)
    }
}
