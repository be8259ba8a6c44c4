package net.galvalor.cob_fusion.drops

import com.cobblemon.mod.common.pokemon.Pokemon
import net.galvalor.cob_fusion.config.FusionConfig

/**
 * Calculates soul tier based on Pokemon's base stats and IVs.
 */
object SoulTierCalculator {

    /**
     * Calculates total base stats (BST) for a Pokemon.
     */
    fun calculateBST(pokemon: Pokemon): Int {
        return pokemon.form.baseStats.values.sum()
    }

    /**
     * Calculates the total of a Pokemon's IVs.
     */
    fun calculateIVTotal(pokemon: Pokemon): Int {
        return pokemon.ivs.total()
    }

    /**
     * Determines soul tier based on BST.
     */
    fun determineTierByBST(bst: Int): SoulTier {
        val thresholds = SoulDropPolicy.from(FusionConfig.currentSnapshot()).tiering.bstThresholds
        return determineTierByBST(bst, thresholds)
    }

    /**
     * Checks run from highest tier down and bounds are inclusive, so the first match wins. With
     * medium 300, large 450 and giant 600, a total of 450 gives LARGE and 449 gives MEDIUM.
     */
    internal fun determineTierByBST(bst: Int, thresholds: SoulTierThresholds): SoulTier = when {
        bst >= thresholds.giant -> SoulTier.GIANT
        bst >= thresholds.large -> SoulTier.LARGE
        bst >= thresholds.medium -> SoulTier.MEDIUM
        else -> SoulTier.SMALL
    }

    /**
     * Determines soul tier based on IV total.
     */
    fun determineTierByIV(ivTotal: Int): SoulTier {
        val thresholds = SoulDropPolicy.from(FusionConfig.currentSnapshot()).tiering.ivThresholds
        return determineTierByIV(ivTotal, thresholds)
    }

    internal fun determineTierByIV(ivTotal: Int, thresholds: SoulTierThresholds): SoulTier = when {
        ivTotal >= thresholds.giant -> SoulTier.GIANT
        ivTotal >= thresholds.large -> SoulTier.LARGE
        ivTotal >= thresholds.medium -> SoulTier.MEDIUM
        else -> SoulTier.SMALL
    }

    /**
     * Determines soul tier for a Pokemon using the configured method.
     */
    fun determineTier(pokemon: Pokemon): SoulTier {
        // Both totals are computed whatever the method; only the chosen method's value affects the
        // result.
        val bst = calculateBST(pokemon)
        val ivTotal = calculateIVTotal(pokemon)
        // A single snapshot supplies both the method and its thresholds, so they always come from
        // the same configuration.
        val policy = SoulDropPolicy.from(FusionConfig.currentSnapshot()).tiering
        return determineTier(bst, ivTotal, policy)
    }

    internal fun determineTier(bst: Int, ivTotal: Int, policy: SoulTierPolicy): SoulTier {
        return when (policy.method) {
            SoulTierMethod.BST -> determineTierByBST(bst, policy.bstThresholds)
            SoulTierMethod.IV -> determineTierByIV(ivTotal, policy.ivThresholds)
            SoulTierMethod.HYBRID -> calculateHybridTier(bst, ivTotal, policy)
        }
    }

    /**
     * Uses BST as base tier, but upgrades if IVs are very high.
     */
    private fun calculateHybridTier(bst: Int, ivTotal: Int, policy: SoulTierPolicy): SoulTier {
        val baseTier = determineTierByBST(bst, policy.bstThresholds)
        
        // Upgrade tier if IVs reach the configured upgrade threshold
        return if (ivTotal >= policy.ivUpgradeThreshold && baseTier != SoulTier.GIANT) {
            SoulTier.upgrade(baseTier)
        } else {
            baseTier
        }
    }
}
