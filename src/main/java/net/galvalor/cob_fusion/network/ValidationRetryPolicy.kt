/*
 * Follows one outstanding validation request through timed retries. begin records the base and
 * donor pair and schedules the first action retryDelayTicks later, replacing any earlier request.
 * Each tick call returns RETRY and reschedules, up to maxRetries times, then returns EXPIRE and
 * forgets the request.
 */
package net.galvalor.cob_fusion.network

import java.util.UUID

/**
 * Tracks a single pending validation request and decides when to retry or
 * expire it. A tick for a different pair, or for a request that is no longer
 * pending, drops the tracked state.
 */
internal class ValidationRetryPolicy(
    private val retryDelayTicks: Long = DEFAULT_RETRY_DELAY_TICKS,
    private val maxRetries: Int = DEFAULT_MAX_RETRIES
) {
    private data class Pending(
        val baseUuid: UUID,
        val donorUuid: UUID,
        val retriesSent: Int,
        val nextActionTick: Long
    )

    private var pending: Pending? = null

    init {
        // Throws IllegalArgumentException for a non-positive delay or a negative retry count.
        require(retryDelayTicks > 0L)
        require(maxRetries >= 0)
    }

    fun begin(baseUuid: UUID, donorUuid: UUID, currentTick: Long) {
        pending = Pending(
            baseUuid = baseUuid,
            donorUuid = donorUuid,
            retriesSent = 0,
            nextActionTick = currentTick + retryDelayTicks
        )
    }

    fun clear() {
        pending = null
    }

    fun tick(
        baseUuid: UUID,
        donorUuid: UUID,
        currentTick: Long,
        isStillPending: Boolean
    ): ValidationRetryAction {
        val state = pending ?: return ValidationRetryAction.NONE
        if (
            state.baseUuid != baseUuid ||
            state.donorUuid != donorUuid ||
            !isStillPending
        ) {
            // Forgets the state, so returning to the old pair later gives NONE until begin is
            // called again.
            pending = null
            return ValidationRetryAction.NONE
        }
        // With the defaults, begin at tick 100 gives RETRY at 120, RETRY at 140 and EXPIRE at 160.
        // With maxRetries 0, the first due tick expires.
        if (currentTick < state.nextActionTick) return ValidationRetryAction.NONE
        return if (state.retriesSent < maxRetries) {
            pending = state.copy(
                retriesSent = state.retriesSent + 1,
                nextActionTick = currentTick + retryDelayTicks
            )
            ValidationRetryAction.RETRY
        } else {
            pending = null
            ValidationRetryAction.EXPIRE
        }
    }

    private companion object {
        const val DEFAULT_RETRY_DELAY_TICKS = 20L
        const val DEFAULT_MAX_RETRIES = 2
    }
}
