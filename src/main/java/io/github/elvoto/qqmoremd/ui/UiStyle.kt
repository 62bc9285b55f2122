/*
 * Maps each style to the string it is stored under; fromStorage turns null or any unknown string
 * into MATERIAL.
 */
package io.github.elvoto.qqmoremd.ui

/** Visual style: Material 3 / Miuix. */
enum class UiStyle(val storageValue: String) {
    MATERIAL("material"),
    MIUIX("miuix");

    companion object {
        const val STORAGE_MATERIAL = "material"
        const val STORAGE_MIUIX = "miuix"

        fun fromStorage(value: String?): UiStyle =
            entries.firstOrNull { it.storageValue == value } ?: MATERIAL
    }
}
