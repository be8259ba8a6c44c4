package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.minecraft.server.MinecraftServer
import net.galvalor.cob_fusion.config.YamlConfig
import org.apache.logging.log4j.LogManager
import java.util.UUID

/**
 * Manages fusion transactions in-memory.
 * Transactions are stored temporarily for rollback purposes and expire after a configured time.
 *
 * NOTE: Transaction data is not persisted across server restarts.
 */
object FusionTransactionManager {
    // In-memory storage: transactionId -> transaction data
    private val transactions = mutableMapOf<UUID, FusionTransaction>()

    // Maximum number of transactions to keep in memory
    private const val MAX_TRANSACTIONS = 1000

    // Cleanup interval (avoid doing cleanup on every operation)
    private var lastCleanupTime = 0L
    private const val CLEANUP_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes

    private val logger = LogManager.getLogger("CobFusion-Transactions")

    fun init() {
        logger.info("FusionTransactionManager initialized (in-memory storage, max ${MAX_TRANSACTIONS} transactions)")
    }

    /**
     * Store a transaction in memory
     */
    fun recordTransaction(transaction: FusionTransaction) {
        // Check if cleanup is needed
        cleanupExpiredTransactions()

        // Add transaction
        transactions[transaction.id] = transaction

        // Limit storage size (remove oldest if needed)
        if (transactions.size > MAX_TRANSACTIONS) {
            // Scans every entry to find the oldest. Only one entry is evicted per insert, which is
            // enough because each call adds at most one, so the size never stays above
            // MAX_TRANSACTIONS.
            val oldest = transactions.minByOrNull { it.value.timestamp }?.key
            oldest?.let {
                transactions.remove(it)
                logger.debug("Removed oldest transaction due to MAX_TRANSACTIONS limit")
            }
        }

        logger.info("Transaction recorded: ${transaction.id} for player ${transaction.playerUUID} (Pokemon: ${transaction.pokemon1UUID}, consumed: ${transaction.consumed})")
    }

    /**
     * Rollback a fusion transaction by restoring the original IVs on the base Pokemon.
     *
     * @param transactionId UUID of the transaction to rollback
     * @param server MinecraftServer instance
     * @return RollbackResult indicating success or failure reason
     */
    fun rollbackTransaction(transactionId: UUID, server: MinecraftServer): RollbackResult {
        // Check if transaction exists
        val transaction = transactions[transactionId]
            ?: return RollbackResult.NotFound("Transaction not found: $transactionId")

        // Check expiry based on config
        if (isTransactionExpired(transaction)) {
            // An expired entry is dropped here, so a second rollback attempt for the same id
            // returns NotFound, not Expired.
            transactions.remove(transactionId)
            logger.info("Rollback rejected - transaction expired: $transactionId")
            return RollbackResult.Expired("Transaction has expired. Rollback window was ${YamlConfig.transactionExpiryMinutes} minutes.")
        }

        // Get the player
        val player = server.playerList.getPlayer(transaction.playerUUID)
            ?: return RollbackResult.PlayerOffline("Player must be online to rollback fusion")

        val partyStore = Cobblemon.storage.getParty(player)
        val pcStore = Cobblemon.storage.getPC(player)

        // Find the base Pokemon in the party, then in the PC
        val pokemon1 = partyStore.firstOrNull { it.uuid == transaction.pokemon1UUID }
            ?: pcStore.getBoxes().flatten().filterNotNull().firstOrNull { it.uuid == transaction.pokemon1UUID }
            ?: return RollbackResult.PokemonNotFound("Base Pokemon (${transaction.pokemon1UUID}) not found in party or PC")

        // Restore original IVs to the base Pokemon
        pokemon1.ivs.set(Stats.HP, transaction.originalIVs1.hp)
        pokemon1.ivs.set(Stats.ATTACK, transaction.originalIVs1.attack)
        pokemon1.ivs.set(Stats.DEFENCE, transaction.originalIVs1.defence)
        pokemon1.ivs.set(Stats.SPECIAL_ATTACK, transaction.originalIVs1.specialAttack)
        pokemon1.ivs.set(Stats.SPECIAL_DEFENCE, transaction.originalIVs1.specialDefence)
        pokemon1.ivs.set(Stats.SPEED, transaction.originalIVs1.speed)

        // Decrement fusion count
        val fusionCount = pokemon1.persistentData.getInt(FusionTrackingSnapshot.FUSION_COUNT_KEY)
        // A missing key reads as 0. The guard keeps the count from going negative.
        if (fusionCount > 0) {
            pokemon1.persistentData.putInt(FusionTrackingSnapshot.FUSION_COUNT_KEY, fusionCount - 1)
        }

        // Remove the transaction from memory since it's been used
        transactions.remove(transactionId)

        logger.info("Transaction rolled back: $transactionId for player ${transaction.playerUUID}")

        // Only the base Pokemon's IVs are reverted. A consumed Pokemon is not recreated, and the
        // result is still Success.
        val message = if (transaction.consumed) {
            "IVs restored. Note: Consumed Pokemon cannot be fully restored (use admin tools if needed)."
        } else {
            "IVs restored successfully."
        }

        return RollbackResult.Success(message)
    }

    /**
     * Legacy rollback method returning only whether the rollback succeeded
     */
    @Deprecated("Use rollbackTransaction() for detailed results", ReplaceWith("rollbackTransaction(transactionId, server)"))
    fun rollbackTransactionLegacy(transactionId: UUID, server: MinecraftServer): Boolean {
        val result = rollbackTransaction(transactionId, server)
        // Every failure reason collapses to false here.
        return result is RollbackResult.Success
    }

    /**
     * Result of a rollback attempt
     */
    sealed class RollbackResult {
        data class Success(val message: String) : RollbackResult()
        data class NotFound(val message: String) : RollbackResult()
        data class Expired(val message: String) : RollbackResult()
        data class PlayerOffline(val message: String) : RollbackResult()
        data class PokemonNotFound(val message: String) : RollbackResult()
    }

    /**
     * Check if a transaction has expired based on current time
     */
    private fun isTransactionExpired(transaction: FusionTransaction): Boolean {
        val expiryMs = YamlConfig.transactionExpiryMinutes * 60 * 1000L
        // Uses a strict comparison, so a transaction exactly at the limit still counts as valid.
        // With 30 minutes configured, expiryMs is 1,800,000.
        return (System.currentTimeMillis() - transaction.timestamp) > expiryMs
    }

    /**
     * Clean up expired transactions from memory.
     * Only runs periodically to avoid performance overhead.
     */
    private fun cleanupExpiredTransactions() {
        val now = System.currentTimeMillis()

        // Only cleanup if interval has passed
        if (now - lastCleanupTime < CLEANUP_INTERVAL_MS) {
            // Cleanup is triggered only from recordTransaction, so expired entries can linger
            // between runs. Rollback and validity checks therefore test expiry themselves.
            // lastCleanupTime starts at 0, so the first call always runs.
            return
        }

        lastCleanupTime = now
        val expiryMs = YamlConfig.transactionExpiryMinutes * 60 * 1000L

        // Find and remove expired transactions
        val expiredIds = transactions.filter { (now - it.value.timestamp) > expiryMs }.keys

        if (expiredIds.isNotEmpty()) {
            // expiredIds comes from the copy made by filter, so removing from the live map while
            // iterating it is allowed.
            expiredIds.forEach { transactions.remove(it) }
            logger.info("Cleaned up ${expiredIds.size} expired transactions")
        }
    }

    /**
     * Get the most recent transactions
     */
    fun getRecentTransactions(count: Int = 10): List<FusionTransaction> {
        // May include expired entries that cleanup has not yet removed. A negative count makes
        // take throw IllegalArgumentException.
        return transactions.values
            .sortedByDescending { it.timestamp }
            .take(count)
    }

    /**
     * Get transactions for a specific player
     */
    fun getPlayerTransactions(playerUUID: UUID): List<FusionTransaction> {
        // Expired entries that cleanup has not yet removed are included here as well.
        return transactions.values
            .filter { it.playerUUID == playerUUID }
            .sortedByDescending { it.timestamp }
    }

    /**
     * Get total transaction count
     */
    fun getTransactionCount(): Int {
        return transactions.size
    }

    /**
     * Check if a specific transaction exists and is valid (not expired)
     */
    fun isTransactionValid(transactionId: UUID): Boolean {
        val transaction = transactions[transactionId] ?: return false
        return !isTransactionExpired(transaction)
    }
}
