/*
 * Builds the "fusion:"-prefixed string keys for party entries, by role id and UUID, and for model
 * panels.
 */
package net.galvalor.cob_fusion.screen.core

import java.util.UUID

internal object FusionUiKeys {
    fun party(role: FusionRole, uuid: UUID): String {
        return "fusion:party:${role.id}:$uuid"
    }

    fun model(panel: String): String {
        return "fusion:model:$panel"
    }
}
