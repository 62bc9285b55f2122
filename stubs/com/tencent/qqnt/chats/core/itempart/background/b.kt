/* Stand-in for the host's chats-list row background binder: white rows, grey when pressed. */
package com.tencent.qqnt.chats.core.itempart.background

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import com.tencent.qqnt.chats.core.adapter.itemdata.j

class b {
    fun a(item: j, row: View) {
        row.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(0xFFE5E5E5.toInt()))
            addState(intArrayOf(), ColorDrawable(Color.WHITE))
        }
    }
}
