/*
 * Produces recolored ColorStateLists by running a color mapper over the list's private color
 * array, read through reflection. map builds a new list with the original state sets and leaves
 * its input untouched, while mapInPlace writes into the input's own array. Both treat a throwing
 * mapper as returning the color unchanged. On any reflection failure they return the original list
 * or false.
 */
package io.github.elvoto.qqmoremd.core

import android.content.res.ColorStateList
import java.lang.reflect.Field

/**
 * Maps every state color in a ColorStateList while keeping its state sets,
 * falling back to a single color when the state sets can't be read.
 */
object MqColorStateList {
    /**
     * Looked up once when the object initializes; a missing field leaves null, which makes both
     * methods return early.
     */
    private val colorsField = findField("mColors")
    private val stateSetsField = findField("mStateSpecs")
    private val onColorsChanged = runCatching {
        ColorStateList::class.java.getDeclaredMethod("onColorsChanged").apply { isAccessible = true }
    }.getOrNull()

    private fun findField(name: String): Field? {
        return try {
            ColorStateList::class.java.getDeclaredField(name).apply { isAccessible = true }
        } catch (_: Throwable) {
            null
        }
    }

    fun map(original: ColorStateList, mapper: (Int) -> Int): ColorStateList {
        return try {
            val colors = colorsField?.get(original) as? IntArray
            if (colors == null) return original
            if (colors.isEmpty()) return original

            val mapped = IntArray(colors.size)
            var changed = false
            for (i in colors.indices) {
                val value = colors[i]
                val next = try {
                    mapper(value)
                } catch (_: Throwable) {
                    value
                }
                mapped[i] = next
                if (next != value) changed = true
            }

            // When no color changed, the same instance is returned, so callers can compare by
            // identity.
            if (!changed) return original

            val stateSets = stateSetsField?.get(original) as? Array<IntArray>
            // Without readable state sets of matching length, the result collapses to the first
            // mapped color for every state.
            if (stateSets == null || stateSets.size != mapped.size) {
                ColorStateList.valueOf(mapped[0])
            } else {
                ColorStateList(stateSets, mapped)
            }
        } catch (_: Throwable) {
            original
        }
    }

    /**
     * Maps the ColorStateList's own color array in place and returns whether
     * any color changed.
     */
    fun mapInPlace(original: ColorStateList, mapper: (Int) -> Int): Boolean {
        return try {
            val colors = colorsField?.get(original) as? IntArray ?: return false
            if (colors.isEmpty()) return false
            var changed = false
            for (i in colors.indices) {
                val value = colors[i]
                val next = try {
                    mapper(value)
                } catch (_: Throwable) {
                    value
                }
                if (next != value) {
                    // Writes into the array the list itself holds, so every holder of this
                    // instance sees the new colors once the list recomputes its default below.
                    colors[i] = next
                    changed = true
                }
            }
            if (changed) onColorsChanged?.invoke(original)
            if (changed) MqCensus.record("csl.inplace", colors.firstOrNull() ?: 0)
            changed
        } catch (_: Throwable) {
            false
        }
    }
}
