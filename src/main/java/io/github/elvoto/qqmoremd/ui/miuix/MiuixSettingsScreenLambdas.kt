/*
 * Holds the composable lambdas used by the Miuix settings screen. One builds a small top app bar
 * whose actions slot gets a button that calls UiThemeState.toggle(). Another lays out the about
 * card as label and value lines, followed by two footnotes. The fields are plain values, so every
 * composition reuses the same lambda instances.
 */
package io.github.elvoto.qqmoremd.ui.miuix

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elvoto.qqmoremd.R
import io.github.elvoto.qqmoremd.ui.UiThemeState
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

object MiuixSettingsScreenLambdas {
  // Top bar action that switches between the available UI styles.
  internal val switchUiAction: @Composable RowScope.() -> Unit = {
    TextButton(text = stringResource(R.string.action_switch_ui), onClick = { UiThemeState.toggle() })
  }

  /**
   * The top bar reads the switch-UI button lambda from this object and passes it as its actions
   * slot.
   */
  internal val topBar: @Composable () -> Unit = {
    SmallTopAppBar(title = stringResource(R.string.settings_title), actions = switchUiAction)
  }

  // Content of the "about" card.
  internal val aboutCard: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
      // Each AboutLine call passes a label string resource first, then its value.
      AboutLine(stringResource(R.string.about_module_label), stringResource(R.string.app_name))
      // The version text fills the about_version resource with the literal "0.1.0".
      AboutLine(stringResource(R.string.about_version_label), stringResource(R.string.about_version, "0.1.0"))
      AboutLine(stringResource(R.string.about_target_qq_label), stringResource(R.string.about_target_qq))
      Text(
        text = stringResource(R.string.about_description),
        modifier = Modifier.padding(top = 8.dp),
        style = MiuixTheme.textStyles.footnote2
      )
      // The restart hint uses the primary color so it stands apart from the description footnote
      // above it.
      Text(
        text = stringResource(R.string.about_restart_hint),
        modifier = Modifier.padding(top = 4.dp),
        color = MiuixTheme.colorScheme.primary,
        style = MiuixTheme.textStyles.footnote2
      )
    }
  }
}
