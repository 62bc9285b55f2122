/*
 * Stand-in for the Android-only view-tree owner setters of androidx.lifecycle and
 * androidx.savedstate: each owner is kept as a view tag and found again up the parent chain.
 */
@file:JvmName("ViewTreeLifecycleOwner")

package androidx.lifecycle

import android.view.View

@JvmName("set")
fun View.setViewTreeLifecycleOwner(owner: LifecycleOwner?) = setTag(LifecycleOwner::class.java.hashCode(), owner)

@JvmName("get")
fun View.findViewTreeLifecycleOwner(): LifecycleOwner? = findOwner(LifecycleOwner::class.java)

internal fun <T> View.findOwner(type: Class<T>): T? {
    var view: View? = this
    while (view != null) {
        type.cast(view.getTag(type.hashCode()))?.let { return it }
        view = view.parent as? View
    }
    return null
}
