package net.galvalor.cob_fusion.drops

/**
 * Configuration for soul drop probability calculation.
 */
data class SoulDropProbabilityConfig(
    val baseChance: Double,
    val scaleWithLevel: Boolean,
    val levelMultiplier: Double,
    val lootingBonus: Double
)
