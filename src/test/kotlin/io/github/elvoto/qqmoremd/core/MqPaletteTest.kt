/*
 * Checks MqPalette against contrast rules: luminance and contrast follow the WCAG
 * relative-luminance and contrast-ratio formulas, and the tests assert that seed, style and
 * darkness each change the result. Text roles must reach 4.5:1 over their backgrounds, and
 * on_surface_variant must reach 3:1 over surface_container. roleColor is checked by its snake_case
 * names and aliases, with unknown names expected to fail.
 */
package io.github.elvoto.qqmoremd.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MqPaletteTest {
    private val seed = 0xFF6750A4.toInt()

    private fun luminance(c: Int): Double {
        // Linearises one sRGB channel: 255 gives 1.0 and 0 gives 0.0, so white has luminance 1.0
        // and black 0.0.
        fun ch(v: Int) = (v / 255.0).let { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
        return 0.2126 * ch(c shr 16 and 0xFF) + 0.7152 * ch(c shr 8 and 0xFF) + 0.0722 * ch(c and 0xFF)
    }

    private fun contrast(a: Int, b: Int): Double {
        val (hi, lo) = listOf(luminance(a), luminance(b)).sortedDescending()
        // The lighter luminance is always the numerator, so the ratio is at least 1. White on
        // black gives (1.05)/(0.05) = 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    @Test
    fun rolesFollowSeedStyleAndDarkness() {
        val base = MqPalette.build(seed, MqConfig.PALETTE_TONAL_SPOT, false)
        assertNotEquals(base.primary, MqPalette.build(0xFF0B57D0.toInt(), MqConfig.PALETTE_TONAL_SPOT, false).primary)
        val styles = (0 until MqConfig.PALETTE_COUNT).map { MqPalette.build(seed, it, false).secondary }
        // Every palette style must give a distinct secondary colour for the same seed.
        assertEquals("each style gives its own palette", MqConfig.PALETTE_COUNT, styles.toSet().size)
        val dark = MqPalette.build(seed, MqConfig.PALETTE_TONAL_SPOT, true)
        assertTrue(luminance(dark.surface) < luminance(base.surface))
        for (r in listOf(base, dark)) {
            assertTrue(contrast(r.onSurface, r.surface) >= 4.5)
            assertTrue(contrast(r.onPrimary, r.primary) >= 4.5)
            assertTrue(contrast(r.onSurfaceVariant, r.surfaceContainer) >= 3.0)
        }
    }

    @Test
    fun roleColorReadsSnakeCaseNamesAndRejectsUnknownOnes() {
        val r = MqPalette.build(seed, MqConfig.PALETTE_VIBRANT, true)
        assertEquals(r.surfaceContainerLowest, MqPalette.roleColor(r, "surface_container_lowest"))
        assertEquals(r.onPrimaryContainer, MqPalette.roleColor(r, "on_primary_container"))
        // "text_secondary" is an alias for on_surface_variant, and "text_disabled" carries an
        // alpha of 0x61.
        assertEquals(r.onSurfaceVariant, MqPalette.roleColor(r, "text_secondary"))
        assertEquals(0x61, MqPalette.roleColor(r, "text_disabled") ushr 24)
        listOf("divider", "chat_bubble_self", "chat_bubble_other_text", "inverse_on_surface", "surface_dim", "scrim")
            .forEach { MqPalette.roleColor(r, it) }
        assertTrue(runCatching { MqPalette.roleColor(r, "sparkle") }.isFailure)
        assertTrue(MqPalette.dump(r).contains("primary=#"))
    }
}
