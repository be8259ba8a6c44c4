/*
 * Keeps a durable, insertion-ordered map of fusion transactions keyed by id inside Minecraft saved
 * data. record, remove and pruneExpired change the map and call setDirty only when they change or
 * may change it, so the next world save writes it back through save and writeToTag. writeToTag
 * stores a format version and a list of each transaction's NBT. load decodes that list entry by
 * entry, drops malformed or duplicate entries, trims to MAX_TRANSACTIONS, and marks the result
 * dirty if anything was repaired. Callers reach the single instance through the companion
 * get(server), which loads or creates it in the overworld's data storage.
 */
package net.galvalor.cob_fusion.fusion

import java.util.UUID

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

import org.apache.logging.log4j.LogManager

/**
 * Server-owned durable journal of fusion transactions, stored in the
 * overworld's data storage.
 */
class FusionTransactionJournal private constructor(
    private val transactions: MutableMap<UUID, FusionTransaction>,
) : SavedData() {
    /**
     * Starts from an empty LinkedHashMap so iteration follows insertion order; FACTORY uses this
     * when nothing has been saved yet.
     */
    constructor() : this(linkedMapOf())

    fun get(transactionId: UUID): FusionTransaction? = transactions[transactionId]

    fun record(transaction: FusionTransaction) {
        // Re-recording an existing id replaces the value but keeps its original position in the
        // LinkedHashMap, so latestForBase still sees it where it was first inserted.
        transactions[transaction.id] = transaction
        // Trimming runs after insertion, so the transaction just recorded can itself be evicted:
        // with 1,000 entries and a new one older than all of them, size becomes 1,001 and the new
        // entry is the minimum removed.
        trimToLimit()
        setDirty()
    }

    fun remove(transactionId: UUID): FusionTransaction? {
        // An unknown id returns null without marking the journal dirty.
        val removed = transactions.remove(transactionId) ?: return null
        setDirty()
        return removed
    }

    /**
     * Copies into a new list, so callers may iterate while the journal is modified.
     */
    fun values(): List<FusionTransaction> = transactions.values.toList()

    /** Removes expired transactions and returns how many were removed. */
    fun pruneExpired(expiry: FusionTransactionExpiry): Int {
        var removedCount = 0
        // Removing through the values iterator deletes the entry from the backing map during
        // iteration.
        val iterator = transactions.values.iterator()
        while (iterator.hasNext()) {
            if (expiry.isExpired(iterator.next())) {
                iterator.remove()
                removedCount++
            }
        }
        if (removedCount > 0) setDirty()
        return removedCount
    }

    /** Returns the last transaction in insertion order whose base Pokémon is [pokemonUUID]. */
    fun latestForBase(pokemonUUID: UUID): FusionTransaction? = transactions.values.lastOrNull { it.pokemon1UUID == pokemonUUID }

    fun size(): Int = transactions.size

    override fun save(
        tag: CompoundTag,
        registries: HolderLookup.Provider,
    ): CompoundTag = writeToTag(tag)

    /**
     * Transactions are written in map order, which load preserves, keeping insertion order across
     * saves.
     */
    internal fun writeToTag(tag: CompoundTag = CompoundTag()): CompoundTag {
        tag.putInt(FORMAT_VERSION_KEY, FORMAT_VERSION)
        tag.put(TRANSACTIONS_KEY, ListTag().also { transactionTags ->
            transactions.values.forEach { transactionTags.add(it.toNBT()) }
        })
        return tag
    }

    /**
     * Removes the oldest transactions by timestamp until the journal is within
     * [MAX_TRANSACTIONS]; returns whether any were removed.
     */
    private fun trimToLimit(): Boolean {
        var trimmed = false
        while (transactions.size > MAX_TRANSACTIONS) {
            // Each pass scans all values; on equal timestamps minByOrNull picks the first in
            // insertion order, so the earliest-recorded of the tied entries goes first.
            val oldest = transactions.values.minByOrNull { it.timestamp } ?: return trimmed
            transactions.remove(oldest.id)
            trimmed = true
            LOGGER.debug("Removed oldest fusion transaction from the persistent journal due to the {} entry limit", MAX_TRANSACTIONS)
        }
        return trimmed
    }

    companion object {
        const val MAX_TRANSACTIONS = 1_000

        private const val DATA_NAME = "cob_fusion_transactions"
        private const val FORMAT_VERSION_KEY = "FormatVersion"
        private const val FORMAT_VERSION = 1
        private const val TRANSACTIONS_KEY = "Transactions"
        /**
         * NBT type id for compound tags; getList returns an empty list when the key is missing or
         * holds another element type, so such files load as an empty journal.
         */
        private const val COMPOUND_TAG_TYPE = 10

        private val LOGGER = LogManager.getLogger("CobFusion-TransactionJournal")
        /**
         * The second lambda ignores the registry provider and decodes through load.
         */
        private val FACTORY = SavedData.Factory(
            ::FusionTransactionJournal,
            { tag, _ -> load(tag) },
        )

        fun get(server: MinecraftServer): FusionTransactionJournal {
            // Always kept in the overworld's data storage.
            return server.overworld().dataStorage.computeIfAbsent(FACTORY, DATA_NAME)
        }

        /** Loads every valid record, skipping malformed or duplicate entries. */
        internal fun load(tag: CompoundTag): FusionTransactionJournal {
            val loaded = linkedMapOf<UUID, FusionTransaction>()
            val transactionTags = tag.getList(TRANSACTIONS_KEY, COMPOUND_TAG_TYPE)
            var sanitizedPersistedData = false

            repeat(transactionTags.size) { index ->
                try {
                    val transaction = FusionTransaction.fromNBT(transactionTags.getCompound(index))
                    // putIfAbsent keeps the first occurrence of an id, so a later duplicate is
                    // discarded.
                    if (loaded.putIfAbsent(transaction.id, transaction) != null) {
                        sanitizedPersistedData = true
                        LOGGER.warn("Skipping duplicate fusion transaction {} at journal index {}", transaction.id, index)
                    }
                } catch (exception: RuntimeException) {
                    // Any RuntimeException from decoding drops only that entry and flags the
                    // journal for rewriting.
                    sanitizedPersistedData = true
                    LOGGER.warn("Skipping invalid fusion transaction at journal index {}", index, exception)
                }
            }

            // Trimming after load cuts an over-limit saved file down to MAX_TRANSACTIONS, keeping
            // the newest by timestamp.
            return FusionTransactionJournal(loaded).also { journal ->
                val trimmed = journal.trimToLimit()
                if (sanitizedPersistedData || trimmed) {
                    // Mark dirty so the repaired journal gets saved.
                    journal.setDirty()
                }
            }
        }
    }
}
