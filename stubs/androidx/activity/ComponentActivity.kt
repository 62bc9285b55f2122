/*
 * Stand-in for androidx.activity (an AAR no registry here serves): a plain Activity whose
 * setContent hosts Compose content in the stand-in ComposeView.
 */
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
