/*
 * The rules a soul drop rests on: the tier each method gives at its inclusive thresholds (hybrid
 * upgrading by IVs, capped at giant), and the chance from base, level and Looting with its clamps.
 */
package net.galvalor.cob_fusion.drops

import net.galvalor.cob_fusion.drops.SoulTier.GIANT
import net.galvalor.cob_fusion.drops.SoulTier.LARGE
import net.galvalor.cob_fusion.drops.SoulTier.MEDIUM
import net.galvalor.cob_fusion.drops.SoulTier.SMALL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SoulDropRulesTest {
    @Test
    fun `each tier method picks the tier from its own total at inclusive thresholds`() {
        // One fixed policy for every case: base-stat thresholds 350/480/580, IV thresholds
        // 70/120/151, and 150, the IV total at which the hybrid cases below move up one tier (200
        // base stats with 149 IVs stays small, with 150 becomes medium).
        fun tier(method: SoulTierMethod, bst: Int, iv: Int) = SoulTierCalculator.determineTier(
            bst, iv, SoulTierPolicy(method, SoulTierThresholds(350, 480, 580), SoulTierThresholds(70, 120, 151), 150),
        )
        // Each case sits on a threshold or one below it, and sets the other total high or low to
        // show it is ignored: 349 base stats with the full 186 IVs stays small under BST. Hybrid
        // lifts 500 (large) to giant, and 680 is already giant and goes no higher.
        val cases = listOf(
            Triple(SoulTierMethod.BST, 349 to 186, SMALL), Triple(SoulTierMethod.BST, 350 to 0, MEDIUM),
            Triple(SoulTierMethod.BST, 480 to 0, LARGE), Triple(SoulTierMethod.BST, 580 to 0, GIANT),
            Triple(SoulTierMethod.IV, 680 to 69, SMALL), Triple(SoulTierMethod.IV, 0 to 70, MEDIUM),
            Triple(SoulTierMethod.IV, 0 to 120, LARGE), Triple(SoulTierMethod.IV, 0 to 151, GIANT),
            Triple(SoulTierMethod.HYBRID, 200 to 149, SMALL), Triple(SoulTierMethod.HYBRID, 200 to 150, MEDIUM),
            Triple(SoulTierMethod.HYBRID, 500 to 186, GIANT), Triple(SoulTierMethod.HYBRID, 680 to 186, GIANT),
        )
        for ((method, totals, expected) in cases) {
            // The method and totals are the assertion message, naming the failing case.
            assertEquals(expected, tier(method, totals.first, totals.second), "$method $totals")
        }
    }

    @Test
    fun `the chance adds level and Looting bonuses, clamped, and a roll below it succeeds`() {
        val config = SoulDropProbabilityConfig(baseChance = 0.05, scaleWithLevel = true, levelMultiplier = 0.001, lootingBonus = 0.01)
        // 0.05 base + 50 × 0.001 level + 2 × 0.01 Looting = 0.12.
        assertEquals(0.12, SoulDropProbability.finalChance(config, 50, 2), 1e-9)
        // Unclamped this would be 0.05 + 0.25 − 0.01 = 0.29; the expected 0.15 shows both the
        // level bonus and the negative Looting level are held in.
        assertEquals(0.15, SoulDropProbability.finalChance(config, 250, -1), 1e-9)
        // Level 0 gives 0.051, the same as level 1 would, so the level counts as at least 1.
        assertEquals(0.051, SoulDropProbability.finalChance(config, 0, 0), 1e-9)
        // Without level scaling only the base remains, whatever the level.
        assertEquals(0.05, SoulDropProbability.finalChance(config.copy(scaleWithLevel = false), 50, 0), 1e-9)
        // 1.0 + 0.05 + 0.03 is capped at 1.0.
        assertEquals(1.0, SoulDropProbability.finalChance(config.copy(baseChance = 1.0), 50, 3), 1e-9)
        // A roll succeeds only when strictly below the chance: 0.119 passes, 0.12 itself does not,
        // and a chance of 0 never does.
        assertTrue(SoulDropProbability.rollSucceeds(0.12, 0.119))
        assertFalse(SoulDropProbability.rollSucceeds(0.12, 0.12))
        assertFalse(SoulDropProbability.rollSucceeds(0.0, 0.0))
        assertTrue(SoulDropProbability.rollSucceeds(1.0, 0.999))
    }
}
