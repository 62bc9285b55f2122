/*
 * Installs runtime method hooks into the host app's theme classes so that colors, color state
 * lists, drawables and tinted Paints come out in palette colors chosen through MqSkin and
 * MqQuiHook instead of the host's own. install runs once and attaches three groups of hooks: skin
 * engine, tint helper, and the v2 loader and attr classes. Most hooks map a resource id or name to
 * a role or token, ask MqSkin for the color, and keep the host result whenever that yields 0.
 * Resolved colors are memoized in two caches, and each Drawable or Paint tinted here is remembered
 * weakly with its key. invalidate clears the caches and repaints those remembered objects, and
 * notifyUiChanged can then ask the host skin engine to redraw.
 */
package io.github.elvoto.qqmoremd.core

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.content.res.ColorStateList
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

// Token-level skin: key resources by their catalog token, not by resolved color.
// The hooks, the lookups and the retint cache all run on the token string.
//
// v1 theme: Skin Engine hooks + the QUI tint pipeline (QUITintHelper) + 9-patch
// tokens. v2 theme: the QUTheme2 loader + attr paths, which resolve separately.
// Both feed the same token lookups.
object MqResHook {

    private const val SKIN_ENGINE = "com.tencent.theme.SkinEngine"
    private const val TINT_HELPER = "com.tencent.mobileqq.vas.theme.api.QUITintHelper"

    /**
     * Set before any hook is attached, so a later install call returns at once even if some hooks
     * failed to attach the first time.
     */
    @Volatile private var installed = false
    /**
     * Filled by hookSkinEngine so notifyUiChanged can reuse the class instead of loading it again
     * through a Context class loader.
     */
    @Volatile private var skinEngineClass: Class<*>? = null

    /**
     * Maps a raster asset file name to the token used for its tint. Both tintNinePatch and the
     * tint helper hook look up names here, and any name not listed is left untouched.
     */
    private val NINE_PATCH_TOKENS: Map<String, String> = mapOf(
        "qui_bg_nav_primary.9.png" to "bg_nav_primary",
        "qui_bg_nav_secondary.9.png" to "bg_nav_secondary",
        "qui_common_bg_nav_aio_bg.9.png" to "bg_nav_aio",
    )

    /**
     * Holds only nonzero results, so a resource that resolved to 0 is looked up again on every
     * call; cleared by invalidate.
     */
    private val colorCache = ConcurrentHashMap<Int, Int>()   // resId -> our color when covered
    private val tokenCache = ConcurrentHashMap<String, Int>()  // token -> our color
    private val loggedRes = ConcurrentHashMap.newKeySet<String>()  // dedupe the first-hit log per site and resource
    // retint cache: objects we tinted, held weakly, so a mode toggle or reload
    // can repaint them with the current palette; synchronized, as hosts load on several threads.
    private val tintedDrawables = Collections.synchronizedMap(WeakHashMap<Drawable, String>())
    private val tintedPaints = Collections.synchronizedMap(WeakHashMap<Paint, String>())

    /**
     * Synchronized together with the installed flag, so concurrent callers cannot attach the same
     * hooks twice.
     */
    @Synchronized
    fun install(classLoader: ClassLoader) {
        if (installed) return
        installed = true
        hookSkinEngine(classLoader)
        hookTintHelper(classLoader)
        hookV2Theme(classLoader)
    }

    private fun hookSkinEngine(classLoader: ClassLoader) {
        val clazz = try {
            // Loaded without initialization; a missing class skips only the skin engine hooks, and
            // the other two groups still install.
            Class.forName(SKIN_ENGINE, false, classLoader).also { skinEngineClass = it }
        } catch (t: Throwable) {
            MqLog.w("skin engine class missing: $t"); return
        }
        MqHook.hookMethod("mq.res.skin.getColor", clazz, "getColor", arrayOf(Int::class.javaPrimitiveType!!)) { call ->
            val resId = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            logRes("skin.getColor", resId)
            // A result of 0 means "no override" and hands the call back to the host, so a palette
            // color of exactly 0 can never be forced here.
            ourColorFor(resId).takeIf { it != 0 } ?: call.proceed()
        }
        // recolor loaded ColorStateLists in place
        MqHook.hookMethod("mq.res.skin.loadColorStateList", clazz, "loadColorStateList", arrayOf(Int::class.javaPrimitiveType!!)) { call ->
            val resId = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            logRes("skin.csl", resId)
            // The host loads the list first and its entries are rewritten in place, so the caller
            // receives the host's own object with MqSkin's colors.
            val csl = call.proceed()
            if (csl is ColorStateList) MqColorStateList.mapInPlace(csl) { c -> MqSkin.resolve(resId, c, null) }
            csl
        }
        // raster 9-patch backgrounds (e.g. nav gradient) get tinted here
        MqHook.hookMethod("mq.res.skin.loadDrawable", clazz, "loadDrawable", arrayOf(Int::class.javaPrimitiveType!!)) { call ->
            val resId = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            logRes("skin.drawable", resId)
            val drawable = call.proceed()
            if (drawable is Drawable) tintNinePatch(drawable)
            drawable
        }
    }

    private fun hookTintHelper(classLoader: ClassLoader) {
        val helper = try {
            Class.forName(TINT_HELPER, false, classLoader)
        } catch (t: Throwable) {
            MqLog.v("tint helper class missing: $t"); return
        }
        // Paint QUI overlays onto themed surfaces via a ColorFilter. Key on the
        // svg file first, with the QUI token name as a fallback.
        MqHook.hookMethod("mq.res.tint", helper, "tint", arrayOf(Paint::class.java, String::class.java, String::class.java)) { call ->
            val paint = call.arg(0) as? Paint ?: return@hookMethod call.proceed()
            val svg = call.arg(1) as? String
            val quiTokenName = call.arg(2) as? String
            // The asset name is checked against NINE_PATCH_TOKENS before the token name, and the
            // token taken from either is then passed through colorOfToken.
            val token = NINE_PATCH_TOKENS[svg] ?: quiTokenName
            val ourColor = token?.let(::colorOfToken) ?: 0
            if (ourColor == 0 || token == null) return@hookMethod call.proceed()
            paint.colorFilter = PorterDuffColorFilter(ourColor, PorterDuff.Mode.SRC_IN)
            tintedPaints[paint] = token
            // Returning true without proceeding replaces the host call, so the host's own tint
            // never runs for a covered token.
            true
        }
    }

    // v2 (QUTheme2) paths. The loader resolves a resource id to a color, state
    // list or drawable; the attr objects resolve the same kinds for view attrs.
    private fun hookV2Theme(classLoader: ClassLoader) {
        // A missing loader yields null rather than returning, so the attr hooks below are still
        // attempted.
        val loader = try {
            Class.forName("com.tencent.theme.v2.loader.b", false, classLoader)
        } catch (t: Throwable) {
            MqLog.v("v2 loader class missing: $t"); null
        }
        if (loader != null) {
            MqHook.hookMethod("mq.res.v2.getColor", loader, "d", arrayOf(Context::class.java, Int::class.javaPrimitiveType!!)) { call ->
                val resId = call.arg(1) as? Int ?: return@hookMethod call.proceed()
                // The hook runs the host call first and treats a result that is not an Int as 0,
                // so the fallback on the last line returns 0 in that case.
                val original = call.proceed() as? Int ?: 0
                val ours = ourColorForId(resId, original)
                if (ours != 0) ours else original
            }
            MqHook.hookMethod("mq.res.v2.getCsl", loader, "e", arrayOf(Context::class.java, Int::class.javaPrimitiveType!!)) { call ->
                val resId = call.arg(1) as? Int ?: return@hookMethod call.proceed()
                val csl = call.proceed()
                if (csl is ColorStateList) MqColorStateList.mapInPlace(csl) { c -> MqSkin.resolve(resId, c, null) }
                csl
            }
            MqHook.hookMethod("mq.res.v2.getDrawable", loader, "f", arrayOf(Context::class.java, Int::class.javaPrimitiveType!!)) { call ->
                val resId = call.arg(1) as? Int ?: return@hookMethod call.proceed()
                val drawable = call.proceed()
                if (drawable is Drawable) tintDrawableFor(resId, drawable)
                drawable
            }
        }
        // v2 view attrs: color/csl/drawable read by view bg/icon paths. Key to the
        // resource id stored on the attr object.
        val attr = try {
            Class.forName("com.tencent.theme.v2.attr.b", false, classLoader)
        } catch (t: Throwable) {
            MqLog.v("v2 attr class missing: $t"); null
        }
        if (attr != null) {
            MqHook.hookMethod("mq.res.v2.attrColor", attr, "c", arrayOf()) { call ->
                val original = call.proceed() as? Int ?: 0
                // The id is read from the hooked object's fields after the host call, because this
                // hook receives no arguments.
                val resId = resIdOf(call.thisObject)
                val ours = if (resId != 0) ourColorForId(resId, original) else 0
                if (ours != 0) ours else original
            }
            MqHook.hookMethod("mq.res.v2.attrCsl", attr, "d", arrayOf()) { call ->
                val csl = call.proceed()
                if (csl is ColorStateList) {
                    val resId = resIdOf(call.thisObject)
                    // resIdOf may return 0 here; unlike the color and drawable hooks, the list is
                    // still passed to MqSkin.resolve with that id.
                    MqColorStateList.mapInPlace(csl) { c -> MqSkin.resolve(resId, c, null) }
                }
                csl
            }
            MqHook.hookMethod("mq.res.v2.attrDrawable", attr, "e", arrayOf()) { call ->
                val drawable = call.proceed()
                if (drawable is Drawable) {
                    val resId = resIdOf(call.thisObject)
                    if (resId != 0) tintDrawableFor(resId, drawable)
                }
                drawable
            }
        }
    }

    // v2 style objects store the resource id in a field; read it by value
    // (0x7f...) in the first few classes of the superclass chain.
    private fun resIdOf(target: Any?): Int {
        if (target == null) return 0
        var c: Class<*>? = target.javaClass
        var depth = 0
        // Checks every int field of the object's class and up to three superclasses. For example,
        // a field holding 0x7f060123 gives 0x7f060123 ushr 24 = 0x7f and is returned; the first
        // matching field wins, so field order matters.
        while (c != null && depth < 4) {
            for (f in c.declaredFields) {
                if (f.type == Int::class.javaPrimitiveType) try {
                    f.isAccessible = true
                    val v = f.getInt(target)
                    if ((v ushr 24) == 0x7f) return v
                } catch (_: Throwable) {}
            }
            c = c.superclass
            depth++
        }
        return 0
    }

    // If the drawable is a themed asset (svg), overlay our role color as a tint.
    // Keys on the skin map's idNames/idRoles.
    private fun tintDrawableFor(resId: Int, drawable: Drawable) {
        runCatching {
            val map = MqSkin.skinMap()
            // Prefer the QUI token name; ids without a token fall back to their id role.
            val role = map?.idNames?.get(resId)?.let { MqQuiHook.roleForToken(it) }
                ?: map?.idRoles?.get(resId)
            val ours = role?.let { MqSkin.previewColor(it) } ?: 0
            if (ours == 0) return
            // Only tint per-icon drawables (asset svg, mFileName).
            if (drawable.constantState?.let { fileNameOf(it) } == null) return
            drawable.colorFilter = PorterDuffColorFilter(ours, PorterDuff.Mode.SRC_IN)
            // The role is stored as the retint key, and reapplyTints later resolves it again
            // through colorOfToken.
            role?.let { tintedDrawables[drawable] = it }
        }
    }

    // If the id has a role, swap the rgb for our role color (alpha kept).
    private fun ourColorForId(id: Int, original: Int): Int {
        val role = MqSkin.skinMap()?.idRoles?.get(id)
        if (role != null) {
            val ours = MqSkin.previewColor(role)
            // Keeps the host's alpha and takes only rgb from the palette. With ours 0xFF112233 and
            // original 0x80AABBCC, the result is 0x00112233 or 0x80000000 = 0x80112233.
            if (ours != 0) return (ours and 0x00FFFFFF) or (original and 0xFF000000.toInt())
        }
        // Ids without a role, or whose role has no preview color, are handed to MqSkin.resolve
        // with the original color.
        return MqSkin.resolve(id, original, null)
    }

    private fun logRes(site: String, resId: Int) {
        // The census gets every call; only the log line below is deduplicated.
        MqCensus.record(site, resId)
        val app = MqApp.currentApplication() ?: return
        // Without an application nothing is logged, and names that cannot be resolved are logged
        // as "?".
        val name = runCatching { app.resources.getResourceEntryName(resId) }.getOrDefault("?")
        val key = "$site:$name"
        // log each distinct (site, resource) once until the cap
        if (loggedRes.size < 60 && loggedRes.add(key)) {
            MqLog.i("res $site: $name id=${Integer.toHexString(resId)}")
        }
    }

    private fun ourColorFor(resId: Int): Int {
        colorCache[resId]?.let { return it }
        val app = MqApp.currentApplication() ?: return 0
        val name = runCatching { app.resources.getResourceEntryName(resId) }.getOrNull() ?: return 0
        // Only entry names with the qui_ prefix are considered; any other resource returns 0, and
        // its host color is kept.
        if (!name.startsWith("qui_")) return 0
        val role = MqQuiHook.roleForToken(name) ?: return 0   // token -> role
        val ours = MqSkin.previewColor(role)
        if (ours != 0) colorCache[resId] = ours  // only cache real colors, not misses
        return ours
    }

    // token-level color: role -> our color, never a raw resource color
    private fun colorOfToken(token: String): Int {
        tokenCache[token]?.let { return it }
        // The string is mapped through roleForToken before MqSkin is asked, so an unknown token
        // yields 0 and is not cached.
        val role = MqQuiHook.roleForToken(token) ?: return 0
        val ours = MqSkin.previewColor(role)
        if (ours != 0) tokenCache[token] = ours
        return ours
    }

    // drop the memo caches and recolor every remembered drawable/paint from its
    // cached token
    fun invalidate() {
        // Both caches must be cleared before reapplyTints, or the retint would reuse colors from
        // the previous palette.
        colorCache.clear()
        tokenCache.clear()
        reapplyTints()
    }

    private fun reapplyTints() {
        // Snapshot the weak maps into strong lists first so the entries stay
        // valid for the duration of the retint.
        val drawables = runCatching { synchronized(tintedDrawables) { tintedDrawables.entries.map { it.key to it.value } } }
            .getOrDefault(emptyList())
        drawables.forEach { (drawable, token) ->
            val c = colorOfToken(token)
            // A token that now resolves to 0 leaves the object's old filter in place instead of
            // removing it.
            if (c != 0) runCatching { drawable.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN) }
        }
        val paints = runCatching { synchronized(tintedPaints) { tintedPaints.entries.map { it.key to it.value } } }
            .getOrDefault(emptyList())
        paints.forEach { (paint, token) ->
            val c = colorOfToken(token)
            if (c != 0) runCatching { paint.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN) }
        }
        MqLog.i("re-tinted drawables: ${drawables.size} paints: ${paints.size}")
    }

    // Ask the host skin engine to repaint its views. Best-effort: failures are
    // only logged.
    fun notifyUiChanged(context: Context) {
        runCatching {
            val cls = skinEngineClass ?: Class.forName(SKIN_ENGINE, false, context.classLoader)
            val getInstances = cls.getDeclaredMethod("getInstances").apply { isAccessible = true }
            // getInstances is invoked as a static method; a null engine ends the attempt quietly,
            // without the success or failure log.
            val engine = getInstances.invoke(null) ?: return@runCatching
            val notify = cls.getDeclaredMethod("notifyUIChanged", Context::class.java).apply { isAccessible = true }
            notify.invoke(engine, context)
            MqLog.i("skin engine notified ui changed")
        }.onFailure { MqLog.w("skin engine notify failed: $it") }
    }

    // Recolor a raster 9-patch (e.g. qui_bg_nav_primary.9.png) by its QUI token.
    // Tint cleanly under SRC_IN preserves the gradient/transparency.
    private fun tintNinePatch(drawable: Drawable) {
        runCatching {
            val state = drawable.constantState ?: return
            val name = fileNameOf(state) ?: return
            // The file name must match a key of NINE_PATCH_TOKENS exactly, so only the listed
            // assets are tinted.
            val token = NINE_PATCH_TOKENS[name] ?: return
            val ourColor = colorOfToken(token).takeIf { it != 0 } ?: return
            drawable.colorFilter = PorterDuffColorFilter(ourColor, PorterDuff.Mode.SRC_IN)
            // Tinted objects are remembered here only after a nonzero color has been applied.
            tintedDrawables[drawable] = token  // remember to retint on mode toggle
            MqLog.i("nine patch tinted: $name -> $token")
        }.onFailure { MqLog.v("nine patch tint failed: $it") }
    }

    // The drawable state keeps the asset name in mFileName; look for it in the
    // first few classes of the hierarchy.
    @Throws(IllegalAccessException::class)
    private fun fileNameOf(state: Any): String? {
        var c: Class<*>? = state.javaClass
        var depth = 0
        // Walks the state's class and up to five superclasses; the first mFileName holding a
        // String wins, and a non-String value keeps the search going upward.
        while (c != null && depth < 6) {
            val field = c.declaredFields.firstOrNull { it.name == "mFileName" }
            if (field != null) {
                // Access errors are declared rather than caught, so each caller wraps this in
                // runCatching.
                field.isAccessible = true
                val name = field.get(state)
                if (name is String) return name
            }
            c = c.superclass
            depth++
        }
        return null
    }
}
