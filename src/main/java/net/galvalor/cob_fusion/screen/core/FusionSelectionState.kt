/*
 * Tracks which party members are chosen as fusion base and donor, plus the catalyst mode and the
 * stat that mode targets. Each mutator returns true only when it actually changed something, so
 * callers can refresh the screen just on change. initializeDefaults fills the first two distinct
 * party UUIDs once, reconcile drops choices that left the party, and select keeps base and donor
 * distinct.
 */
package net.galvalor.cob_fusion.screen.core

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import java.util.UUID

internal class FusionSelectionState {
    var baseUuid: UUID? = null
        private set
    var donorUuid: UUID? = null
        private set
    var catalystMode = CatalystMode.GOLD
        private set
    var selectedStat: Stats? = null
        private set

    /**
     * Runs only while nothing is chosen yet; distinct skips repeats, so party [A, A, B] gives base
     * A and donor B, while an empty party sets nothing and returns false.
     */
    fun initializeDefaults(party: List<UUID>): Boolean {
        if (baseUuid != null || donorUuid != null) return false
        val uniquePartyUuids = party.distinct()
        baseUuid = uniquePartyUuids.getOrNull(0)
        donorUuid = uniquePartyUuids.getOrNull(1)
        return baseUuid != null || donorUuid != null
    }

    /**
     * A null selection counts as "not in party" but does not report a change.
     */
    fun reconcile(party: Collection<UUID>): Boolean {
        val partyUuids = party.toSet()
        var changed = false
        if (baseUuid !in partyUuids) {
            changed = baseUuid != null
            baseUuid = null
        }
        // The donor is also cleared when it equals the base, and this compares against the base
        // already cleared above, so a donor matching a vanished base is dropped too.
        if (donorUuid !in partyUuids || donorUuid == baseUuid) {
            changed = changed || donorUuid != null
            donorUuid = null
        }
        return changed
    }

    fun select(role: FusionRole, uuid: UUID, party: Collection<UUID>): Boolean {
        if (uuid !in party) return false
        // A UUID held by the other role is refused rather than swapped.
        if (role == FusionRole.BASE && uuid == donorUuid) return false
        if (role == FusionRole.DONOR && uuid == baseUuid) return false
        return when (role) {
            FusionRole.BASE -> {
                if (baseUuid == uuid) return false
                baseUuid = uuid
                true
            }
            FusionRole.DONOR -> {
                if (donorUuid == uuid) return false
                donorUuid = uuid
                true
            }
        }
    }

    fun selectMode(mode: CatalystMode): Boolean {
        if (catalystMode == mode) return false
        catalystMode = mode
        // Leaving GOLD keeps an earlier stat or falls back to Stats.HP, so non-GOLD modes start
        // with a stat; returning to GOLD clears it.
        selectedStat = if (mode == CatalystMode.GOLD) null else selectedStat ?: Stats.HP
        return true
    }

    fun selectStat(stat: Stats): Boolean {
        // Stats outside FusionLogic.STAT_ORDER are refused, as is any stat while in GOLD mode.
        if (catalystMode == CatalystMode.GOLD || stat !in FusionLogic.STAT_ORDER) return false
        if (selectedStat == stat) return false
        selectedStat = stat
        return true
    }
}
