/*
 * Rate-limits two request kinds with separate token buckets. Validations get 32 tokens, refilled
 * one per 100 ms, and performs get 3 tokens, refilled one per second. Each acquire refills from
 * the elapsed time, then spends one token or refuses when none are left. Both entry points
 * synchronize on the gate, which serializes every access to the buckets.
 */
package net.galvalor.cob_fusion.network

/**
 * Token-bucket rate limits for fusion validation and perform requests.
 */
internal class FusionRequestGate {
    private val validationBucket =
        TokenBucket(VALIDATION_CAPACITY, VALIDATION_REFILL_INTERVAL_NANOS)
    private val performBucket =
        TokenBucket(PERFORM_CAPACITY, PERFORM_REFILL_INTERVAL_NANOS)

    @Synchronized
    fun tryAcquireValidation(nowNanos: Long = System.nanoTime()): Boolean =
        validationBucket.tryAcquire(nowNanos)

    @Synchronized
    fun tryAcquirePerform(nowNanos: Long = System.nanoTime()): Boolean =
        performBucket.tryAcquire(nowNanos)

    private class TokenBucket(
        private val capacity: Int,
        private val refillIntervalNanos: Long
    ) {
        private var tokens = capacity
        private var lastRefillNanos: Long? = null

        fun tryAcquire(nowNanos: Long): Boolean {
            refill(nowNanos)
            if (tokens == 0) return false
            tokens--
            return true
        }

        private fun refill(nowNanos: Long) {
            val lastRefill = lastRefillNanos
            // The first call only records the time; the bucket already starts full.
            if (lastRefill == null) {
                lastRefillNanos = nowNanos
                return
            }
            if (nowNanos <= lastRefill) return

            val elapsed = nowNanos - lastRefill
            if (elapsed <= 0L) return

            // Example: 350 ms after the last refill at a 100 ms interval gives 3, capped by the
            // free space.
            val intervals = elapsed / refillIntervalNanos
            if (intervals == 0L) return

            val availableSpace = capacity - tokens
            if (availableSpace > 0) {
                val additions = minOf(intervals, availableSpace.toLong())
                tokens += additions.toInt()
            }
            // Moving by whole intervals carries the 50 ms remainder forward, and the time still
            // advances when the bucket is full.
            lastRefillNanos = lastRefill + intervals * refillIntervalNanos
        }
    }

    companion object {
        const val VALIDATION_CAPACITY = 32
        const val PERFORM_CAPACITY = 3
        const val VALIDATION_REFILL_INTERVAL_NANOS = 100_000_000L
        const val PERFORM_REFILL_INTERVAL_NANOS = 1_000_000_000L
    }
}
