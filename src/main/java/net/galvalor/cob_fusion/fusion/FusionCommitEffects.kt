/*
 * Declares the commit steps FusionCommitCoordinator runs in order and the restore steps it calls
 * to undo them.
 */
package net.galvalor.cob_fusion.fusion

interface FusionCommitEffects {
    val consumesDonor: Boolean

    fun consumeCatalyst(): Boolean
    fun applyBaseMutation()
    fun removeDonor(): Boolean
    fun returnDonorHeldItem(): Boolean
    fun recordJournal()

    fun discardJournal()
    fun restoreBaseIVs()
    fun restoreBaseShiny()
    fun restoreBaseTracking()
    fun restoreDonor()
    fun restoreCatalyst()
}
