/*
 * Keeps a per-server journal of completed fusions and uses it to answer queries and to undo a
 * fusion. The journal comes from FusionTransactionJournal.get(server), and each call first builds
 * an expiry policy from the configured window and the current clock. Reads, recordTransaction and
 * rollbackTransaction drop expired entries before they use the journal. A rollback goes through
 * these steps: look up the transaction, check expiry, require the player to be online and find the
 * base Pokemon. The transaction's own decision then rules out conflicts, and
 * FusionRollbackCoordinator applies the effects.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.Cobblemon
import net.minecraft.server.MinecraftServer
import net.galvalor.cob_fusion.config.FusionConfig
import org.apache.logging.log4j.LogManager
import java.util.UUID

/**
 * Manages fusion transaction recording and rollback functionality
 */
object FusionTransactionManager {
    /**
     * Turns the configured window into the clock's units, so a 30-minute window becomes 1,800,000
     * ms.
     */
    private const val MILLIS_PER_MINUTE = 60_000L
    private val logger = LogManager.getLogger("CobFusion-Transactions")

    fun init() {
        logger.info("FusionTransactionManager initialized (persistent world storage, max 1000 transactions)")
    }

    /**
     * Record a completed fusion transaction for potential rollback
     */
    fun recordTransaction(transaction: FusionTransaction, server: MinecraftServer) {
        // One expiry snapshot is used for both the prune and the rejection check, so both judge
        // against the same moment.
        val expiry = currentExpiry()
        val journal = worldJournal(server)
        // Expired entries are pruned lazily on every journal access rather than on a timer.
        pruneExpired(journal, expiry.policy)

        // The caller is not told about a rejected transaction, because the method returns nothing;
        // it is only logged.
        if (expiry.policy.isExpired(transaction)) {
            logger.warn("Rejected already-expired transaction: ${transaction.id}")
            return
        }

        journal.record(transaction)
        logger.info(
            "Transaction recorded: ${transaction.id} for player ${transaction.playerUUID} " +
                "(Pokemon: ${transaction.pokemon1UUID}, consumed: ${transaction.consumed})"
        )
    }

    /**
     * Check if a non-expired transaction exists in the persistent journal.
     */
    fun hasTransaction(transactionId: UUID, server: MinecraftServer): Boolean {
        return journalWithoutExpired(server).get(transactionId) != null
    }

    /**
     * Remove a transaction from the persistent journal.
     */
    fun discardTransaction(transactionId: UUID, server: MinecraftServer): Boolean {
        // This call does not prune first, so it returns true for any stored entry with this id,
        // expired or not.
        return worldJournal(server).remove(transactionId) != null
    }

    /**
     * Attempt to rollback a fusion transaction using persistent transaction data
     */
    fun rollbackTransaction(transactionId: UUID, server: MinecraftServer): RollbackResult {
        val journal = worldJournal(server)
        val expiry = currentExpiry()
        // The entry is fetched and judged before pruning, because pruning would delete an expired
        // entry and turn an Expired answer into NotFound.
        val transaction = journal.get(transactionId)
        val requestedTransactionExpired = transaction?.let(expiry.policy::isExpired) == true
        pruneExpired(journal, expiry.policy)

        if (transaction == null) {
            return RollbackResult.NotFound("Transaction not found: $transactionId")
        }

        if (requestedTransactionExpired) {
            logger.info("Rollback rejected - transaction expired: $transactionId")
            return RollbackResult.Expired("Transaction has expired. Rollback window was ${expiry.windowMinutes} minutes.")
        }

        // getPlayer returns null for a player who is not connected, which ends the rollback here.
        val player = server.playerList.getPlayer(transaction.playerUUID)
            ?: return RollbackResult.PlayerOffline("Player must be online to rollback fusion")

        val playerParty = Cobblemon.storage.getParty(player)
        val pcStore = Cobblemon.storage.getPC(player)

        // Searches the party first, then every PC box slot, with mapNotNull skipping empty slots.
        val pokemon1 = playerParty.find { it.uuid == transaction.pokemon1UUID }
            ?: pcStore.boxes.flatMap { box -> box.mapNotNull { it } }
                .firstOrNull { it.uuid == transaction.pokemon1UUID }
            ?: return RollbackResult.PokemonNotFound("Base Pokemon (${transaction.pokemon1UUID}) not found in party or PC")

        val currentIVs = IVStore.from(pokemon1.ivs)
        val currentShinyState = pokemon1.shiny
        val currentTracking = FusionTrackingSnapshot.capture(pokemon1.persistentData)
        // Only the newest journal entry for the same base counts as latest, so stacked fusions
        // must be undone newest first, as the NOT_LATEST message states.
        val latestTransaction = journal.latestForBase(transaction.pokemon1UUID)
        val rollbackDecision = transaction.rollbackDecision(
            currentIVs = currentIVs,
            currentShiny = currentShinyState,
            currentTracking = currentTracking,
            isLatestForBase = latestTransaction?.id == transaction.id,
            currentPersistentData = pokemon1.persistentData
        )

        if (rollbackDecision != RollbackDecision.ALLOWED) {
            val reason = when (rollbackDecision) {
                RollbackDecision.NOT_LATEST ->
                    "A newer fusion for this base Pokemon must be rolled back first."
                RollbackDecision.BASE_STATE_CHANGED ->
                    "The base Pokemon changed after this fusion; rollback was not applied."
                RollbackDecision.UNSUPPORTED_TRANSACTION ->
                    "This legacy transaction lacks the metadata required for a safe rollback."
                // This branch is unreachable because the enclosing if already excludes ALLOWED; it
                // exists only to keep the when exhaustive.
                RollbackDecision.ALLOWED -> error("Handled above")
            }
            return RollbackResult.Conflict(reason)
        }

        // The journal goes into the effects, so removing the entry is one of the rollback steps
        // the coordinator can revert.
        val effects = StoredFusionRollbackEffects(player, transaction, server, pokemon1, journal)
        val rollbackResult = FusionRollbackCoordinator.rollback(effects)
        if (rollbackResult is FusionRollbackExecutionResult.Failure) {
            rollbackResult.cause?.let { cause ->
                logger.error("Rollback $transactionId failed during ${rollbackResult.reason}", cause)
            }
            rollbackResult.recoveryFailures.forEach { recoveryFailure ->
                logger.error(
                    "Rollback $transactionId recovery failed during ${recoveryFailure.phase}",
                    recoveryFailure.cause
                )
            }
            // Recovery failures take precedence over the primary reason, because a partly reverted
            // state needs manual inspection.
            val message = if (rollbackResult.recoveryFailures.isNotEmpty()) {
                "Rollback failed and automatic recovery was incomplete. Transaction $transactionId requires administrator inspection before retrying."
            } else {
                when (rollbackResult.reason) {
                    FusionRollbackFailure.DONOR_RESTORATION_FAILED ->
                        effects.donorFailureMessage ?: "The consumed donor could not be restored; no changes were made."
                    FusionRollbackFailure.JOURNAL_REMOVAL_FAILED ->
                        "The rollback journal entry could not be removed; all changes were reverted and the rollback can be retried."
                    FusionRollbackFailure.EFFECT_EXCEPTION ->
                        "A rollback effect failed; all changes were reverted and the rollback can be retried."
                }
            }
            return RollbackResult.RestorationFailed(message)
        }

        logger.info("Transaction rolled back: $transactionId for player ${transaction.playerUUID}")
        // The message differs only by whether the fusion consumed a donor that had to be returned.
        val rollbackMessage = if (transaction.consumed) {
            "Changed base Pokemon fields were restored and the consumed donor was returned without its previously returned held item."
        } else {
            "Changed base Pokemon fields were restored successfully."
        }
        return RollbackResult.Success(rollbackMessage)
    }

    /**
     * Rollback operation result
     */
    sealed class RollbackResult {
        data class Success(val message: String) : RollbackResult()
        data class NotFound(val message: String) : RollbackResult()
        data class Expired(val message: String) : RollbackResult()
        data class PlayerOffline(val message: String) : RollbackResult()
        data class PokemonNotFound(val message: String) : RollbackResult()
        data class Conflict(val message: String) : RollbackResult()
        data class RestorationFailed(val message: String) : RollbackResult()
    }

    /**
     * Get recent transactions for admin monitoring
     */
    fun getRecentTransactions(server: MinecraftServer, count: Int = 10): List<FusionTransaction> {
        // Results are ordered newest first and capped at count, so count 0 gives an empty list.
        return journalWithoutExpired(server).values()
            .sortedByDescending { it.timestamp }
            .take(count)
    }

    /**
     * Get transactions for a specific player
     */
    fun getPlayerTransactions(server: MinecraftServer, playerUUID: UUID): List<FusionTransaction> {
        // Unlike getRecentTransactions, this list has no cap.
        return journalWithoutExpired(server).values()
            .filter { it.playerUUID == playerUUID }
            .sortedByDescending { it.timestamp }
    }

    /**
     * Get total transaction count for monitoring
     */
    fun getTransactionCount(server: MinecraftServer): Int = journalWithoutExpired(server).size()

    /**
     * Validate that a transaction still exists and is within the rollback window
     */
    fun isTransactionValid(server: MinecraftServer, transactionId: UUID): Boolean {
        // The result is the same as hasTransaction, including the prune that happens first.
        return journalWithoutExpired(server).get(transactionId) != null
    }

    private fun journalWithoutExpired(server: MinecraftServer): FusionTransactionJournal {
        val journal = worldJournal(server)
        pruneExpired(journal, currentExpiry().policy)
        return journal
    }

    private fun worldJournal(server: MinecraftServer): FusionTransactionJournal =
        FusionTransactionJournal.get(server)

    /**
     * The minutes are kept alongside the policy so the Expired message can quote the window in the
     * units the config uses.
     */
    private data class ExpiryContext(
        val windowMinutes: Int,
        val policy: FusionTransactionExpiry
    )

    private fun currentExpiry(): ExpiryContext {
        val windowMinutes = FusionConfig.transactionExpiryMinutes
        // Both values are read on every call, so a config change or the passing of time takes
        // effect without a restart.
        val nowMillis = System.currentTimeMillis()
        // windowMinutes is an Int, but multiplying it by the Long constant gives Long arithmetic,
        // so large windows do not overflow Int.
        return ExpiryContext(
            windowMinutes = windowMinutes,
            policy = FusionTransactionExpiry(
                nowMillis = nowMillis,
                windowMillis = windowMinutes * MILLIS_PER_MINUTE
            )
        )
    }

    private fun pruneExpired(journal: FusionTransactionJournal, expiry: FusionTransactionExpiry) {
        // The journal reports how many entries it removed, and the log line appears only when at
        // least one was removed.
        val expiredCount = journal.pruneExpired(expiry)
        if (expiredCount > 0) {
            logger.info("Cleaned up $expiredCount expired transactions")
        }
    }
}
