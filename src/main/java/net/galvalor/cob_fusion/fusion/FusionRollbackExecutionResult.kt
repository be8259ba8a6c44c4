/*
 * Outcome of a rollback: Success, or a Failure with its reason, an optional cause and any errors
 * from recovery steps.
 */
package net.galvalor.cob_fusion.fusion

sealed interface FusionRollbackExecutionResult {
    data object Success : FusionRollbackExecutionResult

    data class Failure(
        val reason: FusionRollbackFailure,
        val cause: Exception? = null,
        val recoveryFailures: List<FusionRollbackRecoveryFailure> = emptyList(),
    ) : FusionRollbackExecutionResult
}
