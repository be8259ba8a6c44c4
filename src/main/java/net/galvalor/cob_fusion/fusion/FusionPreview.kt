/*
 * Pairs an IV store with a shiny flag for a fusion preview.
 */
package net.galvalor.cob_fusion.fusion

data class FusionPreview(
    val ivs: IVStore,
    val shiny: Boolean,
)
