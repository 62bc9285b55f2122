/*
 * Hosts the settings UI in its own activity: on each creation it passes itself as the Context to
 * the theme and settings state holders, then composes the settings root.
 */
package io.github.elvoto.qqmoremd.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The settings screen as its own [ComponentActivity].
 */
class ConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        // Attach the theme state and the settings state before composing the UI.
        UiThemeState.attach(context)
        MqSettingsState.attach(context)
        setContent { QqMoreMdSettingsRoot() }
    }
}
