/*
 * Keeps fusion transactions in the overworld's saved data so they survive restarts. get fetches or
 * creates the one shared instance. record, remove and pruneExpired change the map and mark it
 * dirty, so save writes it out through writeToTag. load rebuilds it and skips bad or repeated
 * entries. Insertion order in the map sets both the order of the saved list and which entry
 * latestForBase treats as newest.
 */
package net.galvalor.cob_fusion.fusion

import java.util.LinkedHashMap
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import org.apache.logging.log4j.LogManager

/**
 * Overworld saved-data implementation of the fusion transaction store.
 *
 * Entries are keyed by UUID and limited to 1,000 transactions. Insertion
 * order is used for persistence; when the limit is exceeded, the entry with
 * the oldest timestamp is evicted.
 */
class FusionTransactionJournal private constructor(
    private val transactions: MutableMap<UUID, FusionTransaction>
) : SavedData() {

    constructor() : this(LinkedHashMap())

    /** Look up a transaction by its UUID. */
    operator fun get(transactionId: UUID): FusionTransaction? = transactions[transactionId]

    /**
     * Record a fusion transaction.
     *
     * The entry is stored under its UUID; if the journal then holds more than
     * 1,000 entries, the oldest ones are evicted.
     */
    fun record(transaction: FusionTransaction) {
        // Recording an existing id again replaces its value but keeps the entry's original
        // position, because LinkedHashMap ordering ignores reinsertion.
        transactions[transaction.id] = transaction
        // Trimming can evict the entry just added if its timestamp is the oldest in the map.
        trimToLimit()
        setDirty()
    }

    /**
     * Remove the entry for a transaction and return it, or null if there was none.
     */
    fun remove(transactionId: UUID): FusionTransaction? {
        val removed = transactions.remove(transactionId) ?: return null
        setDirty()
        return removed
    }

    /**
     * Returns a copied list, so callers can iterate over it while the journal changes.
     */
    fun values(): List<FusionTransaction> = transactions.values.toList()

    fun pruneExpired(expiry: FusionTransactionExpiry): Int {
        var removed = 0
        // Removing through the values iterator also deletes the map entry. The data is marked
        // dirty only when something was actually removed.
        val iterator = transactions.values.iterator()
        while (iterator.hasNext()) {
            if (expiry.isExpired(iterator.next())) {
                iterator.remove()
                removed++
            }
        }
        if (removed > 0) setDirty()
        return removed
    }

    /** The newest journal entry whose base Pokémon has the given UUID. */
    fun latestForBase(pokemonUUID: UUID): FusionTransaction? =
        transactions.values.lastOrNull { it.pokemon1UUID == pokemonUUID }

    fun size(): Int = transactions.size

    override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag = writeToTag(tag)

    internal fun writeToTag(tag: CompoundTag = CompoundTag()): CompoundTag {
        tag.putInt(FORMAT_VERSION_KEY, FORMAT_VERSION)
        val transactionTags = ListTag()
        transactions.values.forEach { transactionTags.add(it.toNBT()) }
        tag.put(TRANSACTIONS_KEY, transactionTags)
        return tag
    }

    /**
     * Each pass scans for the smallest timestamp and evicts one entry, so 1,001 entries lose
     * exactly one. The return value tells load whether the data must be rewritten.
     */
    private fun trimToLimit(): Boolean {
        var trimmed = false
        while (transactions.size > MAX_TRANSACTIONS) {
            val oldest = transactions.values.minByOrNull { it.timestamp }?.id ?: break
            transactions.remove(oldest)
            trimmed = true
            LOGGER.debug("Removed oldest fusion transaction from the persistent journal due to the {} entry limit", MAX_TRANSACTIONS)
        }
        return trimmed
    }

    companion object {
        private const val DATA_NAME = "cob_fusion_transactions"
        private const val FORMAT_VERSION_KEY = "FormatVersion"
        private const val FORMAT_VERSION = 1
        private const val TRANSACTIONS_KEY = "Transactions"
        private const val COMPOUND_TAG_TYPE = 10
        const val MAX_TRANSACTIONS: Int = 1000

        private val LOGGER = LogManager.getLogger("CobFusion-TransactionJournal")

        /**
         * No data-fixer type is given, so stored tags reach load unchanged.
         */
        private val FACTORY = SavedData.Factory(
            { FusionTransactionJournal() },
            { tag, _ ->
                load(tag)
            },
            /* type = */ null
        )

        fun get(server: MinecraftServer): FusionTransactionJournal {
            // Always uses the overworld's storage, so every dimension shares one journal under
            // DATA_NAME.
            val storage = server.overworld().dataStorage
            return storage.computeIfAbsent(FACTORY, DATA_NAME)
        }

        internal fun load(tag: CompoundTag): FusionTransactionJournal {
            val transactions = LinkedHashMap<UUID, FusionTransaction>()
            // Entries are read as compound tags from the Transactions list.
            val list = tag.getList(TRANSACTIONS_KEY, COMPOUND_TAG_TYPE)
            var sanitizedPersistedData = false
            for (index in 0 until list.size) {
                try {
                    val transaction = FusionTransaction.fromNBT(list.getCompound(index))
                    // When ids repeat, the first entry in the list is kept and later ones are
                    // skipped.
                    if (transactions.putIfAbsent(transaction.id, transaction) != null) {
                        sanitizedPersistedData = true
                        LOGGER.warn("Skipping duplicate fusion transaction {} at journal index {}", transaction.id, index)
                    }
                } catch (exception: RuntimeException) {
                    sanitizedPersistedData = true
                    LOGGER.warn("Skipping invalid fusion transaction at journal index {}", index, exception)
                }
            }

            val journal = FusionTransactionJournal(transactions)
            val trimmed = journal.trimToLimit()
            // Marking the data dirty after dropping, deduplicating or trimming entries makes the
            // next save write the cleaned data back.
            if (sanitizedPersistedData || trimmed) journal.setDirty()
            return journal
        }
    }
}
