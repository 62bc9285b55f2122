/* Stand-in: see ViewTreeOwners.kt. */
@file:JvmName("ViewTreeViewModelStoreOwner")

package androidx.lifecycle

import android.view.View

@JvmName("set")
fun View.setViewTreeViewModelStoreOwner(owner: ViewModelStoreOwner?) = setTag(ViewModelStoreOwner::class.java.hashCode(), owner)

@JvmName("get")
fun View.findViewTreeViewModelStoreOwner(): ViewModelStoreOwner? = findOwner(ViewModelStoreOwner::class.java)
