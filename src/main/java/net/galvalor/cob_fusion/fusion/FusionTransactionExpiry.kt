package net.galvalor.cob_fusion.fusion

/**
 * Pure, injectable timeout policy for fusion confirmations.
 *
 * A transaction is valid at exactly the boundary. Timestamps ahead of the
 * injected clock are not treated as expired. An age that overflows to a
 * negative value counts as expired.
 */
class FusionTransactionExpiry(
    private val nowMillis: Long,
    private val windowMillis: Long,
) {
    init {
        require(windowMillis >= 0L) { "Expiry window must not be negative" }
    }

    fun isExpired(transaction: FusionTransaction): Boolean = isExpired(transaction.timestamp)

    fun isExpired(timestampMillis: Long): Boolean {
        // Future timestamps never expire.
        if (timestampMillis > nowMillis) return false

        // Can overflow, e.g. now 0 and timestamp Long.MIN_VALUE give a negative age.
        val ageMillis = nowMillis - timestampMillis
        // An age of exactly windowMillis is still valid.
        return ageMillis < 0 || ageMillis > windowMillis
    }
}
