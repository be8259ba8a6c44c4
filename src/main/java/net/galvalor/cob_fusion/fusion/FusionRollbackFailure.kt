/*
 * Why a rollback stopped: a step returned false, or a step threw.
 */
package net.galvalor.cob_fusion.fusion

enum class FusionRollbackFailure {
    DONOR_RESTORATION_FAILED,
    JOURNAL_REMOVAL_FAILED,
    EFFECT_EXCEPTION,
}
