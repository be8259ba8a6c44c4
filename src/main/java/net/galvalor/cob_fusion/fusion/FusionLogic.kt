/*
 * Computes the IVs and shininess a fusion would produce from a base and a donor IVStore under a
 * catalyst mode, without changing either input. previewIVs is the core. preview adds shininess to
 * its result, and wouldChange compares that preview with the base. calculateFusion feeds Cobblemon
 * IVs through the GOLD path. STAT_ORDER fixes the six stats and their ordinal positions.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.IVs

object FusionLogic {
    val STAT_ORDER = listOf(
        Stats.HP,
        Stats.ATTACK,
        Stats.DEFENCE,
        Stats.SPECIAL_ATTACK,
        Stats.SPECIAL_DEFENCE,
        Stats.SPEED
    )

    /**
     * Returns -1 for a stat outside STAT_ORDER, and ordinalToStat returns null for any ordinal
     * outside 0..5.
     */
    fun statToOrdinal(stat: Stats): Int = STAT_ORDER.indexOf(stat)
    fun ordinalToStat(ordinal: Int): Stats? = STAT_ORDER.getOrNull(ordinal)

    /**
     * GOLD with no selected stat never yields null, so checkNotNull does not throw on this path.
     */
    fun calculateFusion(ivs1: IVs, ivs2: IVs): IVStore = checkNotNull(
        previewIVs(
            base = IVStore.from(ivs1),
            donor = IVStore.from(ivs2),
            catalystMode = CatalystMode.GOLD,
            selectedStat = null
        )
    )

    fun previewIVs(
        base: IVStore,
        donor: IVStore,
        catalystMode: CatalystMode,
        selectedStat: Stats?
    ): IVStore? {
        // Null means the mode and the stat selection don't fit: GOLD takes no stat, while IRON and
        // CORRUPTED need one from STAT_ORDER.
        return when (catalystMode) {
            CatalystMode.GOLD -> {
                if (selectedStat != null) return null
                // Takes the maximum of each stat; for example, base hp 31 and attack 4 with donor
                // hp 10 and attack 27 give hp 31 and attack 27.
                IVStore(
                    hp = maxOf(base.hp, donor.hp),
                    attack = maxOf(base.attack, donor.attack),
                    defence = maxOf(base.defence, donor.defence),
                    specialAttack = maxOf(base.specialAttack, donor.specialAttack),
                    specialDefence = maxOf(base.specialDefence, donor.specialDefence),
                    speed = maxOf(base.speed, donor.speed)
                )
            }
            CatalystMode.IRON -> {
                if (selectedStat == null || selectedStat !in STAT_ORDER) return null
                // Only the selected stat changes. With base speed 12 and donor speed 28, IRON
                // gives 28 and CORRUPTED gives 12, and the other five stats are copied from base.
                base.withStat(selectedStat, maxOf(base[selectedStat], donor[selectedStat]))
            }
            CatalystMode.CORRUPTED -> {
                if (selectedStat == null || selectedStat !in STAT_ORDER) return null
                base.withStat(selectedStat, minOf(base[selectedStat], donor[selectedStat]))
            }
        }
    }

    fun previewShiny(baseShiny: Boolean, donorShiny: Boolean, catalystMode: CatalystMode): Boolean {
        // A shiny base always stays shiny; a shiny donor passes shininess on only under GOLD.
        return baseShiny || (catalystMode == CatalystMode.GOLD && donorShiny)
    }

    fun preview(
        base: IVStore,
        baseShiny: Boolean,
        donor: IVStore,
        donorShiny: Boolean,
        catalystMode: CatalystMode,
        selectedStat: Stats?
    ): FusionPreview? {
        val ivs = previewIVs(base, donor, catalystMode, selectedStat) ?: return null
        return FusionPreview(ivs, previewShiny(baseShiny, donorShiny, catalystMode))
    }

    fun wouldChange(
        base: IVStore,
        baseShiny: Boolean,
        donor: IVStore,
        donorShiny: Boolean,
        catalystMode: CatalystMode,
        selectedStat: Stats?
    ): Boolean {
        // Also false when preview returns null, so an invalid pairing of mode and stat reads as no
        // change.
        val preview = preview(base, baseShiny, donor, donorShiny, catalystMode, selectedStat) ?: return false
        // Compares the IVStore with equals, so a CORRUPTED pick where the base stat is already the
        // lower one reports no change.
        return preview.ivs != base || preview.shiny != baseShiny
    }

    /**
     * Calculate total IVs (permanent stats only)
     */
    fun calculateTotalIVs(ivs: IVs): Int {
        var total = 0
        // Stats missing from the IVs count as 0.
        Stats.PERMANENT.forEach { stat ->
            total += ivs.get(stat) ?: 0
        }
        return total
    }

    /**
     * Adds the six fields directly instead of iterating over Stats.PERMANENT.
     */
    fun calculateTotalIVs(ivStore: IVStore): Int = ivStore.hp + ivStore.attack + ivStore.defence + ivStore.specialAttack + ivStore.specialDefence + ivStore.speed
}
