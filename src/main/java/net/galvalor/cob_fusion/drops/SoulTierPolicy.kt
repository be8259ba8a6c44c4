/*
 * Groups the tier method with its thresholds and IV upgrade limit.
 */
package net.galvalor.cob_fusion.drops

data class SoulTierPolicy(
    val method: SoulTierMethod,
    val bstThresholds: SoulTierThresholds,
    val ivThresholds: SoulTierThresholds,
    val ivUpgradeThreshold: Int,
)
