/* Stand-in for the host's QUI tint helper: tints a Paint with the host's brand colour. */
package com.tencent.mobileqq.vas.theme.api

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

object QUITintHelper {
    @JvmStatic fun tint(paint: Paint, svg: String?, token: String?): Boolean {
        paint.colorFilter = PorterDuffColorFilter(0xFF0099FF.toInt(), PorterDuff.Mode.SRC_IN)
        return true
    }
}
