/*
 * Reasons a fusion commit failed, carried in FusionCommitResult.Failure.
 */
package net.galvalor.cob_fusion.fusion

enum class FusionCommitFailure {
    CATALYST_UNAVAILABLE,
    DONOR_REMOVAL_FAILED,
    HELD_ITEM_RETURN_FAILED,
    EFFECT_EXCEPTION
}
