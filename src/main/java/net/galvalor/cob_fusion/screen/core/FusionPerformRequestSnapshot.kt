/*
 * Records what the client sent when it requested a fusion, so later state can be compared against
 * it. matches returns false unless the current validation belongs to the same base and donor pair
 * and is resolved valid.
 */
package net.galvalor.cob_fusion.screen.core

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.util.UUID
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.menu.FusionMenu

/**
 * Snapshot of a fusion request sent by the client. [matches] tells whether
 * the current container, selection and resolved validation still correspond
 * to that request.
 */
internal data class FusionPerformRequestSnapshot(
    val containerId: Int,
    val baseUuid: UUID,
    val donorUuid: UUID,
    val catalystMode: CatalystMode,
    val selectedStatOrdinal: Int,
    val expectedConsumeSecondPokemon: Boolean,
) {
    fun matches(
        containerId: Int,
        selection: FusionSelectionState,
        validation: FusionMenu.ClientValidation?,
    ): Boolean {
        // In GOLD mode the chosen stat is ignored and treated as -1, the same as having no stat,
        // so changing the stat in GOLD never breaks a match.
        val currentStatOrdinal = if (selection.catalystMode == CatalystMode.GOLD) {
            -1
        } else {
            selection.selectedStat?.let(FusionLogic::statToOrdinal) ?: -1
        }
        // A validation for another pair, or one not yet resolved valid, ends the check with false
        // before any fields are compared.
        val currentValidation = matchingValidation(validation, selection.baseUuid, selection.donorUuid)
            ?.takeIf { it.isResolvedValid() }
            ?: return false
        return this.containerId == containerId &&
            baseUuid == selection.baseUuid &&
            donorUuid == selection.donorUuid &&
            catalystMode == selection.catalystMode &&
            selectedStatOrdinal == currentStatOrdinal &&
            expectedConsumeSecondPokemon == currentValidation.consumeSecondPokemon
    }
}
