/*
 * Records one finished fusion of two Pokémon so it can later be judged for rollback and stored as
 * NBT. It keeps the original and result IVs, the second Pokémon's prior details, and optional
 * mutation, tracking, shiny and breeding records. rollbackDecision compares the base Pokémon's
 * live state with the recorded result. toNBT and fromNBT use the same key names, so a saved tag
 * rebuilds an equal transaction.
 */
package net.galvalor.cob_fusion.fusion

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag
import java.util.UUID

/**
 * Represents a completed fusion transaction that can be reverted
 */
data class FusionTransaction(
    val id: UUID,
    val playerUUID: UUID,
    val pokemon1UUID: UUID,  // First Pokemon (kept/result)
    val pokemon2UUID: UUID,  // Second Pokemon (consumed)
    val originalIVs1: IVStore,
    val originalIVs2: IVStore,
    val resultIVs: IVStore,
    val timestamp: Long,
    val consumed: Boolean, // Second Pokemon was consumed
    var pokemon1Shiny: Boolean = false, // Original shiny status of Pokemon 1
    var pokemon2Species: String? = null, // Original species of Pokemon 2 (before fusion)
    var pokemon2Form: String? = null, // Original form of Pokemon 2
    var pokemon2Level: Int = 1, // Original level of Pokemon 2
    var pokemon2Shiny: Boolean = false, // Original shiny status of Pokemon 2
    val mutation: FusionMutation? = null,
    val originalTracking: FusionTrackingSnapshot? = null,
    val resultTracking: FusionTrackingSnapshot? = null,
    val resultShiny: Boolean? = null,
    val pokemon2Data: CompoundTag? = null,
    val breedingChange: FusionBreedingChange? = null,
) {
    /**
     * Returns the first failing check in order: NOT_LATEST, then UNSUPPORTED_TRANSACTION, then
     * BASE_STATE_CHANGED. Otherwise it returns ALLOWED, so a rollback goes ahead only when the
     * base Pokémon still looks exactly as the fusion left it.
     */
    fun rollbackDecision(
        currentIVs: IVStore,
        currentShiny: Boolean,
        currentTracking: FusionTrackingSnapshot,
        isLatestForBase: Boolean,
        currentPersistentData: CompoundTag? = null,
    ): RollbackDecision {
        if (!isLatestForBase) return RollbackDecision.NOT_LATEST

        // If any of these four optional fields is null, the transaction is
        // UNSUPPORTED_TRANSACTION. originalTracking is only checked for presence here.
        val safeMutation = mutation ?: return RollbackDecision.UNSUPPORTED_TRANSACTION
        val safeResultTracking = resultTracking ?: return RollbackDecision.UNSUPPORTED_TRANSACTION
        val safeResultShiny = resultShiny ?: return RollbackDecision.UNSUPPORTED_TRANSACTION
        originalTracking ?: return RollbackDecision.UNSUPPORTED_TRANSACTION

        // Only the stats the mutation reports as changed are compared. For example, if the
        // mutation raised Attack to 25, a current Attack of 25 passes and 26 fails. IVs the
        // mutation did not touch may differ freely.
        val changedIVsDiffer = safeMutation.changedStats().any { currentIVs.get(it) != resultIVs.get(it) }
        if (changedIVsDiffer) return RollbackDecision.BASE_STATE_CHANGED
        // Shiny status is compared only when the mutation changed it.
        if (safeMutation.shinyChanged && currentShiny != safeResultShiny) return RollbackDecision.BASE_STATE_CHANGED
        // Tracking must equal the recorded result snapshot as a whole, not field by field.
        if (currentTracking != safeResultTracking) return RollbackDecision.BASE_STATE_CHANGED
        // When a breeding change was recorded, missing persistent data counts as a changed state
        // rather than a match.
        if (breedingChange != null && (currentPersistentData == null || !breedingChange.matchesResult(currentPersistentData))) {
            return RollbackDecision.BASE_STATE_CHANGED
        }

        return RollbackDecision.ALLOWED
    }

    /**
     * Nullable fields are written only when present, so fromNBT tells absence apart with contains
     * or optionalCompound.
     */
    fun toNBT(): CompoundTag {
        return CompoundTag().apply {
            putUUID("id", this@FusionTransaction.id)
            putUUID("player", playerUUID)
            putUUID("pokemon1", pokemon1UUID)
            putUUID("pokemon2", pokemon2UUID)
            putIntArray("originalIVs1", originalIVs1.toIntArray())
            putIntArray("originalIVs2", originalIVs2.toIntArray())
            putIntArray("resultIVs", resultIVs.toIntArray())
            putLong("timestamp", timestamp)
            putBoolean("consumed", consumed)
            putBoolean("pokemon1Shiny", pokemon1Shiny)
            pokemon2Species?.let { putString("pokemon2Species", it) }
            pokemon2Form?.let { putString("pokemon2Form", it) }
            putInt("pokemon2Level", pokemon2Level)
            putBoolean("pokemon2Shiny", pokemon2Shiny)
            mutation?.let { put("mutation", it.toNBT()) }
            originalTracking?.let { put("originalTracking", it.toNBT()) }
            resultTracking?.let { put("resultTracking", it.toNBT()) }
            resultShiny?.let { putBoolean("resultShiny", it) }
            // pokemon2Data passes through withoutReturnedHeldItem both here and when it is read
            // back.
            pokemon2Data?.let { put("pokemon2Data", withoutReturnedHeldItem(it)) }
            breedingChange?.let { put("breedingChange", it.toNBT()) }
        }
    }

    companion object {
        /**
         * The UUIDs, IV arrays, timestamp, consumed and pokemon1Shiny are mandatory through the
         * require helpers. The remaining keys are optional and become null or the getter default
         * when absent.
         */
        fun fromNBT(tag: CompoundTag): FusionTransaction {
            // resultShiny is type-checked before construction because the read below uses only
            // contains and getBoolean.
            tag.requireOptionalTagType("resultShiny", Tag.TAG_BYTE.toInt(), "byte boolean")
            return FusionTransaction(
                id = tag.requireUUID("id"),
                playerUUID = tag.requireUUID("player"),
                pokemon1UUID = tag.requireUUID("pokemon1"),
                pokemon2UUID = tag.requireUUID("pokemon2"),
                originalIVs1 = fromIntArray("originalIVs1", tag.requireIntArray("originalIVs1")),
                originalIVs2 = fromIntArray("originalIVs2", tag.requireIntArray("originalIVs2")),
                resultIVs = fromIntArray("resultIVs", tag.requireIntArray("resultIVs")),
                timestamp = tag.requireLong("timestamp"),
                consumed = tag.requireBoolean("consumed"),
                pokemon1Shiny = tag.requireBoolean("pokemon1Shiny"),
                pokemon2Species = if (tag.contains("pokemon2Species")) tag.getString("pokemon2Species") else null,
                pokemon2Form = if (tag.contains("pokemon2Form")) tag.getString("pokemon2Form") else null,
                pokemon2Level = tag.getInt("pokemon2Level"),
                pokemon2Shiny = tag.getBoolean("pokemon2Shiny"),
                mutation = tag.optionalCompound("mutation")?.let(FusionMutation::fromNBT),
                originalTracking = tag.optionalCompound("originalTracking")?.let(FusionTrackingSnapshot::fromNBT),
                resultTracking = tag.optionalCompound("resultTracking")?.let(FusionTrackingSnapshot::fromNBT),
                resultShiny = if (tag.contains("resultShiny")) tag.getBoolean("resultShiny") else null,
                pokemon2Data = tag.optionalCompound("pokemon2Data")?.let { withoutReturnedHeldItem(it) },
                breedingChange = tag.optionalCompound("breedingChange")?.let(FusionBreedingChange::fromNBT),
            )
        }

        /**
         * Rejects an array whose length differs from STAT_ORDER, or any value outside 0..31. For
         * example, a five-element array or a value of 32 fails with a message that names the
         * field.
         */
        private fun fromIntArray(fieldName: String, array: IntArray): IVStore {
            require(array.size == FusionLogic.STAT_ORDER.size) {
                "$fieldName must contain exactly ${FusionLogic.STAT_ORDER.size} IV values"
            }
            require(array.all { it in MIN_IV..MAX_IV }) {
                "$fieldName contains an IV outside $MIN_IV..$MAX_IV"
            }
            // Values are taken by position, so the array order must match the order toIntArray
            // writes in.
            return IVStore(array[0], array[1], array[2], array[3], array[4], array[5])
        }

        private const val MIN_IV = 0
        private const val MAX_IV = 31
    }
}

/**
 * Held-item key spellings that donor data may use; every one present is stripped.
 */
private val DONOR_HELD_ITEM_KEYS = setOf("HeldItem", "heldItem", "held_item")

internal fun CompoundTag.requireTagType(key: String, expectedType: Int, expectedName: String) {
    require(contains(key, expectedType)) { "$key must be present as an NBT $expectedName" }
}

/**
 * Absent keys pass; a key present with any other tag type throws IllegalArgumentException.
 */
internal fun CompoundTag.requireOptionalTagType(key: String, expectedType: Int, expectedName: String) {
    if (contains(key)) {
        requireTagType(key, expectedType, expectedName)
    }
}

internal fun CompoundTag.requireUUID(key: String): UUID {
    require(hasUUID(key)) { "$key must be present as an NBT UUID" }
    return getUUID(key)
}

internal fun CompoundTag.requireLong(key: String): Long {
    requireTagType(key, Tag.TAG_LONG.toInt(), "long")
    return getLong(key)
}

internal fun CompoundTag.requireBoolean(key: String): Boolean {
    requireTagType(key, Tag.TAG_BYTE.toInt(), "byte boolean")
    return getBoolean(key)
}

internal fun CompoundTag.requireIntArray(key: String): IntArray {
    requireTagType(key, Tag.TAG_INT_ARRAY.toInt(), "int array")
    return getIntArray(key)
}

/**
 * Null means the key is absent. A key present with a non-compound type throws rather than
 * returning null.
 */
internal fun CompoundTag.optionalCompound(key: String): CompoundTag? {
    if (!contains(key)) {
        return null
    }

    requireTagType(key, Tag.TAG_COMPOUND.toInt(), "compound")
    return getCompound(key)
}

/**
 * Works on a copy so the caller's tag keeps its held item. Keys that are not present are simply
 * skipped.
 */
fun withoutReturnedHeldItem(donorData: CompoundTag): CompoundTag = donorData.copy().apply {
    DONOR_HELD_ITEM_KEYS.forEach(this::remove)
}
