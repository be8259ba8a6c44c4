/*
 * Minimum scores per tier; construction throws unless strictly ascending, so 300, 300, 500 fails.
 */
package net.galvalor.cob_fusion.drops

data class SoulTierThresholds(
    val medium: Int,
    val large: Int,
    val giant: Int,
) {
    init {
        require(medium < large && large < giant) {
            "Soul tier thresholds must be ascending: medium < large < giant"
        }
    }
}
