/*
 * Carries out the concrete steps of undoing one recorded fusion for a player. It puts the consumed
 * donor back, resets the base Pokémon's changed IVs, shininess and tracking data, and removes the
 * journal entry. It also has inverse steps that reapply the fusion result, remove the restored
 * donor or re-record the journal. restoredDonor links restoreDonor to removeRestoredDonor, so
 * compensation only removes a donor that this instance added.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import java.util.UUID

internal class StoredFusionRollbackEffects(
    private val player: ServerPlayer,
    private val transaction: FusionTransaction,
    private val server: MinecraftServer,
    private val base: Pokemon,
    private val journal: FusionTransactionJournal,
) : FusionRollbackEffects {
    /**
     * True when the transaction consumed the donor, so restoreDonor applies.
     */
    override val restoresDonor = transaction.consumed
    /**
     * These checkNotNull calls throw IllegalStateException during construction if the transaction
     * lacks its mutation, tracking or shiny snapshot.
     */
    private val mutation = checkNotNull(transaction.mutation)
    private val originalTracking = checkNotNull(transaction.originalTracking)
    private val resultTracking = checkNotNull(transaction.resultTracking)
    private val resultShiny = checkNotNull(transaction.resultShiny)
    private val partyStore = Cobblemon.storage.getParty(player)
    private val pcStore = Cobblemon.storage.getPC(player)
    /**
     * Non-null only while a donor added by restoreDonor is believed to be in storage.
     */
    private var restoredDonor: Pokemon? = null
    /**
     * Explains the most recent false result from restoreDonor.
     */
    var donorFailureMessage: String? = null
        private set

    override fun restoreDonor(): Boolean {
        val donorNbt = transaction.pokemon2Data?.let(::withoutReturnedHeldItem)
        if (donorNbt == null) {
            donorFailureMessage = "The transaction does not contain a full donor snapshot; no changes were made."
            return false
        }
        // Refusing a UUID that is already stored keeps the donor from appearing twice.
        if (donorExists(transaction.pokemon2UUID)) {
            donorFailureMessage = "The original donor (${transaction.pokemon2UUID}) already exists in party or PC; no changes were made."
            return false
        }
        val donor = try { Pokemon().loadFromNBT(server.registryAccess(), donorNbt) } catch (error: Exception) {
            donorFailureMessage = "The consumed donor could not be decoded: ${error.message ?: error.javaClass.simpleName}."; return false
        }
        if (donor.uuid != transaction.pokemon2UUID) {
            donorFailureMessage = "The donor snapshot UUID does not match the transaction; no changes were made."
            return false
        }
        // If the decoded donor still holds an item that cannot be cleared, restoring stops before
        // any storage changes.
        if (!donor.heldItem().isEmpty) {
            try { donor.swapHeldItem(ItemStack.EMPTY, false, false) } catch (_: Exception) {}
            if (!donor.heldItem().isEmpty) {
                donorFailureMessage = "The donor's returned held item could not be cleared; no changes were made."
                return false
            }
        }
        // This is set before add, so compensation can still find the donor if add throws after
        // placing it.
        restoredDonor = donor
        return try { if (partyStore.add(donor)) true else {
            restoredDonor = null
            donorFailureMessage = "The player's party and PC have no room for the donor; free a slot and retry."
            false
        } } catch (error: Exception) {
            // If add threw but the donor landed in storage anyway, it counts as restored.
            // Otherwise the field is cleared and the error propagates.
            if (donorExists(donor.uuid)) true else { restoredDonor = null; throw error }
        }
    }

    override fun restoreBase() {
        // Only the stats the mutation changed are reset. attemptAll makes sure a failing step does
        // not skip the shiny, tracking or breeding steps.
        attemptAll(mutation.changedStats().map { stat -> { base.setIV(stat, transaction.originalIVs1[stat]) } } +
            listOf(
                { if (mutation.shinyChanged) base.setShiny(transaction.pokemon1Shiny) },
                { originalTracking.applyTo(base.persistentData) },
                { transaction.breedingChange?.restoreOriginal(base.persistentData) },
            ))
    }

    override fun removeJournal() = journal.remove(transaction.id) != null

    override fun restoreJournal() {
        // The entry is recorded only when it is missing, so a retry does not duplicate it. The
        // check confirms the record exists.
        if (journal.get(transaction.id) == null) journal.record(transaction)
        check(journal.get(transaction.id) != null) {
            "Transaction ${transaction.id} was not restored to the fusion journal"
        }
    }

    override fun restoreResultIVs() {
        attemptAll(mutation.changedStats().map { stat -> { base.setIV(stat, transaction.resultIVs[stat]) } })
    }

    override fun restoreResultShiny() { if (mutation.shinyChanged) base.setShiny(resultShiny) }
    override fun restoreResultTracking() {
        resultTracking.applyTo(base.persistentData)
        transaction.breedingChange?.applyResult(base.persistentData)
    }

    override fun removeRestoredDonor() {
        // Does nothing unless restoreDonor added a donor. Removal errors are ignored, but the
        // final check fails if the donor is still in the party or PC.
        val donor = restoredDonor ?: return
        if (partyStore.any { it.uuid == donor.uuid }) try { partyStore.remove(donor) } catch (_: Exception) {}
        if (pcStore.boxes.any { box -> box.any { it?.uuid == donor.uuid } }) try { pcStore.remove(donor) } catch (_: Exception) {}
        check(!donorExists(donor.uuid)) { "Rollback compensation could not remove restored donor ${donor.uuid}" }
        restoredDonor = null
    }

    private fun donorExists(uuid: UUID) =
        partyStore.any { it.uuid == uuid } || pcStore.boxes.any { box -> box.any { it?.uuid == uuid } }

    // Runs every operation even if some fail, then rethrows the first failure.
    private fun attemptAll(operations: List<() -> Unit>) {
        // For example, if the second and third of three operations throw, all three still run and
        // the second one's exception is rethrown.
        var firstFailure: Exception? = null
        operations.forEach { operation ->
            try {
                operation()
            } catch (error: Exception) {
                if (firstFailure == null) firstFailure = error
            }
        }
        firstFailure?.let { throw it }
    }
}
