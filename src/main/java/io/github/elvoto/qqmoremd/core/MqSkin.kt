/*
 * Recolours host colour ints with a Material palette: refresh() reads settings, or the local
 * overrides, into a seed, style and dark flag. It rebuilds the palette roles only when that triple
 * changes, and it bumps a Compose-observable revision. resolve() handles each colour: it skips
 * module UI threads and registered Resources, then tries the skin map's id role, the exact-value
 * role and finally a tone match. colorFor converts each role at the current skin level. init()
 * must run first, because resolve() returns the original until the map is loaded. State is
 * process-wide in volatile fields, and the last resolution sits in a synchronized one-entry cache
 * that refresh() clears.
 */
package io.github.elvoto.qqmoremd.core

import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.mutableIntStateOf
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap

/**
 * Central skin engine. Builds a Material palette from a seed + style, and resolves a QQ color int
 * to a themed color by looking up its QQ color-resource id in the skin map.
 *
 * Resolution path (per host color int):
 *   1. host_color_id -> logical QQ role  (skin map id_roles)
 *   2. apply  role -> Material role color (+ alpha)
 */
object MqSkin {

    /**
     * Holds the Resources registered by markOwn. Weak keys let a Resources object be collected
     * without removal, and every access is synchronized because WeakHashMap is not thread-safe.
     */
    private val ownResources: MutableSet<Resources> =
        Collections.newSetFromMap(WeakHashMap())

    /**
     * Per-thread flag: enterModuleUi and exitModuleUi must be paired on the same thread. While it
     * is true, resolve() returns every colour unchanged.
     */
    private val moduleUi = ThreadLocal.withInitial { false }

    fun enterModuleUi() = moduleUi.set(true)

    fun exitModuleUi() = moduleUi.set(false)

    fun markOwn(resources: Resources?) {
        // Null is ignored, and any failure while adding is swallowed so callers never see an
        // exception.
        if (resources != null) runCatching { synchronized(ownResources) { ownResources.add(resources) } }
    }

    fun isOwn(resources: Resources?): Boolean =
        resources != null && runCatching { synchronized(ownResources) { resources in ownResources } }.getOrDefault(false)

    /**
     * Set by init(); while it is null, resolve() returns the original colour.
     */
    @Volatile private var map: MqSkinMap? = null
    @Volatile private var roles: MqPalette.Roles? = null
    /**
     * Seed|style|dark key of the last built palette; refresh() compares against it to skip
     * rebuilds.
     */
    @Volatile private var paletteKey: String = ""
    @Volatile private var skinLevel: Int = MqConfig.SKIN_FULL   // 0 off, 1 basic roles, 2 all roles + tones

    // Local overrides — when set, use these instead of reading from settings (process-local).
    @Volatile private var overrideSeed: Int? = null
    @Volatile private var overrideStyle: Int? = null
    @Volatile private var overrideDark: Boolean? = null

    /**
     * Each argument replaces its setting independently, and null restores the setting for that
     * field. refresh() runs at once, so the palette reflects the change.
     */
    fun setLocalOverride(seed: Int?, style: Int?, dark: Boolean?) {
        overrideSeed = seed
        overrideStyle = style
        overrideDark = dark
        refresh()
    }

    fun currentSeed(): Int = overrideSeed ?: resolveSeed(isDark())
    fun currentStyle(): Int = overrideStyle ?: MqSettingsClient.int(MqConfig.KEY_PALETTE_STYLE, 0)

    fun roles(): MqPalette.Roles? = roles

    // Revision bumped on every palette rebuild. Compose-reactive.
    private val revisionState = mutableIntStateOf(0)
    /**
     * A composable that reads intValue subscribes to it, so the increment in refresh() recomposes
     * it.
     */
    fun getRevision(): Int = revisionState.intValue

    // Single-slot resolve cache: last (id, from) -> to.
    @Volatile private var cachedFrom: Int = 0
    @Volatile private var cachedTo: Int = 0
    /**
     * The lookup hits only when both cachedId and cachedFrom match, so this marker keeps the empty
     * slot from matching an ordinary resource id.
     */
    @Volatile private var cachedId: Int = Int.MIN_VALUE

    @Throws(IOException::class)
    fun init() {
        // The map is loaded only once. An IOException from loading escapes init() before refresh()
        // runs, and a null result leaves map null so a later init() retries.
        if (map == null) map = MqSkinMap.load()
        refresh()
    }

    /** Invalidate cache + rebuild palette if anything changed. Returns true when rebuilt. */
    fun refresh(): Boolean = runCatching {
        // Skin level is re-read on every call, even when the palette is unchanged, so a level
        // change takes effect without a rebuild.
        skinLevel = MqSettingsClient.int(MqConfig.KEY_SKIN_LEVEL, MqConfig.SKIN_FULL)
        val dark = overrideDark ?: isDark()
        val seed = overrideSeed ?: resolveSeed(dark)
        val style = overrideStyle ?: MqSettingsClient.int(MqConfig.KEY_PALETTE_STYLE, 0)
        // The seed is formatted as a signed decimal, so 0xFF6750A4 in light mode with style 0
        // gives "-10006364|0|false".
        val key = "$seed|$style|$dark"
        // Cached resolutions may come from the old roles or skin level, so the single slot is
        // reset on every call.
        synchronized(this) { cachedFrom = 0; cachedTo = 0; cachedId = Int.MIN_VALUE }
        if (key == paletteKey && roles != null) return@runCatching false
        paletteKey = key
        roles = MqPalette.build(seed, style, dark)
        MqLog.i("palette rebuilt: seed=${"#%08X".format(seed)} style=$style dark=$dark")
        MqLog.i("palette roles: ${MqPalette.dump(roles!!)}")
        // Incremented only on an actual rebuild, so observers recompose once per palette change.
        revisionState.intValue = revisionState.intValue + 1
        true
    }.getOrElse {
        MqLog.e("palette refresh failed", it)
        false
    }

    fun enabled(): Boolean =
        MqSettingsClient.bool(MqConfig.KEY_ENABLED, true) && skinLevel != MqConfig.SKIN_OFF

    /**
     * Mode 1 forces light and 2 forces dark; any other value follows the system night flag.
     */
    fun isDark(): Boolean = when (MqSettingsClient.int(MqConfig.KEY_COLOR_MODE, MqConfig.COLOR_MODE_SYSTEM)) {
        MqConfig.COLOR_MODE_LIGHT -> false
        MqConfig.COLOR_MODE_DARK -> true
        else -> systemDark()
    }

    fun systemDark(): Boolean {
        // When there is no application yet, or the configuration cannot be read, the system counts
        // as light.
        val app = MqApp.currentApplication() ?: return false
        return runCatching {
            val night = app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            night == Configuration.UI_MODE_NIGHT_YES
        }.getOrDefault(false)
    }

    /** Resolve the palette seed: system dynamic accent → manual hex → built-in default. */
    private fun resolveSeed(dark: Boolean): Int {
        // Dynamic colour is on by default. When no system seed is available, the code falls
        // through to the saved hex instead of failing.
        if (MqSettingsClient.bool(MqConfig.KEY_DYNAMIC_COLOR, true)) {
            MqApp.currentApplication()?.let { app ->
                MqPalette.systemSeed(app, dark)?.let {
                    MqLog.v("using system dynamic seed")
                    return it
                }
            }
        }
        // An unparsable saved value falls back to the same default, 0xFF6750A4.
        return parseColor(MqSettingsClient.string(MqConfig.KEY_SEED_COLOR, "#6750A4"))
            ?: 0xFF6750A4.toInt()
    }

    /**
     * Resolve an original color int to the themed color.
     *
     * The role mapped for the color-resource [id] is tried first; for ids that allow a value
     * fallback, the role mapped for the exact value and then a tone-based match follow.
     * Anything else keeps the original.
     */
    fun resolve(id: Int, original: Int, resources: Resources?): Int {
        if (!enabled() || original == 0) return original
        if (moduleUi.get() == true) return original
        if (isOwn(resources)) return original
        // Same host colour and id → reuse previous result.
        synchronized(this) { if (original == cachedFrom && id == cachedId) return cachedTo }

        // The cache check above runs after the enabled, module-UI and own-Resources gates, so
        // those gates still apply to repeated colours.
        val m = map ?: return original
        return try {
            // Role by color-resource id first, but only when the runtime value matches what the
            // mapping says this id serves; on a mismatch skip to the value fallback.
            val byId =
                if (id != 0 && m.hasId(id) && m.valueMatches(id, original))
                    // Example: id 0x7F060012 mapped to primary with values {0xFFFFFFFF} resolves a
                    // runtime 0xFFFFFFFF through colorFor, while 0xFF000000 is logged and skipped.
                    // A null from colorFor also falls through to the value path.
                    m.idRoles[id]?.let { colorFor(it, original) }
                else {
                    if (id != 0 && m.hasId(id)) MqLog.v("skip id $id: value mismatch (orig=${hex(original)})")
                    null
                }
            // Value fallback: exact mapped value -> its role, otherwise a tone-based match.
            val byValue = byId ?: if (valueFallbackAllowed(id)) {
                // The value fallback runs only when the id path gave null. The tone match runs
                // only when the exact value has no role or its role yields null.
                m.roleOfValue(original)?.let { colorFor(it, original) }
                    ?: toneResolve(original)
            } else null
            byValue ?: original
        } catch (e: Throwable) {
            // Errors from the map or palette do not reach the caller; the original colour is
            // returned and still cached below.
            MqLog.e("skin resolve failed", e)
            original
        }.also { hit ->
            if (hit != original) MqCensus.recordMap(id, original, hit)
        }.also {
            // Every outcome is stored, including the unchanged original, so a repeated (id,
            // colour) pair skips all lookups until refresh() clears the slot.
            synchronized(this) { cachedFrom = original; cachedTo = it; cachedId = id }
        }
    }

    /**
     * Level 2 only: retint a colour by its tone when no mapped role applies. Returns [original]
     * when no tone role fits or the tone colour is unavailable.
     */
    private fun toneResolve(original: Int): Int {
        // Only level 2 uses tone matching.
        if (skinLevel != MqConfig.SKIN_FULL) return original
        val r = roles ?: return original
        val role = runCatching { MqTone.roleOf(original, overrideDark ?: isDark()) }.getOrNull() ?: return original
        // A zero result or an exception counts as no tone colour and keeps the original.
        return runCatching { MqTone.apply(original, role, r) }.getOrDefault(original).takeIf { it != 0 } ?: original
    }

    // Roles recoloured at skin level 1.
    private val BASIC_ROLES = setOf(
        "primary", "on_primary",
        "primary_container", "on_primary_container",
        "secondary", "on_secondary",
        "secondary_container", "on_secondary_container",
        "tertiary", "on_tertiary",
        "tertiary_container", "on_tertiary_container"
    )

    /**
     * Map a logical [role] to its palette colour, keeping the alpha of [original]. Level 1
     * recolours only [BASIC_ROLES] (`null` -> keep original); level 2 recolours all.
     */
    private fun colorFor(role: String, original: Int): Int? {
        // Returning null rather than the original lets resolve() continue with the value fallback.
        if (skinLevel == MqConfig.SKIN_BASIC && role !in BASIC_ROLES) return null
        val r = roles ?: return null
        val rc = try {
            MqPalette.roleColor(r, role)
        } catch (e: Throwable) {
            MqLog.e("role color failed: $role", e)
            return null
        }
        if (rc == 0) return null  // unknown role -> leave original
        // Example: role colour 0xFF112233 with original 0x80FFFFFF gives 0x80112233, which keeps
        // the host's translucency.
        return (rc and 0x00FFFFFF) or (original and 0xFF000000.toInt())
    }

    // ── Force Dark Text (experimental) ─────────────────────────────────────────────────────────
    // In light mode, replace opaque near-white text (R, G and B each >= 0xF0, alpha == 0xFF) with
    // the palette's `on_surface`.

    fun forceTextColor(original: Int): Int? {
        if (!enabled()) return null
        if (!MqSettingsClient.bool(MqConfig.KEY_FORCE_DARK_TEXT, false)) return null
        if (overrideDark ?: isDark()) return null  // no-op in dark mode
        val rgb = original and 0x00FFFFFF
        // Example: 0xFFF5F5F5 passes both checks and becomes on_surface. 0xFFEFEFEF and
        // 0xFFFF0000 have a channel below the bound and return null, and so does 0xCCFFFFFF, which
        // is not opaque.
        if ((rgb shr 16) < 0xF0 || (rgb shr 8 and 0xFF) < 0xF0 || (rgb and 0xFF) < 0xF0) return null
        if ((original ushr 24) != 0xFF) return null  // opaque only — leave translucent overlays alone
        val r = roles ?: return null
        // The on_surface colour keeps its own alpha; null tells the caller to keep the original.
        return runCatching { MqPalette.roleColor(r, "on_surface") }.getOrDefault(0).takeIf { it != 0 }
    }

    /** Palette colour for a logical role - for preview UI; not part of the hot path. */
    fun previewColor(role: String): Int = roles?.let { runCatching { MqPalette.roleColor(it, role) }.getOrDefault(0) } ?: 0

    /** Parse "#RRGGBB", "#AARRGGBB", "0xAARRGGBB", or signed decimal -> packed ARGB int. */
    fun parseColor(text: String): Int? {
        // Example: "#6750A4" has six digits and gets alpha 0xFF, giving 0xFF6750A4. "0xff6750a4"
        // matches its prefix case-insensitively, and "-16777216" is read as decimal.
        val t = text.trim()
        if (t.isEmpty()) return null
        // Bad digits throw inside runCatching, and the call returns null.
        return runCatching {
            when {
                t.startsWith("#") -> {
                    val h = t.substring(1)
                    when (h.length) {
                        // Parsing through Long lets eight-digit values above 0x7FFFFFFF wrap into
                        // a negative Int instead of failing.
                        6 -> h.toLong(16).or(0xFF000000L).toInt()
                        8 -> h.toLong(16).toInt()
                        else -> null
                    }
                }
                t.startsWith("0x", true) -> t.substring(2).toLong(16).toInt()
                else -> t.toLongOrNull()?.toInt()
            }
        }.getOrNull()
    }

    private fun hex(color: Int): String = "#%08X".format(color)

    /** The loaded skin map, if any. */
    fun skinMap(): MqSkinMap? = map

    /** Value fallback is allowed for id 0 and for 0x7F06xxxx resource ids only. */
    private fun valueFallbackAllowed(id: Int): Boolean {
        if (id == 0) return true
        // Android resource ids keep the package in the top byte and the type in the next. Example:
        // 0x7F060012 gives package 0x7F and type 0x06 and allows fallback, while 0x01060000 does
        // not.
        val pkg = (id ushr 24) and 0xFF
        if (pkg != 0x7F) return false
        val type = (id ushr 16) and 0xFF
        return type == 0x06
    }
}
