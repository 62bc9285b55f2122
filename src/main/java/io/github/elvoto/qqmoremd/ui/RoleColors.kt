/*
 * Wraps a palette's role set and turns a role name into a Compose Color through
 * MqPalette.roleColor.
 */
package io.github.elvoto.qqmoremd.ui

import androidx.compose.ui.graphics.Color

import io.github.elvoto.qqmoremd.core.MqPalette

/** Role color lookup, materialized to Compose Color's ARGB. */
internal class RoleColors(private val roles: MqPalette.Roles) {
    fun of(role: String): Color = Color(MqPalette.roleColor(roles, role))
}
