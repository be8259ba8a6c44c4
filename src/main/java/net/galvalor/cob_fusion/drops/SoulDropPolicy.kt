/*
 * Turns one ConfigSnapshot into the soul-drop policy: the companion's from copies the enable and
 * chance settings across unchanged, converts the tier method word into a SoulTierMethod, and
 * groups each medium, large and giant trio into SoulTierThresholds.
 */
package net.galvalor.cob_fusion.drops

import net.galvalor.cob_fusion.config.ConfigSnapshot

/**
 * Soul-drop settings grouped from one snapshot, so a single event sees a consistent set of values.
 */
internal data class SoulDropPolicy(
    val enabled: Boolean,
    val playerKillRequired: Boolean,
    val probability: SoulDropProbabilityConfig,
    val tiering: SoulTierPolicy,
) {
    companion object {
        /**
         * A snapshot that passed TomlConfigLoader's validate already has tier_method exactly equal
         * to one SoulTierMethod configValue and each threshold trio strictly ascending, e.g. 300 <
         * 450 < 550, so these conversions see only values that check accepted.
         */
        fun from(snapshot: ConfigSnapshot): SoulDropPolicy = SoulDropPolicy(
            enabled = snapshot.soulDropsEnabled,
            playerKillRequired = snapshot.soulDropPlayerKillRequired,
            probability = SoulDropProbabilityConfig(
                baseChance = snapshot.soulDropBaseChance,
                scaleWithLevel = snapshot.soulDropScaleWithLevel,
                levelMultiplier = snapshot.soulDropLevelMultiplier,
                lootingBonus = snapshot.soulDropLootingBonus,
            ),
            tiering = SoulTierPolicy(
                method = SoulTierMethod.fromConfigValue(snapshot.soulTierMethod),
                bstThresholds = SoulTierThresholds(
                    medium = snapshot.soulBstTierMedium,
                    large = snapshot.soulBstTierLarge,
                    giant = snapshot.soulBstTierGiant,
                ),
                ivThresholds = SoulTierThresholds(
                    medium = snapshot.soulIvTierMedium,
                    large = snapshot.soulIvTierLarge,
                    giant = snapshot.soulIvTierGiant,
                ),
                ivUpgradeThreshold = snapshot.soulIvUpgradeThreshold,
            ),
        )
    }
}
