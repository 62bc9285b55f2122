/*
 * Stand-in for the host app's (QQ's) skin engine: only the members the hooks look up by name. Its
 * colours are the host's own, read from the stand-in host resources.
 */
package com.tencent.theme

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable

class SkinEngine(private val resources: Resources) {
    var uiChanges = 0
        private set

    fun getColor(id: Int): Int = resources.getColor(id, null)

    fun loadColorStateList(id: Int): ColorStateList = resources.getColorStateList(id, null)

    fun loadDrawable(id: Int): Drawable? = resources.getDrawable(id, null)

    fun notifyUIChanged(context: Context) {
        uiChanges++
    }

    companion object {
        @JvmStatic var engine: SkinEngine? = null

        @JvmStatic fun getInstances(): SkinEngine? = engine
    }
}
