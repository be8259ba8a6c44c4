package net.galvalor.cob_fusion.fusion

/** Failure during rollback recovery, with the phase in which it happened. */
data class FusionRollbackRecoveryFailure(
    val phase: FusionRollbackRecoveryPhase,
    val cause: Exception,
)
