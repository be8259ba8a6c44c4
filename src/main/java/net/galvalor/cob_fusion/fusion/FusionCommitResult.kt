/*
 * Outcome of FusionCommitCoordinator.commit; Failure carries the reason, any thrown cause, and
 * exceptions raised while restoring.
 */
package net.galvalor.cob_fusion.fusion

sealed interface FusionCommitResult {
    data object Success : FusionCommitResult
    data class Failure(
        val reason: FusionCommitFailure,
        val cause: Exception? = null,
        val recoveryFailures: List<FusionRecoveryFailure> = emptyList()
    ) : FusionCommitResult
}
