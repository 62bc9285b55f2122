/*
 * Holds the chosen UiStyle in a StateFlow and persists it to its own preferences file. attach must
 * run first: it loads the stored style, and a null or unknown stored value gives MATERIAL.
 */
package io.github.elvoto.qqmoremd.ui

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-level style toggle, persisted to SharedPreferences. */
object UiThemeState {
    private const val PREFS_NAME = "qqmoremd_ui"
    const val KEY_UI_THEME = "mq_ui_theme"

    private val _style = MutableStateFlow(UiStyle.MATERIAL)
    val style: StateFlow<UiStyle> = _style.asStateFlow()

    private var prefs: SharedPreferences? = null

    @Synchronized
    fun attach(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        _style.value = UiStyle.fromStorage(runCatching { p.getString(KEY_UI_THEME, null) }.getOrNull())
    }

    fun set(style: UiStyle) {
        // The flow updates before persisting, so before attach the change shows in the UI but is
        // not saved.
        _style.value = style
        runCatching { prefs?.edit()?.putString(KEY_UI_THEME, style.storageValue)?.apply() }
    }

    fun toggle() {
        set(if (_style.value == UiStyle.MATERIAL) UiStyle.MIUIX else UiStyle.MATERIAL)
    }
}
