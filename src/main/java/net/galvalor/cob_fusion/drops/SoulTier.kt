package net.galvalor.cob_fusion.drops

/**
 * Represents the tier of a Pokemon Soul based on its stats.
 * Higher tiers are rewarded for Pokemon with high Base Stats or perfect IVs.
 */
enum class SoulTier(val itemId: String, val displayName: String) {
    /**
     * Declaration order is the ranking; fromOrdinal and upgrade rely on SMALL..GIANT ascending.
     */
    SMALL("small_pokemon_soul", "Small"),
    MEDIUM("medium_pokemon_soul", "Medium"),
    LARGE("large_pokemon_soul", "Large"),
    GIANT("giant_pokemon_soul", "Giant");

    companion object {
        /**
         * Get tier from ordinal (0-3), clamped to valid range
         */
        fun fromOrdinal(ordinal: Int): SoulTier {
            // Clamping maps negatives to SMALL and anything past the end to GIANT.
            val clamped = ordinal.coerceIn(0, entries.size - 1)
            return entries.getOrElse(clamped) { SMALL }
        }

        /**
         * Upgrade a tier by one level, capping at GIANT
         */
        fun upgrade(tier: SoulTier): SoulTier {
            // For example, LARGE (2) becomes 3, which is GIANT, while GIANT (3) becomes 4, which
            // clamps back to GIANT.
            return fromOrdinal(tier.ordinal + 1)
        }
    }
}
