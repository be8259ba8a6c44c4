/*
 * Turns soul-drop settings into one chance clamped to [0, 1] and tests a roll against it.
 */
package net.galvalor.cob_fusion.drops

internal object SoulDropProbability {
    private const val MIN_LEVEL = 1
    private const val MAX_LEVEL = 100

    fun finalChance(
        config: SoulDropProbabilityConfig,
        pokemonLevel: Int,
        lootingLevel: Int,
    ): Double {
        val levelBonus = if (config.scaleWithLevel) {
            pokemonLevel.coerceIn(MIN_LEVEL, MAX_LEVEL) * config.levelMultiplier
        } else {
            0.0
        }
        val lootingBonus = lootingLevel.coerceAtLeast(0) * config.lootingBonus
        // Example: base 0.9 plus a 0.3 bonus clamps to 1.0, so every valid roll succeeds.
        return (config.baseChance + levelBonus + lootingBonus).coerceIn(0.0, 1.0)
    }

    fun rollSucceeds(finalChance: Double, roll: Double): Boolean {
        require(roll >= 0.0 && roll < 1.0) { "roll must be in [0, 1)" }
        return roll < finalChance.coerceIn(0.0, 1.0)
    }
}
