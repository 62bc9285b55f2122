/*
 * Stand-in for the Android-only view-tree owner setters of androidx.lifecycle and
 * androidx.savedstate: each owner is kept as a view tag and found again up the parent chain. The tag
 * keys sit in a package id of their own, as View.setTag wants an application resource id.
 */
@file:JvmName("ViewTreeLifecycleOwner")

package androidx.lifecycle

import android.view.View

@JvmName("set")
fun View.setViewTreeLifecycleOwner(owner: LifecycleOwner?) = setTag(LIFECYCLE_OWNER_TAG, owner)

@JvmName("get")
fun View.findViewTreeLifecycleOwner(): LifecycleOwner? = findOwner(LifecycleOwner::class.java, LIFECYCLE_OWNER_TAG)

internal const val LIFECYCLE_OWNER_TAG = 0x7e000001
internal const val VIEW_MODEL_STORE_OWNER_TAG = 0x7e000002

internal fun <T> View.findOwner(type: Class<T>, key: Int): T? {
    var view: View? = this
    while (view != null) {
        type.cast(view.getTag(key))?.let { return it }
        view = view.parent as? View
    }
    return null
}
