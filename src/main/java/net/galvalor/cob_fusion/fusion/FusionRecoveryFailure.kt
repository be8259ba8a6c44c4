/*
 * Pairs a recovery phase with the exception raised during it.
 */
package net.galvalor.cob_fusion.fusion

data class FusionRecoveryFailure(
    val phase: FusionRecoveryPhase,
    val cause: Exception,
)
