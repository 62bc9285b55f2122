/*
 * Recolors the chat list by hooking two host methods. The first is the color lookup in the chats
 * color cache, whose returned color int is remapped per resource id to a skin role color. The
 * second is the row background binder, after which white layers of the row's state selector are
 * replaced with the skin surface color. Install clears the color cache once so colors cached
 * before the hook are looked up again. After a skin switch, invalidate clears resource and color
 * caches, then posts a data-set refresh to the list holding the last bound row.
 */
package io.github.elvoto.qqmoremd.core

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.content.Context
import android.view.View
import android.view.ViewParent
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier

object MqChatsListBgHook {
    private const val TAG = "mq.chats.bg"

    private const val CLS_COLOR_CACHE =
        "com.tencent.qqnt.chats.utils.ChatsColorCache"
    private const val CLS_ITEM_BG =
        "com.tencent.qqnt.chats.core.itempart.background.b"
    private const val CLS_ITEM_DATA =
        "com.tencent.qqnt.chats.core.adapter.itemdata.j"

    @Volatile
    private var installed = false

    @Volatile
    private var cacheClass: Class<*>? = null

    // Short token names mapped to skin roles; these take precedence over the skin map.
    private val ROLE_OVERRIDES: Map<String, String> = mapOf(
        "fill_light_primary" to "surface",
        "fill_light_primary_pressed" to "surface_variant",
    )

    /**
     * Weak so a detached row can be collected; only the most recently bound row is kept, and
     * invalidate uses it to find the list.
     */
    private var lastRow: WeakReference<View>? = null
    /**
     * Resource ids the color hook has already logged; with logBudget, each id is logged once and
     * at most 24 lines are written, a budget shared by the color and row hooks.
     */
    private val loggedIds = HashSet<Int>()
    private var logBudget = 24

    @Synchronized
    fun install(cl: ClassLoader) {
        if (installed) return
        // Set before the class lookup, so a missing cache class still counts as installed and
        // later install calls return at once.
        installed = true

        val cache = loadClass(cl, CLS_COLOR_CACHE)
        if (cache == null) {
            MqLog.w("$TAG: ChatsColorCache not found")
            return
        }

        val colorOk = hookColorGate(cache)
        val rowOk = hookRowBackground(cl)
        clearColorCache(cache)
        MqLog.i("$TAG installed: color=$colorOk row=$rowOk")
    }

    // Hooks ChatsColorCache.m(Context, int) and remaps the returned color by resource id.
    private fun hookColorGate(cache: Class<*>): Boolean {
        // Hooks the overload taking a Context and a primitive int resource id; the original runs
        // first, and a zero id or zero color is returned unchanged, so fully transparent results
        // are never remapped.
        return MqHook.hookMethod(
            "$TAG.color",
            cache,
            "m",
            arrayOf(Context::class.java, Int::class.javaPrimitiveType!!)
        ) { chain ->
            val original = (chain.proceed() as? Int) ?: 0
            val resId = (chain.arg(1) as? Int) ?: 0
            if (resId == 0 || original == 0) {
                original
            } else {
                val mapped = mapChatsColor(resId, original)
                // The budget is checked first, and add returns false for an id already seen, so
                // repeated ids spend no budget.
                if (logBudget > 0 && loggedIds.add(resId)) {
                    logBudget--
                    MqLog.i(
                        "$TAG.color resId=0x${Integer.toHexString(resId)} " +
                            "orig=0x${Integer.toHexString(original)} -> 0x${Integer.toHexString(mapped)}"
                    )
                }
                mapped
            }
        }
    }

    // Retints the row background right after the original binding method has applied it.
    private fun hookRowBackground(cl: ClassLoader): Boolean {
        // Either class missing makes the row hook report false without hooking anything.
        val rowCls = loadClass(cl, CLS_ITEM_BG) ?: return false
        val itemDataCls = loadClass(cl, CLS_ITEM_DATA) ?: return false

        return MqHook.hookMethod(
            "$TAG.row",
            rowCls,
            "a",
            arrayOf(itemDataCls, View::class.java)
        ) { chain ->
            val rowView = chain.arg(1) as? View
            // Runs the host binding first because it sets the row background; a retint done before
            // it would be overwritten.
            chain.proceed()
            if (rowView != null) {
                lastRow = WeakReference(rowView)
                retintRowBackground(rowView)
                if (logBudget > 0) {
                    logBudget--
                    val bg = rowView.background
                    val cls = bg?.javaClass?.name ?: "null"
                    val status = describeDrawable(bg)
                    val tint = rowView.backgroundTintList?.defaultColor?.let { hex(it) } ?: "null"
                    MqLog.i("$TAG.row bg=$cls $status tint=$tint")
                }
            }
            // The hook yields null instead of the host result.
            null
        }
    }

    /**
     * Renders a drawable for the row log: a color as #AARRGGBB, a selector as its layer colors in
     * state order with non-color layers shown as #00000000, anything else as its class name.
     */
    private fun describeDrawable(drawable: Drawable?): String {
        if (drawable == null) return "null"
        if (drawable is ColorDrawable) {
            return "ColorDrawable ${hex(drawable.color)}"
        }
        if (drawable is StateListDrawable) {
            val sb = StringBuilder("StateListDrawable[")
            val n = drawable.stateCount
            for (i in 0 until n) {
                if (i > 0) sb.append(", ")
                val child = drawable.getStateDrawable(i)
                sb.append(hex((child as? ColorDrawable)?.color ?: 0))
            }
            sb.append("]")
            return sb.toString()
        }
        return drawable.javaClass.name
    }

    private fun mapChatsColor(resId: Int, original: Int): Int {
        // Returns the host color unchanged when skinning is off or no application is available.
        if (!MqSkin.enabled()) return original
        val context = MqApp.currentApplication() ?: return original
        val res = context.resources
        // The name comes from the skin map first, then from the app resources; a name with a slash
        // keeps only what follows the first slash.
        val entry = skinMapName(resId) ?: resourceEntryName(res, resId)
        val token = entry?.let { if (it.contains("/")) it.substringAfter("/") else it }
        val shortToken = token?.let { shortTokenName(it) }
        // Role precedence is ROLE_OVERRIDES on the short name, then the skin map role for the id,
        // then the role MqQuiHook gives the full token; e.g. qui_common_fill_light_primary
        // shortens to fill_light_primary and maps to surface.
        val role = shortToken?.let { ROLE_OVERRIDES[it] }
            ?: (skinMapRole(resId) ?: token?.let { MqQuiHook.roleForToken(it) })

        if (debugBudget > 0) {
            debugBudget--
            MqLog.i(
                "$TAG.map resId=0x${Integer.toHexString(resId)} entry=$entry " +
                    "token=$token short=$shortToken role=$role " +
                    "override=${shortToken?.let { ROLE_OVERRIDES[it] }} " +
                    "tokenRole=${token?.let { MqQuiHook.roleForToken(it) }} " +
                    "mapRole=${skinMapRole(resId)}"
            )
        }

        // With no role, MqSkin.resolve decides the color from the id.
        if (role == null) return MqSkin.resolve(resId, original, res)
        val managed = MqSkin.previewColor(role)
        // A zero preview color means the role has no managed value, so the host color stands.
        if (managed == 0) return original
        // Keeps the managed RGB and the host alpha: managed 0xFF112233 with original 0x80FFFFFF
        // gives 0x80112233.
        return managed and 0x00FFFFFF or (original and 0xFF000000.toInt())
    }

    private fun skinMapName(resId: Int): String? {
        val map = MqSkin.skinMap() ?: return null
        return map.idNames[resId]
    }

    private fun skinMapRole(resId: Int): String? {
        val map = MqSkin.skinMap() ?: return null
        return map.idRoles[resId]
    }

    // Rebuilds the row's state selector with every white layer replaced by the skin's
    // surface color.
    private fun retintRowBackground(root: View) {
        try {
            val bg = root.background ?: return
            val slist = bg as? StateListDrawable ?: return
            val count = slist.stateCount
            if (count == 0) return

            // Layers that are not ColorDrawables are recorded as 0.
            val colors = IntArray(count)
            for (i in 0 until count) {
                val child = slist.getStateDrawable(i)
                colors[i] = (child as? ColorDrawable)?.color ?: 0
            }
            // Only a layer that is exactly opaque white triggers the rebuild; a translucent white
            // leaves the background as it is.
            val hasWhiteLayer = colors.any { it == Color.WHITE }
            if (!hasWhiteLayer) return

            // Role overriding fill_light_primary, with a fixed fallback role.
            val role = ROLE_OVERRIDES["fill_light_primary"] ?: "surface_container_low"
            val managed = MqSkin.previewColor(role)
            if (managed == 0) return

            // A new selector is built rather than editing the old one, and states are added in
            // their original order because a selector picks the first matching state set.
            val rebuilt = StateListDrawable()
            for (i in 0 until count) {
                val stateSet = slist.getStateSet(i)
                val child = slist.getStateDrawable(i)
                val color = colors[i]
                val drawable: Drawable? = when (color) {
                    Color.WHITE -> ColorDrawable(managed)
                    // Color 0 covers both non-color layers and transparent ColorDrawables, which
                    // keep their original drawable object.
                    0 -> child
                    else -> ColorDrawable(color)
                }
                rebuilt.addState(stateSet, drawable)
            }
            root.background = rebuilt
        } catch (error: Throwable) {
            // Any failure leaves the background as the host set it.
            MqLog.v("$TAG: row retint skipped: $error")
        }
    }

    /**
     * Clears the color cache through p(), or failing that by nulling the static
     * Integer and ColorStateList fields.
     */
    private fun clearColorCache(cache: Class<*>) {
        // When p() can be invoked, the field fallback is skipped.
        if (invokeOfficialClear(cache)) {
            MqLog.i("$TAG: ChatsColorCache cache cleared via p()")
            return
        }
        try {
            var cleared = 0
            for (field in cache.declaredFields) {
                // Only static fields declared as boxed Integer or ColorStateList are nulled;
                // primitive int fields and instance fields are left alone.
                if (!Modifier.isStatic(field.modifiers)) continue
                val type = field.type.name
                if (type == "java.lang.Integer" || type == "android.content.res.ColorStateList") {
                    field.isAccessible = true
                    field.set(null, null)
                    cleared++
                }
            }
            MqLog.i("$TAG: ChatsColorCache cache cleared ($cleared fields)")
        } catch (error: Throwable) {
            MqLog.w("$TAG: cache clear failed: $error")
        }
    }

    private fun invokeOfficialClear(cache: Class<*>): Boolean {
        // A static p() is invoked with no receiver; otherwise static field a is the receiver, and
        // a null a or any throw returns false so the field fallback runs.
        val clear = MqReflect.findMethodByName(cache, "p") ?: return false
        return try {
            clear.isAccessible = true
            if (Modifier.isStatic(clear.modifiers)) {
                clear.invoke(null)
            } else {
                val singleton = MqReflect.staticField(cache, "a") ?: return false
                clear.invoke(singleton)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    // After a skin switch: clear caches and rebind the live chat list.
    fun invalidate() {
        // Resource hook caches and the color cache are cleared before the rebind, so rebound rows
        // look their colors up again.
        try {
            MqResHook.invalidate()
            val app = MqApp.currentApplication()
            val cache = if (app != null) loadClass(app.classLoader, CLS_COLOR_CACHE) else null
            if (cache != null) clearColorCache(cache)
            rebindList()
        } catch (error: Throwable) {
            MqLog.w("$TAG: invalidate failed: $error")
        }
    }

    private fun rebindList() {
        // Nothing is rebound if no row has been bound yet or the row was collected.
        val row = lastRow?.get() ?: return
        // Posted to the row's queue, so the adapter is notified on the thread that owns the view.
        row.post {
            try {
                val list = findRecyclerView(row) ?: return@post
                // getAdapter and notifyDataSetChanged are looked up by name; an ancestor without
                // them lands in the catch and is skipped.
                val adapter = list.javaClass.getMethod("getAdapter").invoke(list) ?: return@post
                adapter.javaClass.getMethod("notifyDataSetChanged").invoke(adapter)
                MqLog.i("$TAG: chat list rebound")
            } catch (error: Throwable) {
                MqLog.v("$TAG: rebind skipped: $error")
            }
        }
    }

    private fun findRecyclerView(view: View): View? {
        var parent: ViewParent? = view.parent
        while (parent != null) {
            // Returns the nearest ancestor whose class name contains RecyclerView, which includes
            // subclasses named that way, or null if there is none.
            if (parent is View && parent.javaClass.name.contains("RecyclerView")) return parent
            parent = parent.parent
        }
        return null
    }

    private fun resourceEntryName(res: Resources, id: Int): String? {
        return try {
            // Returns null for ids the resources don't know instead of throwing.
            res.getResourceEntryName(id)
        } catch (_: Throwable) {
            null
        }
    }

    private fun hex(color: Int) = String.format("#%08X", color)

    /**
     * qui_common_ is removed everywhere; for button tokens only qui_ is removed, so
     * qui_button_bg.xml becomes button_bg, with every .xml then dropped.
     */
    private fun shortTokenName(token: String): String {
        val stripped = when {
            token.contains("qui_common_") -> token.replace("qui_common_", "")
            token.contains("qui_button_") -> token.replace("qui_", "")
            else -> token
        }
        return stripped.replace(".xml", "")
    }

    /**
     * Separate budget of 24 debug lines for mapChatsColor, spent per call rather than per id.
     */
    private var debugBudget = 24

    private fun loadClass(cl: ClassLoader, name: String): Class<*>? {
        return try {
            // Loads the class without running its static initializers.
            Class.forName(name, false, cl)
        } catch (error: Throwable) {
            MqLog.w("$TAG: class missing $name")
            null
        }
    }
}
