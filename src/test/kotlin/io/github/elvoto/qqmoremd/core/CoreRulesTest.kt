/*
 * Checks the module's core rules one by one, each test calling a single component with crafted
 * input. Covered are how MqConfig readers treat wrong-typed values, how MqSkinMap parses its JSON,
 * how MqSkin resolves colours and which gates stop it, MqTone's lightness roles, MqColorStateList
 * mapping, the QUI token fallback, hook registration through MqHook and the settings provider.
 * Several tests change shared singleton state (MqSkin's module-UI and own-resources marks,
 * MqSettingsClient values, MqHook's attached framework), so each one sets what it needs before
 * asserting.
 */
package io.github.elvoto.qqmoremd.core

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import io.github.elvoto.qqmoremd.ui.UiStyle
import io.github.elvoto.qqmoremd.ui.normalizeSeedHex
import io.github.elvoto.qqmoremd.ui.parseSeedHex
import io.github.libxposed.standin.StandinFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun configReadersKeepDefaultsOnlyForAbsentKeys() {
        val p = MqConfig.prefs(app)
        p.edit().putString("s", "x").putBoolean("b", true).putString("n", "0").putInt("i", 7).commit()
        assertEquals(5, MqConfig.readInt(p, "absent", 5))
        assertEquals(0, MqConfig.readInt(p, "s", 5))
        assertEquals(1, MqConfig.readInt(p, "b", 5))
        assertFalse(MqConfig.readBool(p, "n", true))
        assertTrue(MqConfig.readBool(p, "s", true))
        assertEquals("d", MqConfig.readString(p, "i", "d"))
        assertTrue(MqConfig.isStringKey(MqConfig.KEY_SEED_COLOR))
        assertNull(MqConfig.defaultOf(MqConfig.KEY_ALL))
    }

    @Test
    fun skinMapParsesIdsRolesAndValues() {
        // Id keys may be hex ("0x7F060012") or decimal, and a role may be a plain string or an
        // object with day and night values. The entries with the unknown role, with the key "bad"
        // and with the value "#123" are dropped, which leaves one value role.
        val map = MqSkinMap.parse(
            """{"qq_version":"9","id_roles":{"0x7F060012":{"role":"primary","day_value":"#FFFFFFFF","night":"#FF1C1B1F"},
            "2131099667":"surface","0x7F060014":{"role":"unknown"},"bad":"primary"},
            "value_roles":{"#FF112233":"outline","#123":"primary"}}""",
        )
        assertEquals("primary", map.idRoles[0x7F060012])
        assertEquals("surface", map.idRoles[2131099667])
        assertFalse(map.hasId(0x7F060014))
        assertTrue(map.valueMatches(0x7F060012, 0xFF1C1B1F.toInt()))
        assertFalse(map.valueMatches(0x7F060012, 0xFF000000.toInt()))
        // An id mapped without colour values matches any colour, while 0x7F060012 matches its
        // night value and not black.
        assertTrue("ids without values match any colour", map.valueMatches(2131099667, 1))
        assertEquals("outline", map.roleOfValue(0xFF112233.toInt()))
        assertEquals(1, map.valueRoles.size)
        // A malformed value key makes the whole parse throw, unlike the three-digit "#123" above,
        // which is only skipped.
        assertTrue(runCatching { MqSkinMap.parse("""{"value_roles":{"#GGGGGG":"primary"}}""") }.isFailure)
    }

    @Test
    fun skinResolvesByValueKeepsAlphaAndHonoursItsGates() {
        MqSkin.init()
        val surface = MqSkin.previewColor("surface")
        // With id 0 the colour is resolved by its value: opaque white (-1) becomes the palette's
        // surface colour.
        assertEquals(surface, MqSkin.resolve(0, -1, null))
        // A translucent light grey keeps its input alpha of 0x80 after the tone match.
        assertEquals("a tone match keeps alpha", 0x80, MqSkin.resolve(0, 0x80F5F5F5.toInt(), null) ushr 24)
        // An id in the android framework range (0x01…) gets no value fallback, so the input colour
        // comes back as it is.
        assertEquals("no value fallback for framework ids", -1, MqSkin.resolve(0x01060000, -1, null))
        // While module UI is entered, resolve returns its input unchanged. The next line asserts
        // this, and exitModuleUi is needed so the later checks resolve again.
        MqSkin.enterModuleUi()
        assertEquals(-1, MqSkin.resolve(0, -1, null))
        MqSkin.exitModuleUi()
        // Colours read from resources marked as the module's own are never reskinned.
        MqSkin.markOwn(app.resources)
        assertEquals(-1, MqSkin.resolve(0, -1, app.resources))
        assertNull("force dark text is off by default", MqSkin.forceTextColor(-1))
        MqSettingsClient.applyValues(mapOf(MqConfig.KEY_FORCE_DARK_TEXT to 1, MqConfig.KEY_COLOR_MODE to 1), "test")
        // Forced dark text only replaces near-white colours: saturated red gives null, while
        // #F5F5F5 becomes on_surface.
        assertNull("saturated red text is not near white", MqSkin.forceTextColor(0xFFFF0000.toInt()))
        assertEquals(MqSkin.previewColor("on_surface"), MqSkin.forceTextColor(0xFFF5F5F5.toInt()))
        // Turns forced dark text off again, since the value stays in MqSettingsClient for later
        // code in the same process.
        MqSettingsClient.applyValues(mapOf(MqConfig.KEY_FORCE_DARK_TEXT to 0), "test")
        // parseColor accepts #RRGGBB with opaque alpha added, a lower-case 0x AARRGGBB form and a
        // signed decimal int. The five-digit form is rejected with null.
        assertEquals(0xFF6750A4.toInt(), MqSkin.parseColor("#6750A4"))
        assertEquals(0xFF6750A4.toInt(), MqSkin.parseColor("0xff6750a4"))
        assertEquals(-16777216, MqSkin.parseColor("-16777216"))
        assertNull(MqSkin.parseColor("#12345"))
    }

    @Test
    fun toneSortsNeutralsByLightness() {
        // MqTone.apply needs a palette. This one is built from the test seed with palette style 0
        // in light mode.
        val r = MqPalette.build(0xFF6750A4.toInt(), 0, false)
        // Near-neutral colours are sorted by lightness per mode: #F5F5F5 in light mode and #1A1A1A
        // in dark mode both land on surface_container_low.
        assertEquals("surface_container_low", MqTone.roleOf(0xFFF5F5F5.toInt(), false))
        assertEquals("surface_container_low", MqTone.roleOf(0xFF1A1A1A.toInt(), true))
        assertNull("strongly tinted colours keep their own", MqTone.roleOf(0xFF0099FF.toInt(), false))
        assertNull(MqTone.roleOf(0x00FFFFFF, false))
        // apply takes the role's RGB and keeps the input alpha: 0x40FFFFFF becomes 0x40 followed
        // by the surface's low 24 bits.
        assertEquals(0x40000000 or (r.surface and 0xFFFFFF), MqTone.apply(0x40FFFFFF, "surface", r))
    }

    @Test
    fun colorStateListMappingKeepsStatesAndIdentity() {
        val csl = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(1, 2))
        // When the mapper changes nothing, the same ColorStateList instance is returned rather
        // than a copy.
        assertSame(csl, MqColorStateList.map(csl) { it })
        // The mapper throws for colour 1, yet that state keeps 1 and the other state still maps 2
        // to 3. A failing mapping leaves only its own colour untouched.
        val mapped = MqColorStateList.map(csl) { if (it == 2) 3 else error("mapper fault") }
        assertEquals(1, mapped.getColorForState(intArrayOf(android.R.attr.state_pressed), 0))
        assertEquals(3, mapped.defaultColor)
        // mapInPlace mutates csl itself: 1 becomes 11 and 2 becomes 12. The default colour is
        // updated too, not only the state table.
        assertTrue(MqColorStateList.mapInPlace(csl) { it + 10 })
        assertEquals(12, csl.getColorForState(intArrayOf(), 0))
        assertEquals("the default colour follows the change", 12, csl.defaultColor)
    }

    @Test
    fun quiTokensFallBackByNameAndPrefix() {
        // A "_qzone" link token goes to tertiary, a ".xml" suffix is stripped before lookup, and a
        // "_pressed" background goes to surface_variant. An unmatched "qui_common_bg_top_light"
        // name falls back by prefix to surface, while unknown or empty names give null.
        assertEquals("tertiary", MqQuiHook.roleForToken("qui_common_text_link_qzone"))
        assertEquals("primary", MqQuiHook.roleForToken("qui_common_text_link.xml"))
        assertEquals("surface_variant", MqQuiHook.roleForToken("qui_common_bg_top_light_pressed"))
        assertEquals("surface", MqQuiHook.roleForToken("qui_common_bg_top_light_x"))
        assertEquals("primary", MqQuiHook.roleForToken("qui_button_bg_primary"))
        assertNull(MqQuiHook.roleForToken("qui_common_sparkle"))
        assertNull(MqQuiHook.roleForToken(""))
    }

    @Test
    fun hooksFailSoftAndAFailingHandlerStillRunsTheOriginal() {
        val target = StringBuilder::class.java.getMethod("append", String::class.java)
        // Before attach there is no framework, so registering returns false rather than throwing.
        assertFalse("no framework yet", MqHook.hookMethod("t.none", target) { it.proceed() })
        val framework = StandinFramework(app)
        MqHook.attach(framework)
        // A method name that does not exist is reported as false.
        assertFalse(MqHook.hookMethod("t.missing", StringBuilder::class.java, "nope") { null })
        // A handler that throws still counts as hooked. The call through the framework below must
        // still append "x", so the original method runs despite the fault.
        assertTrue(MqHook.hookMethod("t.fail", target) { error("handler fault") })
        val sb = StringBuilder()
        framework.call(target, sb, "x")
        assertEquals("x", sb.toString())
        // hookAllMethods is true when at least one method of that name exists, as with reverse,
        // and false when none exist.
        assertTrue(MqHook.hookAllMethods("t.all", StringBuilder::class.java, "reverse") { it.proceed() })
        assertFalse(MqHook.hookAllMethods("t.none", StringBuilder::class.java, "nope") { null })
    }

    @Test
    fun providerStoresViaCallAndAnswersPerKey() {
        // Registers the provider under MqConfig.AUTHORITY so that contentResolver calls reach it.
        // The last path segment of the uri selects the key.
        Robolectric.setupContentProvider(MqSettingsProvider::class.java, MqConfig.AUTHORITY)
        val uri = Uri.parse("content://${MqConfig.AUTHORITY}/${MqConfig.KEY_SEED_COLOR}")
        assertEquals(0, app.contentResolver.query(uri, null, null, null, null)!!.use { it.count })
        // Values are written with the "set" call method, the key as its argument and the value in
        // the "v" extra, whether it is a string or an int.
        app.contentResolver.call(uri, "set", MqConfig.KEY_SEED_COLOR, Bundle().apply { putString("v", "#0B57D0") })
        app.contentResolver.call(uri, "set", MqConfig.KEY_SKIN_LEVEL, Bundle().apply { putInt("v", 1) })
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // Column 2 of the answered row holds the stored value.
            assertEquals("#0B57D0", it.getString(2))
        }
        // Only the two keys written above are answered under allUri.
        assertEquals(2, app.contentResolver.query(MqConfig.allUri, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun seedTextAndStyleStorageRules() {
        // normalizeSeedHex trims and upper-cases the text. Input without a leading # gives
        // "#6750A4" instead.
        assertEquals("#0B57D0", normalizeSeedHex(" #0b57d0 "))
        assertEquals("#6750A4", normalizeSeedHex("0B57D0"))
        // An eight-digit colour is not accepted as a seed, so parseSeedHex gives null.
        assertNull(parseSeedHex("#0B57D0FF"))
        assertNotEquals(null, parseSeedHex("#0B57D0"))
        // Any stored text other than a known style falls back to MATERIAL.
        assertEquals(UiStyle.MATERIAL, UiStyle.fromStorage("other"))
        assertEquals(UiStyle.MIUIX, UiStyle.fromStorage("miuix"))
    }
}
