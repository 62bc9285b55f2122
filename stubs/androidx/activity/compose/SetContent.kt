/* Stand-in for androidx.activity.compose.setContent: shows [content] in a ComposeView. */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    setContentView(ComposeView(this).apply { setContent(content) })
}
