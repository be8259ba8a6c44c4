package net.galvalor.cob_fusion.drops

import com.cobblemon.mod.common.pokemon.Pokemon
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.config.YamlConfig
import org.apache.logging.log4j.Logger

/**
 * Calculates the SoulTier for a Pokemon based on configured thresholds.
 * Supports three methods: BST (Base Stat Total), IV (Individual Values), or Hybrid.
 */
object SoulTierCalculator {

    private val LOGGER: Logger = BrecherCobblemonFusion.LOGGER

    /**
     * Calculate the Base Stat Total for a Pokemon
     * Uses the base stats of the Pokemon's current form
     */
    fun calculateBST(pokemon: Pokemon): Int {
        // The form's stats are used, so alternate forms of a species can fall into different
        // tiers.
        return pokemon.form.baseStats.values.sum()
    }

    /**
     * Calculate the total IV value for a Pokemon
     */
    fun calculateIVTotal(pokemon: Pokemon): Int {
        return pokemon.ivs.total()
    }

    /**
     * Determine the SoulTier based on BST thresholds
     */
    fun determineTierByBST(bst: Int): SoulTier {
        return when {
            // Checks run from highest to lowest, so thresholds should satisfy Giant ≥ Large ≥
            // Medium. Otherwise a lower tier becomes unreachable. With 600/500/400, a BST of 530
            // gives LARGE.
            bst >= YamlConfig.getSoulBstTierGiant() -> SoulTier.GIANT
            bst >= YamlConfig.getSoulBstTierLarge() -> SoulTier.LARGE
            bst >= YamlConfig.getSoulBstTierMedium() -> SoulTier.MEDIUM
            else -> SoulTier.SMALL
        }
    }

    /**
     * Determine the SoulTier based on IV total thresholds
     */
    fun determineTierByIV(ivTotal: Int): SoulTier {
        return when {
            // Six IVs at up to 31 each total at most 186, so a threshold above that can never be
            // met.
            ivTotal >= YamlConfig.getSoulIvTierGiant() -> SoulTier.GIANT
            ivTotal >= YamlConfig.getSoulIvTierLarge() -> SoulTier.LARGE
            ivTotal >= YamlConfig.getSoulIvTierMedium() -> SoulTier.MEDIUM
            else -> SoulTier.SMALL
        }
    }

    /**
     * Determine the SoulTier for a Pokemon using the configured method.
     * Main entry point for tier calculation.
     */
    fun determineTier(pokemon: Pokemon): SoulTier {
        // Both values are always computed because the debug log reports them whatever the method.
        val bst = calculateBST(pokemon)
        val ivTotal = calculateIVTotal(pokemon)

        // Matching ignores case. Any other value warns on every call and then uses hybrid.
        val result = when (YamlConfig.getSoulTierMethod().lowercase()) {
            "bst" -> determineTierByBST(bst)
            "iv" -> determineTierByIV(ivTotal)
            "hybrid" -> calculateHybridTier(bst, ivTotal)
            else -> {
                LOGGER.warn("Unknown tier method '{}', defaulting to hybrid", YamlConfig.getSoulTierMethod())
                calculateHybridTier(bst, ivTotal)
            }
        }

        if (LOGGER.isDebugEnabled) {
            LOGGER.debug(
                "Tier calculation: method={}, BST={}, IVs={}, result={}",
                YamlConfig.getSoulTierMethod(), bst, ivTotal, result.displayName
            )
        }

        return result
    }

    /**
     * Hybrid calculation: Start with BST tier, upgrade if IVs meet threshold
     */
    private fun calculateHybridTier(bst: Int, ivTotal: Int): SoulTier {
        val baseTier = determineTierByBST(bst)

        // Upgrade if IV total meets threshold
        return if (ivTotal >= YamlConfig.getSoulIvUpgradeThreshold() && baseTier != SoulTier.GIANT) {
            SoulTier.upgrade(baseTier)
        } else {
            baseTier
        }
    }
}
