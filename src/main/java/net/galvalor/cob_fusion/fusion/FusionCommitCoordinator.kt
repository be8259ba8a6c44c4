/*
 * Runs a fusion as an ordered series of side effects on a FusionCommitEffects, and undoes whatever
 * had already started if a step fails. The order is: consume the catalyst, mutate the base, then,
 * if a donor is consumed, remove it and return its held item, and finally record the journal.
 * Local flags track how far commit got. recover gets those flags and calls the matching restore
 * methods in reverse order. It collects recovery exceptions into the returned Failure rather than
 * throwing them.
 */
package net.galvalor.cob_fusion.fusion

object FusionCommitCoordinator {

    fun commit(effects: FusionCommitEffects): FusionCommitResult {
        // Each flag is raised just before its step runs, so a step that throws partway through
        // still gets its restore call.
        var catalystConsumed = false
        var baseWriteStarted = false
        var donorRemovalStarted = false
        var recordStarted = false

        return try {
            // Set before the call, so consumeCatalyst either returning false or throwing leads
            // recover to call restoreCatalyst.
            catalystConsumed = true
            if (!effects.consumeCatalyst()) {
                recover(
                    journalStarted = recordStarted,
                    effects = effects,
                    baseWriteStarted = baseWriteStarted,
                    donorRemovalStarted = donorRemovalStarted,
                    catalystConsumed = catalystConsumed,
                    reason = FusionCommitFailure.CATALYST_UNAVAILABLE
                )
            } else {
                baseWriteStarted = true
                // applyBaseMutation returns nothing, so only a thrown exception can fail this
                // step; it then reaches the catch with baseWriteStarted already true.
                effects.applyBaseMutation()
                if (effects.consumesDonor) {
                    donorRemovalStarted = true
                    // Example: removeDonor returns false, so recover skips discardJournal and runs
                    // the three base restores, restoreDonor and restoreCatalyst.
                    if (!effects.removeDonor()) {
                        recover(
                            journalStarted = recordStarted,
                            effects = effects,
                            baseWriteStarted = baseWriteStarted,
                            donorRemovalStarted = donorRemovalStarted,
                            catalystConsumed = catalystConsumed,
                            reason = FusionCommitFailure.DONOR_REMOVAL_FAILED
                        )
                    } else if (!effects.returnDonorHeldItem()) {
                        recover(
                            journalStarted = recordStarted,
                            effects = effects,
                            baseWriteStarted = baseWriteStarted,
                            donorRemovalStarted = donorRemovalStarted,
                            catalystConsumed = catalystConsumed,
                            reason = FusionCommitFailure.HELD_ITEM_RETURN_FAILED
                        )
                    } else {
                        // The journal is written last, so a throw here rolls back every earlier
                        // step as well as the journal itself.
                        recordStarted = true
                        effects.recordJournal()
                        FusionCommitResult.Success
                    }
                } else {
                    // With no donor to consume, donorRemovalStarted stays false and recover never
                    // calls restoreDonor.
                    recordStarted = true
                    effects.recordJournal()
                    FusionCommitResult.Success
                }
            }
        } catch (exception: Exception) {
            recover(
                journalStarted = recordStarted,
                effects = effects,
                baseWriteStarted = baseWriteStarted,
                donorRemovalStarted = donorRemovalStarted,
                catalystConsumed = catalystConsumed,
                reason = FusionCommitFailure.EFFECT_EXCEPTION,
                cause = exception
            )
        }
    }

    private fun recover(
        journalStarted: Boolean,
        effects: FusionCommitEffects,
        baseWriteStarted: Boolean,
        donorRemovalStarted: Boolean,
        catalystConsumed: Boolean,
        reason: FusionCommitFailure,
        cause: Exception? = null
    ): FusionCommitResult.Failure {
        val recoveryFailures = mutableListOf<FusionRecoveryFailure>()
        // Undo runs in reverse of commit order: journal, then base data, then donor, then
        // catalyst.
        if (journalStarted) {
            attempt(recoveryFailures, FusionRecoveryPhase.JOURNAL, effects::discardJournal)
        }
        if (baseWriteStarted) {
            attempt(recoveryFailures, FusionRecoveryPhase.BASE_IVS, effects::restoreBaseIVs)
            attempt(recoveryFailures, FusionRecoveryPhase.BASE_SHINY, effects::restoreBaseShiny)
            attempt(recoveryFailures, FusionRecoveryPhase.BASE_TRACKING, effects::restoreBaseTracking)
        }
        if (donorRemovalStarted) {
            attempt(recoveryFailures, FusionRecoveryPhase.DONOR, effects::restoreDonor)
        }
        if (catalystConsumed) {
            attempt(recoveryFailures, FusionRecoveryPhase.CATALYST, effects::restoreCatalyst)
        }
        return FusionCommitResult.Failure(reason, cause, recoveryFailures)
    }

    private fun attempt(
        failures: MutableList<FusionRecoveryFailure>,
        phase: FusionRecoveryPhase,
        recovery: () -> Unit
    ) {
        // A failing restore is recorded in the list instead of thrown, so the later restores still
        // run.
        try {
            recovery()
        } catch (exception: Exception) {
            failures += FusionRecoveryFailure(phase, exception)
        }
    }
}
