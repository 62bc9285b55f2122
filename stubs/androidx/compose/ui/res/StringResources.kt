/* Stand-in for Compose's Android-only stringResource: reads the string from LocalContext. */
@file:JvmName("StringResources_standinKt")

package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String {
    val resources = LocalContext.current.resources
    return if (formatArgs.isEmpty()) resources.getString(id) else resources.getString(id, *formatArgs)
}
