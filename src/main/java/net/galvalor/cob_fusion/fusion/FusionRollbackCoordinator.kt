/*
 * Undoes a fusion through a caller-supplied FusionRollbackEffects: it restores the donor when
 * restoresDonor is true, then the base, then removes the journal. A false return or any Exception
 * stops the sequence and hands off to recover. recover reverses each started step in the opposite
 * order and collects its own errors. The caller gets one Failure with the reason, the cause and
 * every recovery error.
 */
package net.galvalor.cob_fusion.fusion

object FusionRollbackCoordinator {
    fun rollback(effects: FusionRollbackEffects): FusionRollbackExecutionResult {
        // Each flag is set before its step runs, so a step that throws partway through is still
        // undone.
        var journalStarted = false
        var baseStarted = false
        var donorStarted = false
        try {
            if (effects.restoresDonor) {
                donorStarted = true
                // For example, if restoreDonor returns false, only donorStarted is true, so
                // recovery runs just removeRestoredDonor.
                if (!effects.restoreDonor()) {
                    return recover(
                        journalStarted = journalStarted,
                        effects = effects,
                        baseStarted = baseStarted,
                        donorStarted = donorStarted,
                        reason = FusionRollbackFailure.DONOR_RESTORATION_FAILED,
                    )
                }
            }

            baseStarted = true
            // restoreBase returns nothing, so its failures only surface as exceptions, reported as
            // EFFECT_EXCEPTION.
            effects.restoreBase()
            journalStarted = true
            if (!effects.removeJournal()) {
                return recover(
                    journalStarted = journalStarted,
                    effects = effects,
                    baseStarted = baseStarted,
                    donorStarted = donorStarted,
                    reason = FusionRollbackFailure.JOURNAL_REMOVAL_FAILED,
                )
            }

            return FusionRollbackExecutionResult.Success
        } catch (exception: Exception) {
            return recover(
                journalStarted = journalStarted,
                effects = effects,
                baseStarted = baseStarted,
                donorStarted = donorStarted,
                reason = FusionRollbackFailure.EFFECT_EXCEPTION,
                cause = exception,
            )
        }
    }

    // Undoes every rollback step that was started, collecting any failures instead of stopping at the first.
    private fun recover(
        journalStarted: Boolean,
        effects: FusionRollbackEffects,
        baseStarted: Boolean,
        donorStarted: Boolean,
        reason: FusionRollbackFailure,
        cause: Exception? = null,
    ): FusionRollbackExecutionResult.Failure {
        val failures = mutableListOf<FusionRollbackRecoveryFailure>()
        // Journal first, then base, then donor: the reverse of the forward order.
        if (journalStarted) {
            attempt(failures, FusionRollbackRecoveryPhase.JOURNAL, effects::restoreJournal)
        }
        if (baseStarted) {
            attempt(failures, FusionRollbackRecoveryPhase.BASE_IVS, effects::restoreResultIVs)
            attempt(failures, FusionRollbackRecoveryPhase.BASE_SHINY, effects::restoreResultShiny)
            attempt(failures, FusionRollbackRecoveryPhase.BASE_TRACKING, effects::restoreResultTracking)
        }
        if (donorStarted) {
            attempt(failures, FusionRollbackRecoveryPhase.DONOR, effects::removeRestoredDonor)
        }
        return FusionRollbackExecutionResult.Failure(reason, cause, failures)
    }

    private inline fun attempt(
        failures: MutableList<FusionRollbackRecoveryFailure>,
        phase: FusionRollbackRecoveryPhase,
        recovery: () -> Unit,
    ) {
        // Catching per step keeps the later recovery steps running after one fails.
        try {
            recovery()
        } catch (exception: Exception) {
            failures += FusionRollbackRecoveryFailure(phase, exception)
        }
    }
}
