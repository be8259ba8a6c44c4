package net.galvalor.cob_fusion.menu

/**
 * Picks the donor decoder: once the held item has been delivered, the stripped
 * decoder is used; otherwise the full one.
 */
internal object DonorRecoverySelector {
    fun <T> select(
        heldItemDelivered: Boolean,
        decodeFullDonor: () -> T,
        decodeStrippedDonor: () -> T
    ): T {
        // Only the chosen decoder is invoked; the other lambda never runs.
        return if (heldItemDelivered) decodeStrippedDonor() else decodeFullDonor()
    }

    /** Compares by identity, not by value equality. */
    fun <T : Any> isExpectedInstance(stored: T, expected: T): Boolean {
        return stored === expected
    }

    /**
     * Returns true only when the held item was not delivered, the stored value is
     * the original instance, and its state still matches.
     */
    fun <T : Any> isRetainedOriginal(
        stored: T,
        original: T,
        heldItemDelivered: Boolean,
        originalStateMatches: () -> Boolean
    ): Boolean {
        // Short-circuits in order, so originalStateMatches runs only for an undelivered, identical
        // instance.
        return !heldItemDelivered && stored === original && originalStateMatches()
    }
}
