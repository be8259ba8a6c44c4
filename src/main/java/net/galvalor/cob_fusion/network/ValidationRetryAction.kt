package net.galvalor.cob_fusion.network

/**
 * Outcome of a [ValidationRetryPolicy] tick.
 */
internal enum class ValidationRetryAction {
    NONE,
    RETRY,
    /**
     * Returned once maxRetries retries have been sent and the next delay has passed.
     */
    EXPIRE
}
