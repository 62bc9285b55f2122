/*
 * Holds settings-screen UI pieces as top-level composable lambda values, so each one is built once
 * and then handed to slot parameters. The top bar pairs the title text with a text button that
 * calls UiThemeState.toggle(). The about section, seed-color label and seed-color error text are
 * exposed for the screen to place itself. The file-wide opt-in covers the experimental TopAppBar.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package io.github.elvoto.qqmoremd.ui.md3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.elvoto.qqmoremd.R
import io.github.elvoto.qqmoremd.ui.UiThemeState

// Stateless composable lambdas shared by the settings screen.
internal val settingsTitleText: @Composable () -> Unit = { Text(stringResource(R.string.settings_title)) }
/**
 * Used as the content of the top-bar TextButton.
 */
private val switchUiText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_switch_ui)) }
/**
 * Clicking calls UiThemeState.toggle() on every press.
 */
private val topBarActions: @Composable RowScope.() -> Unit =
    { TextButton(onClick = { UiThemeState.toggle() }, content = switchUiText) }
val settingsTopBar: @Composable () -> Unit = {
    TopAppBar(title = settingsTitleText, actions = topBarActions)
}
/**
 * Needs a ColumnScope receiver, so it must run inside a Column. Three AboutRows are each followed
 * by a divider, and the version row formats the fixed "0.1.0" into about_version. The restart hint
 * is padded only at the bottom and sides, so it sits right under the description's 12dp bottom
 * padding.
 */
val aboutSection: @Composable ColumnScope.() -> Unit = {
    AboutRow(stringResource(R.string.about_module_label), stringResource(R.string.app_name))
    SettingsDivider()
    AboutRow(stringResource(R.string.about_version_label), stringResource(R.string.about_version, "0.1.0"))
    SettingsDivider()
    AboutRow(stringResource(R.string.about_target_qq_label), stringResource(R.string.about_target_qq))
    SettingsDivider()
    Text(
        text = stringResource(R.string.about_description),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        text = stringResource(R.string.about_restart_hint),
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
val seedColorLabelText: @Composable () -> Unit = { Text(stringResource(R.string.seed_color_label)) }
/**
 * Uses the theme's error color so it stands apart from the normal label text.
 */
val seedColorErrorText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.seed_color_error),
        color = MaterialTheme.colorScheme.error,
    )
}
