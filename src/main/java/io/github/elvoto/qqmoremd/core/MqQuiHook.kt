/*
 * Recolors the host app's QUI theme token maps by hooking four QUIUtil methods through MqHook.
 * install loads the token-to-role asset first and then hooks getCurrentTokenMap, overrideTokenMap,
 * getDefaultThemeTokenMap and filterQUIPrefix. Each hook lets the original run and then hands a
 * map to patchMap. patchMap resolves each key to a role, asks MqSkin.previewColor for that role's
 * color, and rewrites hex strings or ints while keeping their alpha. Two getprop flags, reread at
 * most every FLAG_CHECK_INTERVAL_MS milliseconds, can switch recoloring off or force one sentinel color; the
 * remaining members only throttle or shape log output.
 */
package io.github.elvoto.qqmoremd.core

import org.json.JSONObject

/**
 * Hooks the QUIUtil token system.
 *
 * The token maps returned by QUIUtil (getCurrentTokenMap,
 * getDefaultThemeTokenMap, filterQUIPrefix, and the map handed to
 * overrideTokenMap) are patched in place: each token is resolved to an MDUI
 * role through a token->role JSON table (or a prefix-based fallback), and its
 * color value is replaced with the skin's color for that role. Tokens without
 * a role keep their original value.
 */
object MqQuiHook {

    /**
     * Loaded through the class loader passed to install, so install fails here if the host has no
     * such class.
     */
    private const val QUI_UTIL = "com.tencent.mobileqq.vas.theme.api.QUIUtil"

    /** Token -> role lookup shipped in the module assets. */
    private const val TOKEN_ROLES_ASSET = "qq_token_roles.json"

    /**
     * Set before any hooking is tried, so a failed install is never retried by later install
     * calls.
     */
    @Volatile private var installed = false

    /** token -> role, loaded from the asset once at install. */
    @Volatile private var roleTable: Map<String, String> = emptyMap()

    /** Set while getCurrentTokenMap runs, so the overrideTokenMap hook does
     *  not patch the same data again. */
    private val patching = ThreadLocal.withInitial { false }

    /** Minimum interval between system property reads, in milliseconds. */
    private const val FLAG_CHECK_INTERVAL_MS = 2000L
    /**
     * Starts at 0, so the first refreshFlags call always reads both properties.
     */
    private var flagCheckedAt = 0L
    /** no_qui: QUI recolor off. */
    @Volatile private var disabledByFlag = false
    /** qui_sentinel: every mapped token gets one obvious color. */
    @Volatile private var sentinelOn = false
    /**
     * Replaces the skin color for every token that has a role while qui_sentinel is on; recolor
     * still keeps each value's own alpha byte.
     */
    private const val SENTINEL = 0xFFFF00FF.toInt()

    /** Number of patchMap calls that reached the recolor pass. */
    @Volatile private var patchCalls = 0

    /**
     * Upper-case hex digits indexed by a 4-bit value, used by format8 and format6.
     */
    private val HEX = "0123456789ABCDEF"

    // logging throttle
    private var logCount = 0
    /**
     * Both start at -1, so the first patchMap call always counts as a changed outcome.
     */
    private var lastPatched = -1
    private var lastTotal = -1
    /**
     * Holds "written/total" signatures already logged, so outcomes that alternate are printed once
     * each.
     */
    private val loggedSigs = HashSet<String>()

    // caches
    private val roleColors = HashMap<String, Int>(32)
    /**
     * Caches keyed by the packed color int, so each distinct color is formatted to text once.
     */
    private val colorText8 = HashMap<Int, String>(64)
    private val colorText6 = HashMap<Int, String>(64)

    // -------------------------

    /** Hook the QUI token map and load the token-role table. */
    @Synchronized
    fun install(classLoader: ClassLoader) {
        // @Synchronized together with this check means concurrent callers run the body at most
        // once.
        if (installed) return
        installed = true
        try {
            val cls = classLoader.loadClass(QUI_UTIL)
            // Loaded before any hook is installed; patchMap returns early while the table is
            // empty.
            loadRoleTable()
            // The Booleans returned by MqHook.hookMethod are only reported in the log line below.
            val tokenMap = hookTokenMap(cls)
            val overrideMap = hookOverrideTokenMap(cls)
            val defaultThemeMap = hookDefaultThemeTokenMap(cls)
            val filterQui = hookFilterQUIPrefix(cls)
            MqLog.i(
                "qui hook installed: entries=${roleTable.size} " +
                    "tokenMap=$tokenMap override=$overrideMap " +
                    "default=$defaultThemeMap filter=$filterQui"
            )
            // log the distinct MDUI role colors the patcher feeds back
            logPalette()
            // flag diagnostic: parsed value and raw getprop output
            MqLog.i("qui flag no_qui=${readPropFlag("no_qui")} raw=${rawProp("no_qui")}")
        } catch (t: Throwable) {
            // Any Throwable, such as a missing QUIUtil class, is logged here, and installed stays
            // true.
            MqLog.e("qui hook install failed", t)
        }
    }

    /** getCurrentTokenMap(): patch the returned map in place. */
    private fun hookTokenMap(cls: Class<*>): Boolean =
        MqHook.hookMethod("mq.qui.getCurrentTokenMap", cls, "getCurrentTokenMap", emptyArray()) { c ->
            patching.set(true)
            // The flag is raised before the original runs, so an overrideTokenMap call made on
            // this thread during it is not patched separately; finally clears the flag even when
            // the original throws.
            try {
                val result = c.proceed()
                // Patched after the original returns; results that are not a Map pass through
                // untouched.
                if (result is Map<*, *>) patchMap(result)
                result
            } finally {
                patching.set(false)
            }
        }

    /**
     * overrideTokenMap(Map, Map): run the original first, then patch the
     * first argument, unless this call comes from inside getCurrentTokenMap.
     */
    private fun hookOverrideTokenMap(cls: Class<*>): Boolean =
        MqHook.hookMethod("mq.qui.overrideTokenMap", cls, "overrideTokenMap",
            arrayOf(Map::class.java, Map::class.java)) { c ->
            c.proceed()
            // The original runs first, so the patch lands on top of whatever it merged into
            // argument 0.
            if (patching.get() != true) {
                (c.arg(0) as? Map<*, *>)?.let { patchMap(it) }
            }
            // The hook returns null whatever the original produced.
            null
        }

    /** getDefaultThemeTokenMap(): patch the returned map in place. */
    private fun hookDefaultThemeTokenMap(cls: Class<*>): Boolean =
        MqHook.hookMethod("mq.qui.getDefaultThemeTokenMap", cls, "getDefaultThemeTokenMap",
            emptyArray()) { c ->
            val r = c.proceed()
            // Same flow as getCurrentTokenMap, but without the patching flag.
            if (r is Map<*, *>) patchMap(r)
            r
        }

    /** filterQUIPrefix(Map): patch the returned map in place. */
    private fun hookFilterQUIPrefix(cls: Class<*>): Boolean =
        MqHook.hookMethod("mq.qui.filterQUIPrefix", cls, "filterQUIPrefix",
            arrayOf(Map::class.java)) { c ->
            val r = c.proceed()
            // The map returned by the original is patched, not the map passed in.
            if (r is Map<*, *>) patchMap(r)
            r
        }

    /** Load token -> role from the asset table. */
    private fun loadRoleTable() {
        val json = try {
            // A read failure is logged and becomes null, which is handled like a missing asset.
            MqAssets.readText(TOKEN_ROLES_ASSET)
        } catch (t: Throwable) {
            MqLog.e("qui token roles read failed", t); null
        }
        // Returns without touching roleTable, so it stays empty and patchMap does nothing.
        if (json.isNullOrBlank()) {
            MqLog.w("qui token roles asset missing: $TOKEN_ROLES_ASSET")
            return
        }
        val table = try {
            val obj = JSONObject(json)
            // Sized at twice the key count to limit rehashing while filling.
            val map = HashMap<String, String>(obj.length() * 2)
            val it = obj.keys()
            while (it.hasNext()) {
                val token = it.next()
                val role = obj.optString(token, "")
                // Keys go through the same normalize as patchMap lookups, so
                // "qui_common_text_primary.xml" is stored as "text_primary". Entries whose role is
                // empty are dropped. When two keys normalize alike, the later one in iteration
                // order wins.
                if (role.isNotEmpty()) map[normalize(token)] = role
            }
            map
        } catch (t: Throwable) {
            // Malformed JSON leaves an empty table, which disables recoloring.
            MqLog.e("qui token roles parse failed", t); emptyMap()
        }
        roleTable = table
        MqLog.i("qui token roles loaded: ${table.size} entries")
    }

    /** Strips the QUI prefixes and the .xml suffix from a token name. */
    private fun normalize(name: String): String {
        // Branch order matters. "qui_common_bg_top.xml" becomes "bg_top", and
        // "qui_button_bg_primary" becomes "button_bg_primary". replace removes every occurrence,
        // not only a leading one.
        return (when {
            "qui_common_" in name -> name.replace("qui_common_", "")
            "qui_button_" in name -> name.replace("qui_", "")
            else -> name
        }).replace(".xml", "")
    }

    // ---- recolor ----

    /**
     * Recolor one token map to the skin's role colors. Recolored values are
     * collected during iteration and written back afterwards.
     */
    private fun patchMap(map: Map<*, *>) {
        try {
            // These checks run before patchCalls is counted, so a disabled skin or the no_qui flag
            // leaves the first-hit diagnostics for later.
            if (!MqSkin.enabled() || quiDisabled()) return
            val table = roleTable
            // Taken from the volatile field once, so one scan uses a single table even if it is
            // replaced meanwhile.
            if (table.isEmpty()) return

            patchCalls++
            if (patchCalls == 1) {
                // first token-map hit: where it came from, what is in it
                MqLog.i("qui token map first hit: keys=${map.size} sample=${sampleKeys(map)}")
                // Logged only for the first map that reaches this point.
                MqLog.i("qui token map stack: ${stackTrace()}")
            }

            // Counts every entry, including non-String keys and tokens without a role.
            var total = 0
            // recolors applied this scan; written back after iteration
            val updates = LinkedHashMap<String, Any>()
            // role -> color, per scan
            val scanRoles = HashMap<String, Int>(32)
            for ((k, v) in map) {
                total++
                val name = k as? String ?: continue
                // A key and its normalized form may differ; the original key is used for
                // write-back.
                val token = normalize(name)

                // role table first, then the prefix fallback; tokens with
                // no role keep their original value
                val role = table[token] ?: fallbackRole(token) ?: continue
                // scanRoles calls previewColor once per role per scan; for example, 40 tokens
                // mapped to "surface" cost one call. Sentinel mode bypasses the cache.
                val color = if (sentinelMode()) SENTINEL
                            else scanRoles.getOrPut(role) {
                                MqSkin.previewColor(role)
                            }
                // A color of 0 is treated as "no color for this role", the same as logPalette's
                // "none", and the token keeps its value.
                if (color == 0) continue

                // Int values keep their alpha byte. With v = 0x80112233 and color 0xFFAABBCC, the
                // result is 0x80AABBCC. Any other value type is skipped.
                val newVal: Any = when (v) {
                    is String -> recolor(v, color) ?: continue
                    is Int -> (v and 0xFF000000.toInt()) or (color and 0x00FFFFFF)
                    else -> continue
                }
                // Values already equal to the result are not queued, so written counts real
                // changes only.
                if (newVal != v) {
                    updates[name] = newVal
                }
            }
            // Changes are applied after the loop, because putting into a map while iterating it
            // can throw ConcurrentModificationException for some map types.
            val written = writeBack(map, updates)

            // log only when the outcome changes, and each outcome once
            if (written != lastPatched || total != lastTotal) {
                lastPatched = written; lastTotal = total
                logCount++
                val sig = "$written/$total"
                if (loggedSigs.add(sig)) {
                    MqLog.i("qui token map patched: $written/$total keys")
                }
            }
            // Depends on logCount, which only grows when the written/total pair changes.
            if (logCount == 1) {
                MqLog.i("qui token map sample: ${sample(table)}")
            }
            // Dumped once, after write-back, so the values shown are the patched ones.
            if (patchCalls == 1) {
                MqLog.i("qui token map values: " + dumpImportant(map))
            }
        } catch (t: Throwable) {
            MqLog.e("qui token map patch failed", t)
        }
    }


    /** Values of a few key tokens in the map, as "name=value" pairs. */
    private fun dumpImportant(map: Map<*, *>): String {
        // Names are given in normalized form and are compared after normalize.
        val interesting = arrayOf(
            "brand_standard", "text_primary", "text_secondary", "icon_primary",
            "bg_nav_primary", "bg_bottom_standard", "bubble_host_top", "bubble_guest",
            "icon_tabbar_primary", "text_nav_secondary"
        )
        val sb = StringBuilder()
        for ((k, v) in map) {
            // Non-String keys are skipped.
            val n = normalize(k as? String ?: continue)
            if (n in interesting) sb.append(n).append('=').append(v).append(' ')
        }
        return sb.toString()
    }

    /** Write recolored values back into the live map. Returns the number of
     *  values changed, or 0 if the map cannot be written. */
    private fun writeBack(map: Map<*, *>, updates: Map<String, Any>): Int {
        // Returns before the cast, so maps without changes are never written to.
        if (updates.isEmpty()) return 0
        return try {
            // The cast is unchecked, so a read-only map only fails at the first put, and the
            // exception is caught below.
            @Suppress("UNCHECKED_CAST")
            val m = map as MutableMap<String, Any>
            var n = 0
            for ((k, v) in updates) {
                // Counts only entries whose current value differs from the update.
                if (m[k] != v) { m[k] = v; n++ }
            }
            n
        } catch (t: Throwable) {
            0
        }
    }

    /** Recolor a #RRGGBB / #AARRGGBB value, or a comma-separated list of
     *  them (every part is remapped). Null when any part is not a hex color
     *  (leave it alone). */
    private fun recolor(value: String, newColor: Int): String? {
        // Values that do not start with '#' return null, and patchMap then skips the token.
        if (value.isEmpty() || value[0] != '#') return null
        // A value without a comma is handled as one color.
        if (!value.contains(',')) return recolorSingle(value, newColor)
        val parts = value.split(',')
        val sb = StringBuilder(value.length + 8)
        for (i in parts.indices) {
            if (i > 0) sb.append(',')
            // One bad part aborts the whole value. "#112233,#445566" becomes "#AABBCC,#AABBCC" for
            // color 0xAABBCC, but "#112233,red" returns null.
            sb.append(recolorSingle(parts[i], newColor) ?: return null)
        }
        return sb.toString()
    }

    /** Single color: keep its original alpha byte, swap RGB to the skin's. */
    private fun recolorSingle(value: String, newColor: Int): String? {
        // Only 6 or 8 hex digits are accepted, so short forms like "#FFF" are left alone.
        if (value.length != 7 && value.length != 9) return null
        if (value[0] != '#') return null
        // Parsed as a Long because 8 digits such as 80112233 exceed Int's positive range. Non-hex
        // text throws and yields null.
        val old = try { value.substring(1).toLong(16) } catch (t: Throwable) { return null }
        val rgb = newColor and 0x00FFFFFF
        // "#80112233" keeps alpha 0x80 and becomes "#80AABBCC". "#112233" becomes "#AABBCC", and
        // the new color's alpha is ignored.
        return if (value.length == 9) {
            val a = ((old shr 24) and 0xFF).toInt()
            format8((a shl 24) or rgb)
        } else {
            format6(rgb)
        }
    }

    /** #AARRGGBB, cached (no String.format on the hot path). */
    private fun format8(color: Int): String = colorText8.getOrPut(color) {
        val sb = StringBuilder(9)
        sb.append('#')
        // Reads 8 nibbles from the top down, so 0x80AABBCC gives "#80AABBCC".
        for (s in 28 downTo 0 step 4) sb.append(HEX[(color shr s) and 0xF])
        sb.toString()
    }

    /** #RRGGBB, cached. */
    private fun format6(rgb: Int): String = colorText6.getOrPut(rgb) {
        val sb = StringBuilder(7)
        sb.append('#')
        // Reads only the low 6 nibbles, so any bits above RGB are ignored.
        for (s in 20 downTo 0 step 4) sb.append(HEX[(rgb shr s) and 0xF])
        sb.toString()
    }

    // ---- diagnostics ----

    private fun sampleKeys(map: Map<*, *>): String {
        val sb = StringBuilder()
        var i = 0
        for (k in map.keys) {
            // Lists at most the first 6 keys, in the map's iteration order.
            if (i >= 6) break
            if (i++ > 0) sb.append(", ")
            sb.append(k)
        }
        return sb.toString()
    }

    /** Distinct MDUI roles in the table, and the color each resolves to on
     *  the preview scheme ("none" when it resolves to 0). */
    private fun logPalette() {
        try {
            val roles = LinkedHashSet<String>()
            // The LinkedHashSet drops duplicate roles and keeps table order, so each role's color
            // is looked up once.
            for (r in roleTable.values) roles.add(r)
            val sb = StringBuilder()
            for (role in roles) {
                val c = MqSkin.previewColor(role)
                // String.format is acceptable here because this runs once, at install.
                if (c == 0) sb.append(role).append("=none ")
                else sb.append(role).append('=')
                    .append(String.format("#%08X", c)).append(' ')
            }
            MqLog.i("qui palette: $sb")
        } catch (t: Throwable) {
            MqLog.w("qui palette dump failed: $t")
        }
    }

    /**
     * Both accessors go through refreshFlags, so patchMap needs no separate flag refresh.
     */
    private fun quiDisabled(): Boolean { refreshFlags(); return disabledByFlag }
    private fun sentinelMode(): Boolean { refreshFlags(); return sentinelOn }
    private fun refreshFlags() {
        val now = System.currentTimeMillis()
        // Both properties are reread only once more than 2000 ms have passed since the last read.
        // A call exactly 2000 ms later still uses the cached values.
        if (now - flagCheckedAt <= FLAG_CHECK_INTERVAL_MS) return
        flagCheckedAt = now
        disabledByFlag = readPropFlag("no_qui")
        sentinelOn = readPropFlag("qui_sentinel")
    }
    /** True when the system property qqmoremd.flag.<name> is "1". */
    private fun readPropFlag(name: String): Boolean = try {
        // Starts a getprop process for each read, closes its output and ends it. Any output other
        // than "1" after trimming, or any exception, counts as off.
        Runtime.getRuntime().exec(arrayOf("getprop", "qqmoremd.flag.$name")).let { p ->
            try { p.inputStream.bufferedReader().use { it.readText() }.trim() == "1" } finally { p.destroy() }
        }
    } catch (t: Throwable) { false }

    /**
     * Used only for the install log line; a failure shows up as "exec-failed:" plus the
     * exception's class name.
     */
    private fun rawProp(name: String): String = try {
        Runtime.getRuntime().exec(arrayOf("getprop", "qqmoremd.flag.$name")).let { p ->
            try { p.inputStream.bufferedReader().use { it.readText() }.trim() } finally { p.destroy() }
        }
    } catch (t: Throwable) { "exec-failed:" + t.javaClass.simpleName }

    /**
     * Keeps the 14 innermost frames of the current thread, joined callee-first with " <- ".
     */
    private fun stackTrace(): String =
        Throwable("qui stack").stackTrace.take(14).joinToString(" <- ") { it.toString() }

    /**
     * Looks up normalized token names in roleTable and prints only the ones present.
     */
    private fun sample(map: Map<String, String>): String {
        val keys = arrayOf(
            "brand_standard", "bg_nav_primary", "bg_bottom_standard",
            "text_nav_primary", "icon_tabbar_primary", "bubble_host_top"
        )
        val sb = StringBuilder()
        for (k in keys) map[k]?.let { sb.append(k).append('=').append(it).append(' ') }
        return sb.toString()
    }

    /**
     * Structural role for QUI tokens missing from the shipped table, chosen
     * by token name or prefix. null = unknown token, keep the original value.
     */
    private fun fallbackRole(token: String): String? = when {
        // The first matching branch wins, so specific names come before broader prefixes, for
        // example text_primary_light before text_primary.
        token == "brand_standard" || token == "brand_light" -> "primary"
        token == "on_brand_primary" -> "on_primary"
        // text
        token.startsWith("text_primary_light") -> "on_surface_variant"
        token.startsWith("text_primary") -> "on_surface"
        token.startsWith("text_secondary") -> "text_secondary"
        token.startsWith("text_tertiary") -> "text_disabled"
        token.startsWith("text_allwhite") -> "on_primary"
        token.startsWith("text_nav_primary") -> "on_surface"
        token.startsWith("text_nav_secondary") -> "on_surface_variant"
        token == "text_tabbar_primary" -> "on_surface"
        // text_link_qzone must precede text_link, or it would resolve to "primary".
        token.startsWith("text_link_qzone") -> "tertiary"
        token.startsWith("text_link") -> "primary"
        // icons
        token == "icon_primary_light" -> "on_surface_variant"
        token == "icon_primary" -> "on_surface"
        token == "icon_secondary" -> "on_surface_variant"
        token == "icon_tertiary" -> "outline_variant"
        token.startsWith("icon_nav_primary") -> "on_surface"
        token == "icon_nav_secondary" -> "on_surface_variant"
        token == "icon_tabbar_primary" -> "on_surface"
        token == "icon_allwhite_primary" || token == "icon_white" -> "on_primary"
        token == "icon_aio_toolbar_normal" -> "on_surface"
        token == "icon_aio_toolbar_active" || token == "icon_aio_nav_active" -> "primary"
        // backgrounds
        token == "bg_nav_primary" || token == "bg_nav_secondary" -> "surface"
        token == "bg_nav_bottom" || token == "bg_nav_bottom_aio" -> "surface_container"
        token == "bg_nav_aio" -> "surface_container"
        token == "bg_bottom_light" -> "surface"
        token == "bg_bottom_standard" -> "surface_container"
        token == "bg_bottom_brand" -> "surface"
        token == "bg_bottom_dark" -> "surface_container_lowest"
        token.startsWith("bg_middle") -> "surface"
        // The exact pressed token is checked before the bg_top_light prefix that would also match
        // it.
        token == "bg_top_light_pressed" -> "surface_variant"
        token.startsWith("bg_top_light") -> "surface"
        token == "bg_top_dark" -> "surface_container_high"
        token.startsWith("bg_aio_") -> "surface_container"
        token.startsWith("bg_toast_") -> "inverse_surface"
        // fills / overlays
        token.startsWith("fill_light_primary") -> "surface"
        token.startsWith("fill_light_secondary") -> "surface"
        token == "fill_light_tertiary" -> "surface_variant"
        token.startsWith("fill_standard_") -> "surface_variant"
        token.startsWith("fill_allwhite_") -> "on_primary"
        token.startsWith("fill_allblack_") -> "on_surface"
        token.startsWith("overlay_") -> "on_surface"
        // borders
        token.startsWith("border_allwhite_") -> "on_primary"
        // border_allwhite_ and border_superlight are tested before the general border_ prefix.
        token == "border_superlight" -> "surface"
        token.startsWith("border_") -> "outline_variant"
        // chat bubbles
        token.startsWith("bubble_host_text") -> "chat_bubble_self_text"
        token.startsWith("bubble_host") -> "chat_bubble_self"
        token.startsWith("bubble_guest_text_primary") -> "chat_bubble_other_text"
        token.startsWith("bubble_guest_text_secondary") -> "text_secondary"
        token.startsWith("bubble_guest") -> "chat_bubble_other"
        // accents / progress / feedback
        token.startsWith("progressbar_") -> "primary"
        token == "feedback_normal" -> "primary"
        token.startsWith("feedback_success") -> "tertiary"
        token.startsWith("feedback_warning") -> "tertiary"
        token.startsWith("feedback_error") -> "error"
        // buttons
        token.startsWith("button_text_primary_outline") -> "primary"
        token.startsWith("button_text_primary") -> "on_primary"
        token.startsWith("button_text_secondary") -> "on_surface"
        token.startsWith("button_text_error") -> "error"
        token.startsWith("button_text_ghost") -> "on_surface"
        token.startsWith("button_bg_primary") -> "primary"
        token.startsWith("button_bg_secondary") -> "surface"
        token.startsWith("button_bg_error") -> "surface"
        token.startsWith("button_bg_ghost") -> "surface"
        token.startsWith("button_border_primary_outline") -> "primary"
        token.startsWith("button_border_primary") -> "primary"
        token.startsWith("button_border_secondary") -> "outline_variant"
        token.startsWith("button_border_error") -> "error"
        token.startsWith("button_border_ghost") -> "outline_variant"
        else -> null
    }

    /** Role for a token, resolved the same way patchMap does: role table
     *  first, then the prefix fallback; null = no role. */
    fun roleForToken(name: String): String? {
        // Empty names return null without a lookup.
        if (name.isEmpty()) return null
        val token = normalize(name)
        // Unlike patchMap, this ignores the skin and the flags and reports only the role.
        return roleTable[token] ?: fallbackRole(token)
    }

}
