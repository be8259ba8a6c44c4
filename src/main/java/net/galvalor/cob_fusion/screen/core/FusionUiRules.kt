/*
 * Decides whether the fusion action may run by checking conditions in a fixed order. The first
 * failing check returns its FusionBlockingReason together with whatever preview and validation
 * apply. Also derives the aspect set for the result model and a stable UUID for the preview.
 */
package net.galvalor.cob_fusion.screen.core

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.menu.FusionMenu
import java.util.UUID

internal fun matchingValidation(
    validation: FusionMenu.ClientValidation?,
    baseUuid: UUID?,
    donorUuid: UUID?,
): FusionMenu.ClientValidation? {
    // A validation counts only when both UUIDs are chosen and it was made for exactly this base
    // and donor pair, so a stale result for an older pair is ignored.
    if (baseUuid == null || donorUuid == null) return null
    return validation?.takeIf {
        it.baseUuid == baseUuid && it.donorUuid == donorUuid
    }
}

internal fun fusionActionState(
    base: FusionPokemonSnapshot?,
    donor: FusionPokemonSnapshot?,
    mode: CatalystMode,
    selectedStat: Stats?,
    catalystCount: Int,
    validation: FusionMenu.ClientValidation?,
    requestInFlight: Boolean,
): FusionActionState {
    // Reasons are tested in priority order: selection, validation, stat choice, then catalysts,
    // effect and pending request.
    if (base == null || donor == null) return FusionActionState(FusionBlockingReason.SELECT_TWO, null, validation)
    if (base.uuid == donor.uuid) return FusionActionState(FusionBlockingReason.SAME_POKEMON, null, validation)

    // A validation that does not match this pair is dropped from the returned state.
    val matching = matchingValidation(validation, base.uuid, donor.uuid)
        ?: return FusionActionState(FusionBlockingReason.VALIDATION_PENDING, null, null)
    if (matching.status == FusionMenu.ClientValidationStatus.PENDING) {
        return FusionActionState(FusionBlockingReason.VALIDATION_PENDING, null, matching)
    }
    if (!matching.isResolvedValid()) {
        return FusionActionState(FusionBlockingReason.VALIDATION_INVALID, null, matching)
    }

    if (mode != CatalystMode.GOLD && selectedStat == null) {
        return FusionActionState(FusionBlockingReason.SELECT_STAT, null, matching)
    }

    // Once a preview exists, every later reason still returns it, so the screen can show the
    // result even when fusion is blocked by catalysts, no change or a request already in flight. A
    // null preview is reported as SELECT_STAT.
    val preview = FusionLogic.preview(
        base.ivs,
        base.shiny,
        donor.ivs,
        donor.shiny,
        mode,
        selectedStat,
    ) ?: return FusionActionState(FusionBlockingReason.SELECT_STAT, null, matching)

    if (catalystCount <= 0) return FusionActionState(FusionBlockingReason.NO_CATALYST, preview, matching)
    // Refused when the fusion would leave the base's IVs and shininess as they are.
    if (preview.ivs == base.ivs && preview.shiny == base.shiny) {
        return FusionActionState(FusionBlockingReason.NO_CHANGE, preview, matching)
    }
    if (requestInFlight) return FusionActionState(FusionBlockingReason.REQUEST_IN_FLIGHT, preview, matching)
    return FusionActionState(FusionBlockingReason.READY, preview, matching)
}

/**
 * Copies the base aspects, then adds or removes "shiny" to match the previewed shininess.
 */
internal fun resultModelAspects(baseAspects: Set<String>, shiny: Boolean): Set<String> =
    baseAspects.toMutableSet().also { aspects ->
        aspects.remove("shiny")
        if (shiny) aspects.add("shiny")
    }.toSet()

internal fun resultPreviewIdentity(
    baseUuid: UUID,
    donorUuid: UUID,
    catalystMode: CatalystMode,
    selectedStat: Stats?,
    shiny: Boolean,
): UUID {
    // A missing stat is encoded as -1. nameUUIDFromBytes hashes the string with MD5, so the same
    // inputs always yield the same UUID, and any change of pair, mode, stat or shininess gives a
    // different one.
    val statOrdinal = selectedStat?.let(FusionLogic::statToOrdinal) ?: -1
    return UUID.nameUUIDFromBytes(
        "cob_fusion:preview:$baseUuid:$donorUuid:$catalystMode:$statOrdinal:$shiny".toByteArray(Charsets.UTF_8),
    )
}
