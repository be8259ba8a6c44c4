package net.galvalor.cob_fusion.screen.core

/**
 * Explicit reasons that block Fusion; [READY] means nothing blocks it.
 */
internal enum class FusionBlockingReason {
    SELECT_TWO,
    SAME_POKEMON,
    VALIDATION_PENDING,
    VALIDATION_INVALID,
    NO_CATALYST,
    SELECT_STAT,
    NO_CHANGE,
    REQUEST_IN_FLIGHT,
    /**
     * The only value for which FusionActionState.canPerform is true.
     */
    READY,
}
