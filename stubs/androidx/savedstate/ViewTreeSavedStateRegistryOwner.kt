/* Stand-in: see androidx/lifecycle/ViewTreeOwners.kt. */
@file:JvmName("ViewTreeSavedStateRegistryOwner")

package androidx.savedstate

import android.view.View

private const val SAVED_STATE_REGISTRY_OWNER_TAG = 0x7e000003

/**
 * Unlike androidx, this stub has no matching find function for this owner.
 */
@JvmName("set")
fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateRegistryOwner?) =
    setTag(SAVED_STATE_REGISTRY_OWNER_TAG, owner)
