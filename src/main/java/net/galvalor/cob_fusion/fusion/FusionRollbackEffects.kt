/*
 * Steps the rollback coordinator drives; Boolean returns report success, and each restore or
 * remove step has a counterpart that undoes it.
 */
package net.galvalor.cob_fusion.fusion

interface FusionRollbackEffects {
    val restoresDonor: Boolean
    fun restoreDonor(): Boolean
    fun restoreBase()
    fun removeJournal(): Boolean
    fun restoreJournal()
    fun restoreResultIVs()
    fun restoreResultShiny()
    fun restoreResultTracking()
    fun removeRestoredDonor()
}
