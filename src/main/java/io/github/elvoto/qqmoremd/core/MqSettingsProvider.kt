/*
 * Serves the host's settings preferences to other processes through a content provider. query
 * returns one row per preference with columns k, v (via MqConfig.toInt) and s (the string value or
 * empty). call("set") writes a single value and republishes the settings. insert, update and
 * delete do nothing, so call is the only write path.
 */
package io.github.elvoto.qqmoremd.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

/**
 * Exposes the host's settings preferences as rows of key, int value and string value.
 */
class MqSettingsProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Without a context there is nothing to read, so null is returned.
        val c = context ?: return null
        val all = runCatching { MqConfig.prefs(c).all }
            .onFailure { t -> MqLog.e("settings query failed: $uri", t) }
            .getOrDefault(emptyMap<String, Any?>())
        val cursor = MatrixCursor(arrayOf("k", "v", "s"))
        val key = uri.lastPathSegment
        runCatching {
            // An empty last path segment or KEY_ALL selects every row, and any other segment
            // selects only that key.
            if (!key.isNullOrEmpty() && key != MqConfig.KEY_ALL) {
                // An unknown key returns the empty cursor; because runCatching is inline, this
                // return leaves query directly.
                val value = all[key] ?: return cursor
                cursor.addRow(rowOf(key, value))
            } else {
                for ((k, v) in all) cursor.addRow(rowOf(k, v))
            }
        }.onFailure { t ->
            MqLog.e("settings rows failed: $uri", t)
        }
        return cursor
    }

    /**
     * Non-string values get "" in the s column, while string values still pass through toInt for
     * the v column.
     */
    private fun rowOf(key: String, value: Any?): Array<Any?> =
        arrayOf<Any?>(key, MqConfig.toInt(value), (value as? String) ?: "")

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.qqmoremd.settings"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only method "set" with a non-empty key in arg is handled, and extras key "v" carries the
        // value.
        if (method != "set" || arg.isNullOrEmpty()) return null
        val c = context ?: return null
        return runCatching {
            @Suppress("DEPRECATION") val value = extras?.get("v")
            val editor = MqConfig.prefs(c).edit()
            // An unsupported value type returns null before apply, so nothing is written.
            when (value) {
                is String -> editor.putString(arg, value)
                is Int -> editor.putInt(arg, value)
                is Long -> editor.putLong(arg, value)
                is Boolean -> editor.putBoolean(arg, value)
                else -> return null
            }
            editor.apply()
            // Publishing runs after apply so remote readers pick up the new value.
            MqRemoteSettings.publishCurrent(c)
            MqLog.i("settings updated via provider: $arg")
            // An empty Bundle signals success, and any failure returns null.
            Bundle()
        }.onFailure { t -> MqLog.e("settings write failed: $arg", t) }.getOrNull()
    }
}
