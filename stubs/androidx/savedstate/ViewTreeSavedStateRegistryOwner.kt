/* Stand-in: see androidx/lifecycle/ViewTreeOwners.kt. */
@file:JvmName("ViewTreeSavedStateRegistryOwner")

package androidx.savedstate

import android.view.View

@JvmName("set")
fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateRegistryOwner?) =
    setTag(SavedStateRegistryOwner::class.java.hashCode(), owner)
