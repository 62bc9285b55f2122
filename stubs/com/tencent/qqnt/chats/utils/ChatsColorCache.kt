/* Stand-in for the host's chats-list colour cache: resource id to the host's colour, cleared by p(). */
package com.tencent.qqnt.chats.utils

import android.content.Context

object ChatsColorCache {
    private val cache = HashMap<Int, Int>()

    @JvmStatic fun m(context: Context, id: Int): Int = cache.getOrPut(id) { context.getColor(id) }

    @JvmStatic fun p() = cache.clear()
}
