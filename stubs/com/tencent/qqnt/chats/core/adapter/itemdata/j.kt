/* Stand-in for the host's chats-list row data. */
package com.tencent.qqnt.chats.core.adapter.itemdata

class j
