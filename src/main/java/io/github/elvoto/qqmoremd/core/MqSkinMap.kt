/*
 * Holds the parsed skin mapping that MqSkin.resolve queries: colour-resource id to role, id to the
 * colour values that id is expected to carry, and exact colour value to role. load() reads the
 * JSON asset and caches the result in the companion. parse() builds the maps and skips entries
 * that are malformed or have no role. The two private parsers turn ids and colours from strings or
 * JSON numbers into Ints.
 */
package io.github.elvoto.qqmoremd.core

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * In-memory view of the skin mapping.
 *
 * Schema, flat top-level keys:
 *   {
 *     "qq_version": "...", "qq_version_code": NNNNN,
 *     "id_roles":     { "<id>": {"role":"primary","day_value":"#AARRGGBB","night_value":"#AARRGGBB"} },
 *     "value_roles":  { "<color>": "primary" }
 *   }
 */
class MqSkinMap private constructor(
    val qqVersion: String,
    val qqVersionCode: Int,
    val idRoles: Map<Int, String>,
    val idValues: Map<Int, Set<Int>>,   // id -> day/night/value colour set, for value matching
    val idNames: Map<Int, String>,      // id -> resource name
    val valueRoles: Map<Int, String>    // packed color value -> role
) {
    /**
     * True when neither role lookup can ever match; idValues and idNames only refine id entries,
     * so they are ignored here.
     */
    val isEmpty: Boolean get() = idRoles.isEmpty() && valueRoles.isEmpty()

    /**
     * Only ids with a usable role are present, since parse() drops empty and "unknown" roles.
     */
    fun hasId(id: Int): Boolean = idRoles.containsKey(id)

    /**
     * Whether [color] matches what the mapping says this id serves. True when the entry carries no
     * value data or when [color] is within its day/night/value set; false otherwise.
     */
    fun valueMatches(id: Int, color: Int): Boolean {
        // Ids with no collected values have no idValues entry, so they match any colour.
        val vals = idValues[id] ?: return true
        return vals.isEmpty() || color in vals
    }

    /** Role mapped for an exact colour value. null if unmapped. */
    fun roleOfValue(color: Int): String? = valueRoles[color]

    companion object {
        const val FILE_NAME = "qq_skin_map.json"

        @Volatile private var cached: MqSkinMap? = null

        @Throws(IOException::class)
        fun load(force: Boolean = false): MqSkinMap? {
            // Without force, a cached map returns at once. A failed load leaves the cache
            // unchanged, so the next call reads the asset again.
            cached?.takeIf { !force }?.let { return it }
            // Blank content is treated like a missing file.
            val text = MqAssets.readText(FILE_NAME)?.takeIf { it.isNotBlank() }
            if (text == null) {
                MqLog.w("skin map not found in module assets")
                return null
            }
            // Parse errors, including number-format errors from bad hex, are logged and turned
            // into null.
            return runCatching { parse(text) }.onFailure { MqLog.e("skin map parse failed", it) }
                .getOrNull()?.also {
                    cached = it
                    MqLog.i("skin map loaded: qq=${it.qqVersion} ids=${it.idRoles.size} values=${it.valueRoles.size}")
                }
        }

        @Throws(JSONException::class)
        fun parse(text: String): MqSkinMap {
            val root = JSONObject(text)

            val idRoles = HashMap<Int, String>()
            val idValues = HashMap<Int, Set<Int>>()
            val idNames = HashMap<Int, String>()
            val idObj = root.optJSONObject("id_roles")
            // Entry keys are ids in decimal or 0x hex, and unparsable keys are skipped.
            idObj?.keys()?.forEach { key ->
                val id = parseId(key) ?: return@forEach
                val value = idObj.opt(key) ?: return@forEach
                val obj = value as? JSONObject
                // A value may be an object with a role field or a bare role string; for a
                // non-object value, its text is the role.
                val role = (obj?.optString("role") ?: value.toString()).takeIf { it.isNotEmpty() && it != "unknown" } ?: return@forEach
                idRoles[id] = role
                val vals = HashSet<Int>()
                if (obj != null) {
                    parseColor(obj.opt("value"))?.let { vals.add(it) }
                    parseColor(obj.opt("day_value"))?.let { vals.add(it) }
                    parseColor(obj.opt("night_value"))?.let { vals.add(it) }
                    // All these fields feed one set, so an id matches any of its day, night or
                    // listed values; day #FFFFFFFF and night #FF1C1B1F give a two-element set.
                    parseColor(obj.opt("night"))?.let { vals.add(it) }
                    obj.optJSONArray("values")?.let { vals.addAll(it.extractColors()) }
                    // Names are recorded only for object entries that also have a usable role.
                    obj.optString("name").takeIf { it.isNotEmpty() }?.let { idNames[id] = it }
                }
                // Only non-empty sets are stored, which keeps valueMatches permissive for entries
                // without colour data.
                if (vals.isNotEmpty()) idValues[id] = vals
            }

            val valueRoles = HashMap<Int, String>()
            val valObj = root.optJSONObject("value_roles")
            valObj?.keys()?.forEach { key ->
                val v = parseColor(key) ?: parseColor(valObj.opt(key)) ?: return@forEach
                val role = when (val raw = valObj.opt(key)) {
                    is JSONObject -> raw.optString("role")
                    is String -> raw
                    else -> ""
                }.takeIf { it.isNotEmpty() && it != "unknown" } ?: return@forEach
                // A later key with the same colour replaces the earlier role.
                valueRoles[v] = role
            }

            return MqSkinMap(
                qqVersion = root.optString("qq_version", ""),
                qqVersionCode = root.optInt("qq_version_code", 0),
                idRoles = idRoles,
                idValues = idValues,
                idNames = idNames,
                valueRoles = valueRoles
            )
        }

        private fun parseId(text: String): Int? {
            val t = text.trim()
            if (t.isEmpty()) return null
            return runCatching {
                // Example: "0x7F060012" is read as hex and "2131099666" as decimal, which is the
                // same id. Values beyond the Int range keep their low 32 bits, and bad text yields
                // null.
                if (t.startsWith("0x", true)) t.substring(2).toLong(16).toInt() else t.toLong().toInt()
            }.getOrNull()
        }

        private fun parseColor(value: Any?): Int? {
            if (value == null || value == JSONObject.NULL) return null
            // JSON numbers are taken as they are; Long and other numbers are cut to their low 32
            // bits.
            if (value is Number) return value.toInt()
            val t = value.toString().trim()
            if (t.isEmpty()) return null
            return when {
                t.startsWith("#") -> {
                    val h = t.substring(1)
                    when (h.length) {
                        // Unlike MqSkin.parseColor, there is no 0x form and no runCatching here,
                        // so a malformed hex digit throws out of parse(). A "#" value of any other
                        // length yields null.
                        6 -> h.toLong(16).or(0xFF000000L).toInt()
                        8 -> h.toLong(16).toInt()
                        else -> null
                    }
                }
                // Decimal strings are accepted; anything else, such as a role name, yields null.
                t.toLongOrNull() != null -> t.toLong().toInt()
                else -> null
            }
        }

        /**
         * Array entries that are not colours are dropped rather than failing the whole array.
         */
        private fun JSONArray.extractColors(): List<Int> =
            (0 until length()).mapNotNull { parseColor(opt(it)) }
    }
}
