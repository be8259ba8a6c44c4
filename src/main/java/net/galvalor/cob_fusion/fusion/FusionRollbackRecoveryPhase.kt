package net.galvalor.cob_fusion.fusion

/** Phase of a fusion rollback recovery. */
enum class FusionRollbackRecoveryPhase {
    /**
     * Each value names the recovery step in which a FusionRollbackRecoveryFailure occurred.
     */
    JOURNAL,
    BASE_IVS,
    BASE_SHINY,
    BASE_TRACKING,
    DONOR,
}
