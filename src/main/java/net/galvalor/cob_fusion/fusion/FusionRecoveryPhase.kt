/*
 * Names the fusion recovery phases: journal, base IVs, shiny, tracking, donor, catalyst.
 */
package net.galvalor.cob_fusion.fusion

enum class FusionRecoveryPhase {
    JOURNAL,
    BASE_IVS,
    BASE_SHINY,
    BASE_TRACKING,
    DONOR,
    CATALYST,
}
