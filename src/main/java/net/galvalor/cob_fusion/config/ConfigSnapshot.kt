/*
 * Bundles every fusion and soul-drop setting into one data class whose properties are all vals
 * with constructor defaults. A snapshot can be built by naming only the values that differ, and
 * variants can be made with the generated copy().
 */
package net.galvalor.cob_fusion.config

import net.galvalor.cob_fusion.fusion.SpeciesCompatibility

/**
 * Immutable snapshot of the fusion configuration.
 */
data class ConfigSnapshot(
    val consumeSecondPokemon: Boolean = true,
    val maxFusionsPerPokemon: Int = -1,
    val enableFusionCommands: Boolean = true,
    val allowLegendaryFusion: Boolean = true,
    val allowShinyFusion: Boolean = true,
    val minPokemonLevel: Int = 1,
    val maxLevelDifference: Int = -1,
    val speciesCompatibility: SpeciesCompatibility = SpeciesCompatibility.EXACT,
    val sameTypeRequired: Boolean = false,
    val preventFusingStarters: Boolean = false,
    val preventFusingUltraBeasts: Boolean = false,
    val preventFusingParadox: Boolean = false,
    val transactionExpiryMinutes: Int = 60,
    val soulDropsEnabled: Boolean = true,
    val soulDropPlayerKillRequired: Boolean = true,
    val soulDropBaseChance: Double = 0.05,
    val soulDropScaleWithLevel: Boolean = true,
    val soulDropLevelMultiplier: Double = 0.001,
    val soulDropLootingBonus: Double = 0.02,
    val soulTierMethod: String = "hybrid",
    val soulBstTierMedium: Int = 350,
    val soulBstTierLarge: Int = 480,
    val soulBstTierGiant: Int = 580,
    val soulIvTierMedium: Int = 70,
    val soulIvTierLarge: Int = 120,
    val soulIvTierGiant: Int = 151,
    val soulIvUpgradeThreshold: Int = 150
) {
    companion object {
        /**
         * Built once, when the companion object is first initialized, from the constructor
         * defaults alone. Data-class equality compares every field, so a snapshot equals DEFAULT
         * only if all values match, such as base chance 0.05 and BST tiers 350/480/580.
         */
        val DEFAULT = ConfigSnapshot()
    }
}
