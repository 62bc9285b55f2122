/* Stand-in: see ViewTreeOwners.kt. */
@file:JvmName("ViewTreeViewModelStoreOwner")

package androidx.lifecycle

import android.view.View

@JvmName("set")
fun View.setViewTreeViewModelStoreOwner(owner: ViewModelStoreOwner?) = setTag(VIEW_MODEL_STORE_OWNER_TAG, owner)

@JvmName("get")
fun View.findViewTreeViewModelStoreOwner(): ViewModelStoreOwner? = findOwner(ViewModelStoreOwner::class.java, VIEW_MODEL_STORE_OWNER_TAG)
