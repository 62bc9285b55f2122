/*
 * Installs method hooks on resource lookups, Paint and Canvas calls, View and Drawable color
 * setters and bitmap drawing, and sends each color they see to MqCensus.record and then
 * MqSkin.resolve. install runs once and sets up four hook groups; any group can be turned off by a
 * flag read from getprop or the flags file. Colors pass through remap, remapByValue or remapCsl,
 * which share the thread-local processing flag with proceedGuarded. While that flag is set, a
 * resolve that reads resources itself gets its colors back untouched instead of recursing.
 * Drawables get extra passes that widen corner radii and add color filters to bitmaps that are
 * near white or match the role tables.
 */
package io.github.elvoto.qqmoremd.core

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.NinePatchDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

/**
 * Hooks the color, drawable and drawing APIs, records every color seen in
 * [MqCensus] and remaps it through [MqSkin].
 *
 * The thread-local processing flag stops recursion when resolving a color
 * calls back into the hooked APIs.
 */
object MqSkinHook {

    /**
     * Per-thread flag, starting false on each thread. It is true while a guarded original call or
     * a resolve is running on this thread.
     */
    private val processing = ThreadLocal.withInitial { false }

    /**
     * Names of disabled hook groups, loaded once per process: system
     * properties `qqmoremd.flag.<name>` set to 1, plus the non-empty,
     * non-comment lines of /data/local/tmp/qqmoremd.flags.
     */
    @Volatile
    private var flags: HashSet<String>? = null

    /**
     * Loads the set lazily on the first query. Two threads can race here and both run loadFlags;
     * the last write wins, and both results come from the same sources.
     */
    private fun disabled(flag: String): Boolean {
        var set = flags
        if (set == null) {
            set = loadFlags()
            flags = set
        }
        return set.contains(flag)
    }

    /**
     * getprop adds a flag only when its value is exactly the single digit 1. For example,
     * [qqmoremd.flag.no_view]: [1] adds no_view, while [0] or a two-digit value adds nothing.
     */
    private fun loadFlags(): HashSet<String> {
        val set = HashSet<String>()
        // getprop lines look like [qqmoremd.flag.<name>]: [1]
        try {
            // Output is read line by line until the process stream closes. Each line is trimmed
            // before it is matched.
            val p = Runtime.getRuntime().exec(arrayOf("getprop"))
            p.inputStream.bufferedReader().forEachLine { line ->
                val m = Regex("^\\[(qqmoremd\\.flag\\.[A-Za-z0-9_]+)\\]: \\[(\\d)\\]$")
                    .find(line.trim()) ?: return@forEachLine
                if (m.groupValues[2] == "1") set.add(m.groupValues[1].removePrefix("qqmoremd.flag."))
            }
        } catch (t: Throwable) {
            // A failed getprop is only logged, and the flags file below is still read.
            MqLog.e("flag read failed", t)
        }
        // File lines are added as written, without the qqmoremd.flag. prefix, so a line no_paint
        // turns off the paint hooks. Read errors are ignored, and the set keeps whatever was built
        // so far.
        try {
            val file = File("/data/local/tmp/qqmoremd.flags")
            if (file.exists()) {
                file.readText().lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .forEach { set.add(it) }
            }
        } catch (e: Throwable) {}
        MqLog.i("hook flags: $set")
        return set
    }

    @Volatile
    private var installed = false

    /**
     * The synchronized check-and-set of installed makes repeat calls do nothing. installed is set
     * before any hooking, so if a hook group throws, a later call does not try again.
     */
    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        // Each group is skipped when its no_ flag is in the set. For example, a flags file line
        // no_res leaves resource lookups unhooked, while the paint, view and drawable hooks still
        // install.
        if (!disabled("no_res")) {
            hookResources()
        }
        if (!disabled("no_paint")) {
            hookPaint()
        }
        if (!disabled("no_view")) {
            hookView()
        }
        if (!disabled("no_drawable")) {
            hookDrawables()
        }
    }

    private fun hookResources() {
        // The original getColor runs under proceedGuarded. A null or non-Int result makes the hook
        // return null; otherwise the color goes through remap with the resource id, so
        // MqSkin.resolve can match it by id as well as by value.
        MqHook.hookMethod(
            "mq.skin.resources.getColor",
            Resources::class.java,
            "getColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val id = call.arg(0) as? Int ?: 0
            val result = proceedGuarded(call) as? Int ?: return@hookMethod null
            remap("res.getColor", id, result, null)
        }
        MqHook.hookMethod(
            "mq.skin.resources.getColorTheme",
            Resources::class.java,
            "getColor",
            arrayOf(Int::class.javaPrimitiveType!!, Resources.Theme::class.java)
        ) { call ->
            val id = call.arg(0) as? Int ?: 0
            val result = proceedGuarded(call) as? Int ?: return@hookMethod null
            remap("res.getColorTheme", id, result, null)
        }
        // getColorStateList(id): remap every color of the state list
        MqHook.hookMethod(
            "mq.skin.resources.getCsl",
            Resources::class.java,
            "getColorStateList",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val id = call.arg(0) as? Int ?: 0
            // MqColorStateList.map passes each color of the state list to MqSkin.resolve. Only the
            // default color is recorded in MqCensus.
            val csl = proceedGuarded(call) as? ColorStateList ?: return@hookMethod null
            remapCsl("res.getCsl", id, csl, null)
        }
        MqHook.hookMethod(
            "mq.skin.resources.getCslTheme",
            Resources::class.java,
            "getColorStateList",
            arrayOf(Int::class.javaPrimitiveType!!, Resources.Theme::class.java)
        ) { call ->
            val id = call.arg(0) as? Int ?: 0
            val csl = proceedGuarded(call) as? ColorStateList ?: return@hookMethod null
            remapCsl("res.getCslTheme", id, csl, null)
        }
        // Styled attributes: the resource id and Resources come from the TypedArray itself
        MqHook.hookMethod(
            "mq.skin.typedarray.getColor",
            TypedArray::class.java,
            "getColor",
            arrayOf(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
        ) { call ->
            val index = call.arg(0) as? Int ?: 0
            val result = proceedGuarded(call) as? Int ?: return@hookMethod null
            val ta = call.thisObject as? TypedArray
            // taResourceId gives the id referenced at index, or 0 when the entry is not a
            // reference. taResources gives the array's own Resources, so id-based matching works
            // for styled attributes too.
            remap("ta.getColor", taResourceId(ta, index), result, taResources(ta))
        }
        MqHook.hookMethod(
            "mq.skin.typedarray.getCsl",
            TypedArray::class.java,
            "getColorStateList",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val index = call.arg(0) as? Int ?: 0
            val csl = proceedGuarded(call) as? ColorStateList ?: return@hookMethod null
            val ta = call.thisObject as? TypedArray
            remapCsl("ta.getCsl", taResourceId(ta, index), csl, taResources(ta))
        }
        // Color values (TypedValue types 28..31) are rewritten in place
        MqHook.hookMethod(
            "mq.skin.resources.getValue",
            Resources::class.java,
            "getValue",
            arrayOf(Int::class.javaPrimitiveType!!, TypedValue::class.java, Boolean::class.javaPrimitiveType!!)
        ) { call ->
            val resId = call.arg(0) as? Int ?: 0
            val out = call.arg(1) as? TypedValue
            // sampled before proceeding: a nested call must not rewrite the value
            val guarded = processing.get() == true
            // proceedGuarded fills out. The hook then returns null, because getValue returns
            // nothing.
            proceedGuarded(call)
            if (guarded || out == null) return@hookMethod null
            // Only color types are changed; a reference or dimension value passes through
            // untouched. data is written only when resolve gave a different value.
            if (out.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
                val remapped = remap("res.getValue", resId, out.data, null)
                if (remapped != out.data) out.data = remapped
            }
            null
        }
        // If the class lookup throws, runCatching leaves themeClass null and this hook is skipped.
        val themeClass = runCatching { Class.forName("android.content.res.Resources\$Theme") }.getOrNull()
        if (themeClass != null) {
            MqHook.hookMethod(
                "mq.skin.theme.resolveAttribute",
                themeClass,
                "resolveAttribute",
                arrayOf(Int::class.javaPrimitiveType!!, TypedValue::class.java, Boolean::class.javaPrimitiveType!!)
            ) { call ->
                val out = call.arg(1) as? TypedValue
                val guarded = processing.get() == true
                // Unlike getValue, the original runs directly rather than under proceedGuarded,
                // and its Boolean result is returned. remapByValue has no resource id, so theme
                // colors are matched by value alone.
                val result = call.proceed()
                if (!guarded && out != null && out.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
                    val remapped = remapByValue("theme.resolveAttribute", out.data)
                    if (remapped != out.data) out.data = remapped
                }
                result
            }
        }
    }

    private fun hookPaint() {
        // A non-Int argument proceeds unchanged. Otherwise the original setter runs with the
        // remapped color in place of the caller's color.
        MqHook.hookMethod(
            "mq.skin.paint.setColor",
            Paint::class.java,
            "setColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("paint.setColor", c)))
        }
        MqHook.hookMethod(
            "mq.skin.paint.setTextColor",
            Paint::class.java,
            "setTextColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("paint.setTextColor", c)))
        }
        // The color drawColor fills with is remapped by value, the same way as the Paint setters
        // above.
        MqHook.hookMethod(
            "mq.skin.canvas.drawColor",
            Canvas::class.java,
            "drawColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("canvas.drawColor", c)))
        }
        // Rect fills: last arg is the Paint; its color is overridden for the draw, then restored
        MqHook.hookMethod(
            "mq.skin.canvas.drawRect",
            Canvas::class.java,
            "drawRect",
            arrayOf(
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Paint::class.java
            )
        ) { call -> drawWithTintedPaint(call, "canvas.drawRect") }
        // The Rect and RectF overloads take the same path, because drawWithTintedPaint takes the
        // Paint from the last argument in every overload.
        MqHook.hookMethod(
            "mq.skin.canvas.drawRectR",
            Canvas::class.java,
            "drawRect",
            arrayOf(Rect::class.java, Paint::class.java)
        ) { call -> drawWithTintedPaint(call, "canvas.drawRectR") }
        MqHook.hookMethod(
            "mq.skin.canvas.drawRectRF",
            Canvas::class.java,
            "drawRect",
            arrayOf(RectF::class.java, Paint::class.java)
        ) { call -> drawWithTintedPaint(call, "canvas.drawRectRF") }
        // The rounded-rect overload has six floats before the Paint, and it still ends with the
        // Paint that drawWithTintedPaint reads.
        MqHook.hookMethod(
            "mq.skin.canvas.drawRoundRect",
            Canvas::class.java,
            "drawRoundRect",
            arrayOf(
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
                Paint::class.java
            )
        ) { call -> drawWithTintedPaint(call, "canvas.drawRoundRect") }
    }

    private fun hookView() {
        MqHook.hookMethod(
            "mq.skin.textview.setTextColor",
            TextView::class.java,
            "setTextColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            // a forced text color wins, otherwise the value is remapped
            val forced = MqSkin.forceTextColor(c)
            // When forceTextColor returns null, the color is remapped instead. For example, a
            // color of 0 stays 0, because remapByValue skips zero.
            call.proceedWith(arrayOf<Any?>(forced ?: remapByValue("textview.setTextColor", c)))
        }
        MqHook.hookMethod(
            "mq.skin.view.setBackgroundColor",
            View::class.java,
            "setBackgroundColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("view.setBackgroundColor", c)))
        }
        // These setters are hooked as well as read back in remapDrawable, so a color set on a
        // drawable at runtime is remapped on the way in.
        MqHook.hookMethod(
            "mq.skin.gradient.setColor",
            GradientDrawable::class.java,
            "setColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("gradient.setColor", c)))
        }
        MqHook.hookMethod(
            "mq.skin.colordrawable.setColor",
            ColorDrawable::class.java,
            "setColor",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("colordrawable.setColor", c)))
        }
        // Tint colors set through setTint are remapped by value, like the other setters.
        MqHook.hookMethod(
            "mq.skin.drawable.setTint",
            Drawable::class.java,
            "setTint",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val c = call.arg(0) as? Int ?: return@hookMethod call.proceed()
            call.proceedWith(arrayOf<Any?>(remapByValue("drawable.setTint", c)))
        }
        MqHook.hookMethod(
            "mq.skin.view.setBackgroundTintList",
            View::class.java,
            "setBackgroundTintList",
            arrayOf(ColorStateList::class.java)
        ) { call ->
            val csl = call.arg(0) as? ColorStateList ?: return@hookMethod call.proceed()
            // The state list is passed with id 0, so remapCsl can only match its colors by value.
            // A null or non-list argument proceeds unchanged.
            call.proceedWith(arrayOf<Any?>(remapCsl("view.setBackgroundTintList", 0, csl, null)))
        }
    }

    // Tints the bitmap's paint, unless it already has a color filter
    private fun tintBitmapArg(call: HookCall, bIdx: Int, pIdx: Int) {
        // Returns quietly when the bitmap or Paint argument is null or of another type; for
        // example, drawBitmap with a null Paint gets no tint. A tint of 0 also leaves the Paint
        // alone. A filter that is set stays on the caller's Paint after the draw.
        runCatching {
            val bmp = call.arg(bIdx) as? Bitmap ?: return@runCatching
            val p = call.arg(pIdx) as? Paint ?: return@runCatching
            if (p.colorFilter != null) return@runCatching
            val c = tintForBitmap(bmp)
            if (c != 0) p.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP)
        }.onFailure { MqLog.v("drawBitmap tint failed: $it") }
    }

    private fun logStackOnce(tag: String, extra: String) {
        runCatching {
            // Takes the 16 frames after this method and keys them by tag plus the hash of the
            // joined text. So the same call path logs once, while each different path logs its own
            // line.
            val st = Throwable("stack").stackTrace.drop(1).take(16)
                .joinToString(" <- ") { it.toString() }
            val key = tag + "|" + st.hashCode()
            if (loggedStacks.add(key)) {
                MqLog.i("stack[$tag] $extra: $st")
            }
        }
    }

    /**
     * Keys of the stacks logStackOnce has already logged.
     */
    private val loggedStacks = HashSet<String>(64)

    /**
     * View and drawable class pairs already logged. logBackground stops adding to it after 50
     * pairs.
     */
    private val loggedBg = HashSet<String>()

    // Marker pixel colors of skin images and the role whose preview color tints them
    private val SKIN_PIXEL_ROLES: Map<Int, String> = mapOf(
        0xFFEFF4FE.toInt() to "surface"
    )
    /**
     * Weak keys let a cached tint go away once its bitmap is collected. A 0 result is cached too,
     * so a bitmap with no marker is sampled only once. Synchronized, as hooked draws run on
     * several threads.
     */
    private val skinPixelCache: MutableMap<Bitmap, Int> = Collections.synchronizedMap(WeakHashMap(32))

    // Skin image resource names and the role whose preview color tints them
    private val SKIN_IMAGE_ROLES: Map<String, String> = mapOf(
        "qui_bg_nav_primary" to "surface",
        "qui_bg_nav_secondary" to "surface",
        "qui_tab_bottom_nav_bg" to "surface_container",
        "qui_common_bg_primary_bg" to "surface",
        "qui_common_bg_chat_bg" to "surface",
        "qui_common_bg_bottom_standard_bg" to "surface_container",
        "qui_common_bg_bottom_brand_bg" to "surface",
        "qui_common_bg_nav_bottom_aio_bg" to "surface_container",
    )

    // Logs each view/drawable class pair once, up to 50 pairs
    private fun logBackground(call: HookCall, dr: Drawable) {
        runCatching {
            val v = call.thisObject as? View ?: return@runCatching
            val key = v.javaClass.name + "|" + dr.javaClass.name
            // The size check comes first, so once 50 pairs are stored even a new pair is neither
            // added nor logged. add returning false skips a pair already seen.
            if (loggedBg.size >= 50 || !loggedBg.add(key)) return@runCatching
            // A ColorDrawable is shown as eight hex digits, such as #FF000000. A gradient lists
            // its colors, or ? when reading them by reflection fails.
            val desc = when (dr) {
                is ColorDrawable -> "#" + "%08X".format(dr.color)
                is GradientDrawable -> "grad" + (gradientColors(dr)?.joinToString(",") ?: "?")
                is BitmapDrawable -> "bmp"
                else -> ""
            }
            MqLog.i("bg set: ${v.javaClass.name} <- ${dr.javaClass.simpleName} $desc")
        }.onFailure { MqLog.v("bg log failed: $it") }
    }

    /**
     * Applies the corner radius first, then handles color by drawable kind. ColorDrawable and
     * single-color GradientDrawable go through MqSkin.resolve with the id. LayerDrawable recurses
     * into each layer with the same id and site, and bitmap-backed kinds go to tintWhiteBitmap.
     * Unlike remap, these resolve calls do not set processing, and they record colors even when
     * the value is 0.
     */
    private fun remapDrawable(site: String, id: Int, dr: Drawable, res: Resources? = null) {
        runCatching {
            applyCornerRadius(id, dr, res)
            when (dr) {
                is ColorDrawable -> {
                    val color = dr.color
                    MqCensus.record(site, color)
                    val resolved = MqSkin.resolve(id, color, null)
                    // The drawable is written only when resolve changed the color; an equal result
                    // leaves it untouched.
                    if (resolved != color) dr.color = resolved
                }
                is GradientDrawable -> {
                    val colors = gradientColors(dr)
                    // only single-color gradients are remapped
                    if (colors != null && colors.size == 1) {
                        val color = colors[0]
                        MqCensus.record(site, color)
                        val resolved = MqSkin.resolve(id, color, null)
                        if (resolved != color) dr.setColor(resolved)
                    }
                }
                is LayerDrawable -> {
                    for (i in 0 until dr.numberOfLayers) {
                        dr.getDrawable(i)?.let { remapDrawable(site, id, it, res) }
                    }
                }
                is BitmapDrawable -> tintWhiteBitmap(site, dr.bitmap, dr)
                is NinePatchDrawable -> ninePatchBitmap(dr)?.let { tintWhiteBitmap(site, it, dr) }
                else -> qqBitmapOf(dr)?.let { tintWhiteBitmap(site, it, dr) }
            }
        }.onFailure { MqLog.v("drawable remap failed: $it") }
    }

    // Tints drawables loaded from the skin image resources listed in SKIN_IMAGE_ROLES
    private fun applySkinImageTint(id: Int, dr: Drawable, res: Resources?) {
        runCatching {
            // A Resources object is needed to name the id. With id 0 or an unknown id,
            // getResourceName throws and the method ends without a tint.
            if (!MqSkin.enabled() || res == null) return@runCatching
            val name = runCatching { res.getResourceName(id) }.getOrElse { return }
            // Only the entry name after the last slash is matched, so a full name ending in
            // drawable/qui_bg_nav_primary maps to the surface role.
            val key = name.substringAfterLast('/')
            val role = SKIN_IMAGE_ROLES[key] ?: return@runCatching
            val c = MqSkin.previewColor(role)
            // A preview color of 0 counts as no color and leaves the drawable unfiltered. SRC_ATOP
            // paints the role color only where the drawable has pixels.
            if (c != 0) {
                dr.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP)
                MqCensus.record("skin.$key", c)
            }
        }.onFailure { MqLog.v("skin image tint failed: $it") }
    }

    /**
     * A BitmapDrawable is sampled for marker pixels, a LayerDrawable recurses into each layer, and
     * other kinds are left alone. Nothing happens while MqSkin is not enabled.
     */
    private fun applySkinPixelTint(dr: Drawable) {
        runCatching {
            if (!MqSkin.enabled()) return@runCatching
            if (dr is BitmapDrawable) {
                tintBitmap(dr)
                return@runCatching
            }
            if (dr is LayerDrawable) {
                for (i in 0 until dr.numberOfLayers) {
                    dr.getDrawable(i)?.let { applySkinPixelTint(it) }
                }
            }
        }.onFailure { MqLog.v("skin pixel tint failed: $it") }
    }

    private fun tintBitmap(bd: BitmapDrawable) {
        runCatching {
            val bmp = bd.bitmap ?: return@runCatching
            val c = tintForBitmap(bmp)
            if (c != 0) bd.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP)
        }.onFailure { MqLog.v("skin bitmap tint failed: $it") }
    }

    // Samples a 4x4 grid for a marker pixel; the result (0 = no tint) is cached per bitmap
    private fun tintForBitmap(bmp: Bitmap): Int {
        // A cached value returns at once, including 0 for a bitmap already found to have no
        // marker.
        skinPixelCache[bmp]?.let { return it }
        var tint = 0
        try {
            // Samples x at 0, w/4, w/2 and w-1, and y the same way. For example, a 100x8 bitmap
            // checks x 0, 25, 50, 99 and y 0, 2, 4, 7. Small sizes repeat coordinates: a width of
            // 2 gives 0, 0, 1, 1.
            if (bmp.width >= 2 && bmp.height >= 1 && !bmp.isRecycled) {
                val xs = intArrayOf(0, bmp.width / 4, bmp.width / 2, bmp.width - 1)
                val ys = intArrayOf(0, bmp.height / 4, bmp.height / 2, bmp.height - 1)
                search@ for (x in xs) for (y in ys) {
                    val px = try {
                        bmp.getPixel(x, y)
                    } catch (e: Throwable) {
                        continue
                    }
                    // Every sampled pixel is recorded before matching, up to 16 for each bitmap
                    // that is not yet cached.
                    MqCensus.record("drawbmp", px)
                    // A match needs the exact ARGB value, alpha included. A marker whose role has
                    // a zero preview color does not stop the search.
                    val role = SKIN_PIXEL_ROLES[px] ?: continue
                    val c = MqSkin.previewColor(role)
                    if (c != 0) {
                        MqCensus.record("skinpx", c)
                        tint = c
                        break@search
                    }
                }
            }
        } catch (e: Throwable) {
        }
        // The result is cached even when an exception cut sampling short, and in that case it is
        // usually 0.
        skinPixelCache[bmp] = tint
        return tint
    }

    // Raises small, non-zero corner radii of rectangle GradientDrawables to the mq_corner_radius setting (dp)
    private fun applyCornerRadius(id: Int, dr: Drawable, res: Resources?) {
        runCatching {
            val radius = MqSettingsClient.int(MqConfig.KEY_CORNER_RADIUS, 0)
            // A setting of 0 or below turns corner widening off.
            if (radius <= 0) return@runCatching
            // Falls back to the current application's Resources when the caller gave none, and
            // stops when neither exists.
            val r = res ?: MqApp.currentApplication()?.resources ?: return@runCatching
            val density = r.displayMetrics.density
            if (density <= 0f) return@runCatching
            // The setting is in dp. For example, 12 at density 2.75 gives 33 px.
            val px = radius * density
            if (dr is GradientDrawable) {
                val current = dr.cornerRadius
                // Only rectangles whose radius is above 0 and below the target are raised. For
                // example, a 4 px corner becomes 33 px, while a square corner of 0 or a 40 px
                // corner stays as it is. The old radius, truncated to Int, is recorded under
                // corner.<setting>.
                if (!(current <= 0f) && !(current >= px) && dr.shape == GradientDrawable.RECTANGLE) {
                    dr.cornerRadius = px
                    MqCensus.record("corner.$radius", current.toInt())
                }
            } else if (dr is LayerDrawable) {
                // Layers recurse with the Resources already chosen, so the application fallback is
                // looked up only once.
                for (i in 0 until dr.numberOfLayers) {
                    dr.getDrawable(i)?.let { applyCornerRadius(id, it, r) }
                }
            }
        }.onFailure { MqLog.v("corner radius failed: $it") }
    }

    /**
     * Runs the original with processing set, so any remap, remapCsl or remapByValue call nested
     * inside returns colors untouched. If the flag is already set, it proceeds without touching
     * it, and the outer caller clears it later. The finally clears the flag even when the original
     * throws.
     */
    private fun proceedGuarded(call: HookCall): Any? {
        if (processing.get() == true) return call.proceed()
        processing.set(true)
        try {
            return call.proceed()
        } finally {
            processing.set(false)
        }
    }

    private fun hookDrawables() {
        MqHook.hookMethod(
            "mq.skin.resources.getDrawable",
            Resources::class.java,
            "getDrawable",
            arrayOf(Int::class.javaPrimitiveType!!)
        ) { call ->
            val id = call.arg(0) as? Int ?: 0
            val dr = proceedGuarded(call) as? Drawable ?: return@hookMethod null
            // The Resources object is passed so that applyCornerRadius and applySkinImageTint can
            // look up the id's name.
            remapDrawable("res.getDrawable", id, dr, call.thisObject as? Resources)
            // Runs after remapDrawable, so a role tint replaces any filter that tintWhiteBitmap
            // set on the same drawable.
            applySkinImageTint(id, dr, call.thisObject as? Resources)
            dr
        }
        MqHook.hookMethod(
            "mq.skin.resources.getDrawableTheme",
            Resources::class.java,
            "getDrawable",
            arrayOf(Int::class.javaPrimitiveType!!, Resources.Theme::class.java)
        ) { call ->
            val id = call.arg(0) as? Int ?: 0
            val dr = proceedGuarded(call) as? Drawable ?: return@hookMethod null
            remapDrawable("res.getDrawableTheme", id, dr, call.thisObject as? Resources)
            applySkinImageTint(id, dr, call.thisObject as? Resources)
            dr
        }
        MqHook.hookMethod(
            "mq.skin.view.setBackground",
            View::class.java,
            "setBackground",
            arrayOf(Drawable::class.java)
        ) { call ->
            val dr = call.arg(0) as? Drawable ?: return@hookMethod call.proceed()
            logBackground(call, dr)
            // A background drawable has no id here, so its colors are matched by value, and corner
            // widening uses the application's Resources.
            remapDrawable("view.setBackground", 0, dr)
            applySkinPixelTint(dr)
            // The original runs with the same drawable, now changed. The hook then returns null,
            // because setBackground returns nothing.
            call.proceed()
            null
        }
        // Each drawBitmap overload tints its Paint in place before the draw. The Paint index is 3
        // for the four-argument forms and 2 for the Matrix form.
        MqHook.hookMethod(
            "mq.skin.canvas.drawBitmapRect",
            Canvas::class.java,
            "drawBitmap",
            arrayOf(Bitmap::class.java, Rect::class.java, Rect::class.java, Paint::class.java)
        ) { call -> tintBitmapArg(call, 0, 3); call.proceed(); null }
        MqHook.hookMethod(
            "mq.skin.canvas.drawBitmapXY",
            Canvas::class.java,
            "drawBitmap",
            arrayOf(Bitmap::class.java, Float::class.javaPrimitiveType!!, Float::class.javaPrimitiveType!!, Paint::class.java)
        ) { call -> tintBitmapArg(call, 0, 3); call.proceed(); null }
        MqHook.hookMethod(
            "mq.skin.canvas.drawBitmapMatrix",
            Canvas::class.java,
            "drawBitmap",
            arrayOf(Bitmap::class.java, Matrix::class.java, Paint::class.java)
        ) { call -> tintBitmapArg(call, 0, 2); call.proceed(); null }
        MqHook.hookMethod(
            "mq.skin.canvas.drawBitmapRectF",
            Canvas::class.java,
            "drawBitmap",
            arrayOf(Bitmap::class.java, RectF::class.java, RectF::class.java, Paint::class.java)
        ) { call -> tintBitmapArg(call, 0, 3); call.proceed(); null }
        MqHook.hookMethod(
            "mq.skin.canvas.drawBitmapRectRectF",
            Canvas::class.java,
            "drawBitmap",
            arrayOf(Bitmap::class.java, Rect::class.java, RectF::class.java, Paint::class.java)
        ) { call -> tintBitmapArg(call, 0, 3); call.proceed(); null }
        hookRecordingCanvas()
        hookDrawableDraw()
        MqHook.hookMethod(
            "mq.skin.canvas.drawBitmapRectFRect",
            Canvas::class.java,
            "drawBitmap",
            arrayOf(Bitmap::class.java, RectF::class.java, Rect::class.java, Paint::class.java)
        ) { call -> tintBitmapArg(call, 0, 3); call.proceed(); null }
    }

    /**
     * getResourceId returns 0 when the entry is not a reference. Any throw, such as from a
     * recycled array, also gives 0.
     */
    private fun taResourceId(ta: TypedArray?, index: Int): Int =
        runCatching { ta?.getResourceId(index, 0) ?: 0 }.getOrDefault(0)

    private fun taResources(ta: TypedArray?): Resources? =
        runCatching { ta?.resources }.getOrNull()

    // The bitmap of a NinePatchDrawable is only reachable through its private field
    private fun ninePatchBitmap(dr: NinePatchDrawable): Bitmap? =
        runCatching {
            val f = NinePatchDrawable::class.java.getDeclaredField("mBitmap")
            f.isAccessible = true
            f.get(dr) as? Bitmap
        }.getOrNull()

    // Other drawables: a public no-arg getBitmap() found by reflection, if any
    private fun qqBitmapOf(dr: Drawable): Bitmap? = runCatching {
        // Searches public methods, inherited ones included, and takes the first match. A result
        // that is not a Bitmap gives null.
        val m = dr.javaClass.methods.firstOrNull { it.name == "getBitmap" && it.parameterCount == 0 }
            ?: return@runCatching null
        m.isAccessible = true
        m.invoke(dr) as? Bitmap
    }.getOrNull()

    // Samples a 5x5 grid and returns the first marker pixel found, or 0
    private fun drawableHitPixel(dr: Drawable): Int {
        return runCatching {
            // Only bitmap and nine-patch drawables have pixels to read here; any other kind
            // returns 0.
            val bmp = when (dr) {
                is BitmapDrawable -> dr.bitmap
                is NinePatchDrawable -> ninePatchBitmap(dr)
                else -> null
            } ?: return@runCatching 0
            if (bmp.isRecycled || bmp.width < 2 || bmp.height < 2) return@runCatching 0
            // Samples a 5x5 grid at quarter steps. For example, a width of 100 samples x at 0, 25,
            // 50, 75 and 99.
            val xs = intArrayOf(0, bmp.width / 4, bmp.width / 2, bmp.width * 3 / 4, bmp.width - 1)
            val ys = intArrayOf(0, bmp.height / 4, bmp.height / 2, bmp.height * 3 / 4, bmp.height - 1)
            for (x in xs) for (y in ys) {
                val px = try {
                    bmp.getPixel(x, y)
                } catch (e: Throwable) {
                    continue
                }
                // Unlike tintForBitmap, nothing is cached, so each draw samples again. A marker
                // pixel returns before it is recorded, while every non-marker pixel sampled before
                // it is recorded.
                if (SKIN_PIXEL_ROLES[px] != null) return@runCatching px
                MqCensus.record("drawable.px", px)
            }
            0
        }.getOrDefault(0)
    }

    private fun hookDrawableDraw() {
        hookDrawableClass("mq.skin.bitmapdrawable.draw", BitmapDrawable::class.java)
        hookDrawableClass("mq.skin.ninepatchdrawable.draw", NinePatchDrawable::class.java)
    }

    // Drawables showing a marker pixel get the role's preview color as color filter when drawn
    private fun hookDrawableClass(id: String, cls: Class<out Drawable>) {
        // The check runs inside runCatching, so a failure in it still lets the original draw run.
        // If thisObject is not a Drawable, the hook returns the proceed result right away.
        MqHook.hookMethod(id, cls, "draw", arrayOf(Canvas::class.java)) { call ->
            runCatching {
                val dr = call.thisObject as? Drawable ?: return@hookMethod call.proceed()
                val px = drawableHitPixel(dr)
                if (px != 0) {
                    MqCensus.record("drawable.draw", px)
                    // Logs the stack only once for each call path that draws a matching drawable.
                    logStackOnce("drawable.hit", "${dr.javaClass.name} px=${Integer.toHexString(px)}")
                    val role = SKIN_PIXEL_ROLES[px] ?: return@runCatching
                    val c = MqSkin.previewColor(role)
                    if (c != 0) {
                        // The filter is set on the drawable itself and stays after this draw. The
                        // next draw checks the pixels again.
                        dr.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP)
                        MqCensus.record("skin.$role", c)
                    }
                }
            }
            call.proceed()
            null
        }
    }

    private fun hookRecordingCanvas() {
        // When the class cannot be loaded, the whole RecordingCanvas group is skipped with a
        // warning.
        val rcClass = runCatching { Class.forName("android.graphics.RecordingCanvas") }.getOrElse {
            MqLog.w("RecordingCanvas unavailable: $it"); return
        }
        runCatching {
            // Logs the sorted signatures of the draw methods. A failure here does not stop the
            // hooks below.
            val draws = rcClass.declaredMethods.filter { it.name.startsWith("draw") }
                .map { it.name + it.parameterTypes.contentToString() }.sorted()
            MqLog.i("RecordingCanvas methods: ${draws.joinToString(" | ")}")
        }.onFailure { MqLog.w("RecordingCanvas scan failed: $it") }
        // drawBitmap overloads: parameter types, index of the Paint argument, hook id suffix
        listOf(
            Triple(arrayOf<Class<*>>(Bitmap::class.java, Rect::class.java, Rect::class.java, Paint::class.java), 3, "rect"),
            Triple(arrayOf<Class<*>>(Bitmap::class.java, RectF::class.java, RectF::class.java, Paint::class.java), 3, "rectf"),
            Triple(arrayOf<Class<*>>(Bitmap::class.java, Matrix::class.java, Paint::class.java), 2, "matrix"),
            Triple(arrayOf<Class<*>>(Bitmap::class.java, Float::class.java, Float::class.java, Paint::class.java), 3, "xy"),
        ).forEach { (args, paintIdx, tag) ->
            val name = "mq.skin.recordingcanvas.drawBitmap.$tag"
            runCatching {
                // Each overload is looked up and hooked on its own, so a missing one only logs a
                // warning and the rest still install. hookMethod returning false is logged as
                // missing too.
                val m = rcClass.getDeclaredMethod("drawBitmap", *args)
                m.isAccessible = true
                val ok = MqHook.hookMethod(name, m) { call ->
                    tintBitmapArg(call, 0, paintIdx)
                    call.proceed()
                    null
                }
                if (!ok) MqLog.w("hook target missing: $name")
            }.onFailure { MqLog.w("hook target missing: $name (${it.javaClass.simpleName})") }
        }
    }

    // True when at least 90% of a sampled grid is opaque (alpha >= 240) and near white
    private fun isNearWhite(bmp: Bitmap): Boolean {
        runCatching {
            val w = bmp.width; val h = bmp.height
            if (w <= 0 || h <= 0) return false
            // Steps of a quarter of each side give about 16 samples, more when a side is not a
            // multiple of 4. For example, a 10x10 bitmap steps by 2 and samples 25 pixels.
            val sx = (w / 4).coerceAtLeast(1); val sy = (h / 4).coerceAtLeast(1)
            var white = 0; var total = 0
            for (y in 0 until h step sy) for (x in 0 until w step sx) {
                val px = bmp.getPixel(x, y)
                if ((px ushr 24) >= 240 && Color.red(px) >= 0xF0 && Color.green(px) >= 0xF0 &&
                    Color.blue(px) >= 0xF0) white++
                total++
            }
            // Uses an integer percent: 14 white out of 16 gives 87 and fails, while 15 out of 16
            // gives 93 and passes.
            return total > 0 && white * 100 / total >= 90
        }.onFailure { return false }
        // Reached only after runCatching failed, for example when getPixel throws on a recycled
        // bitmap.
        return false
    }

    private fun tintWhiteBitmap(site: String, bmp: Bitmap?, dr: Drawable) {
        runCatching {
            if (bmp == null || !isNearWhite(bmp)) return
            // Resolves -1, the ARGB value of opaque white, with no id, so the tint follows
            // whatever white maps to. An unchanged -1, or 0, means no tint.
            val c = MqSkin.resolve(0, -1, null)
            if (c == -1 || c == 0) return
            // SRC_IN keeps the bitmap's alpha and replaces its color
            dr.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN)
            // Recorded under the caller's site plus .bitmapWhite, so census entries show which
            // hook produced the tint.
            MqCensus.record("$site.bitmapWhite", c)
        }.onFailure { MqLog.v("white bitmap tint failed: $it") }
    }

    /**
     * Reads GradientDrawable's internal state object and its colors field by reflection. A missing
     * field or a type mismatch gives null.
     */
    private fun gradientColors(dr: GradientDrawable): IntArray? {
        return runCatching {
            val f = GradientDrawable::class.java.getDeclaredField("mGradientState")
            f.isAccessible = true
            val st = f.get(dr) ?: return@runCatching null
            val cf = st.javaClass.getDeclaredField("colors")
            cf.isAccessible = true
            cf.get(st) as? IntArray
        }.getOrNull()
    }

    /**
     * A color of 0 is returned at once and not recorded. Other colors are recorded even under the
     * recursion guard, so nested lookups still show up in MqCensus. If resolve throws, the
     * original color is returned.
     */
    private fun remap(site: String, id: Int, color: Int, res: Resources?): Int {
        if (color == 0) return color
        MqCensus.record(site, color)
        if (processing.get() == true) return color // recursion guard
        processing.set(true)
        return try {
            MqSkin.resolve(id, color, res)
        } catch (t: Throwable) {
            color
        } finally {
            processing.set(false)
        }
    }

    private fun drawWithTintedPaint(call: HookCall, site: String): Any? {
        // Only the last argument is checked, which is the Paint in every hooked drawRect and
        // drawRoundRect overload. Without a Paint there, the original runs unchanged.
        val paint = call.args.lastOrNull() as? Paint ?: return call.proceed()
        // Bitmap shader fills: near-white bitmaps get a temporary color filter
        if (paint.shader != null) {
            val bmp = (paint.shader as? BitmapShader)?.let {
                runCatching {
                    // The BitmapShader's bitmap is read from its private mBitmap field. If that
                    // fails, bmp stays null and the draw proceeds unchanged.
                    val f = BitmapShader::class.java.getDeclaredField("mBitmap")
                    f.isAccessible = true
                    f.get(it) as? Bitmap
                }.getOrNull()
            }
            if (bmp != null && isNearWhite(bmp)) {
                val c = MqSkin.resolve(0, -1, null)
                if (c != 0 && c != -1) {
                    // The Paint's own filter is saved and restored in finally, so the tint lasts
                    // only for this draw, even if the draw throws.
                    val original = paint.colorFilter
                    paint.colorFilter = PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN)
                    try { return call.proceed() } finally { paint.colorFilter = original }
                }
            }
            return call.proceed()
        }
        val color = paint.color
        // Translucent fills pass through; for example, 0x80FFFFFF has alpha 0x80 and is drawn as
        // it is.
        if (color ushr 24 != 0xFF) return call.proceed()
        // only opaque near-white fills, each channel at least 0xF0, are remapped
        if (Color.red(color) < 0xF0 || Color.green(color) < 0xF0 || Color.blue(color) < 0xF0) return call.proceed()
        // For example, 0xFFF5F5F5 passes both checks and is resolved by value. If resolve returns
        // it unchanged, the Paint is never touched.
        val nc = remapByValue(site, color)
        if (nc == color) return call.proceed()
        paint.color = nc
        // The color is restored in finally, under the processing flag so the hooked setter does
        // not remap it again, and the caller's Paint keeps its own value after the draw.
        try { return call.proceed() } finally {
            processing.set(true); paint.color = color; processing.set(false)
        }
    }

    /**
     * Works like remap, but with id 0 and no Resources, so MqSkin.resolve can only match on the
     * color itself.
     */
    private fun remapByValue(site: String, color: Int): Int {
        if (color == 0) return color
        MqCensus.record(site, color)
        if (processing.get() == true) return color
        processing.set(true)
        return try {
            MqSkin.resolve(0, color, null)
        } catch (t: Throwable) {
            color
        } finally {
            processing.set(false)
        }
    }

    /**
     * Only the default color is recorded, and it is recorded even when the guard skips mapping. If
     * mapping throws, the original list is returned.
     */
    private fun remapCsl(site: String, id: Int, csl: ColorStateList, res: Resources?): ColorStateList {
        MqCensus.record(site, csl.defaultColor)
        if (processing.get() == true) return csl
        processing.set(true)
        return try {
            MqColorStateList.map(csl) { MqSkin.resolve(id, it, res) }
        } catch (t: Throwable) {
            csl
        } finally {
            processing.set(false)
        }
    }
}
