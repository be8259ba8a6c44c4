/*
 * Records one fusion of two Pokemon: both inputs' original IVs, the resulting IVs, shiny and level
 * details of the second Pokemon, the mutation applied, and tracking snapshots from before and
 * after. The record round-trips through a CompoundTag, with toNBT writing each field under a fixed
 * key and fromNBT reading those same keys back. rollbackDecision compares the base Pokemon's live
 * state with the state this record says the fusion produced. It refuses a rollback when that state
 * has since changed, or when the record lacks the data needed to compare.
 */
package net.galvalor.cob_fusion.fusion

import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

/** Fusion transaction snapshot used for rollback checks and NBT persistence */
data class FusionTransaction(
    val id: UUID,
    val playerUUID: UUID,
    val pokemon1UUID: UUID,
    val pokemon2UUID: UUID,
    val originalIVs1: IVStore,
    val originalIVs2: IVStore,
    val resultIVs: IVStore,
    val timestamp: Long,
    val consumed: Boolean,
    var pokemon1Shiny: Boolean = false,
    var pokemon2Species: String? = null,
    var pokemon2Form: String? = null,
    var pokemon2Level: Int = 1,
    var pokemon2Shiny: Boolean = false,
    val mutation: FusionMutation? = null,
    val originalTracking: FusionTrackingSnapshot? = null,
    val resultTracking: FusionTrackingSnapshot? = null,
    val resultShiny: Boolean? = null,
    val pokemon2Data: CompoundTag? = null,
) {
    /** Decides whether the base Pokemon still matches the state this transaction produced */
    fun rollbackDecision(
        currentIVs: IVStore,
        currentShiny: Boolean,
        currentTracking: FusionTrackingSnapshot,
        isLatestForBase: Boolean,
    ): RollbackDecision {
        // This check runs before anything else, so an older transaction is refused even if the
        // base still matches its result.
        if (!isLatestForBase) return RollbackDecision.NOT_LATEST
        // Without mutation, resultTracking, resultShiny or originalTracking the state cannot be
        // compared, so the record is refused. originalTracking is required here even though the
        // comparison below never reads it.
        val expectedMutation = mutation ?: return RollbackDecision.UNSUPPORTED_TRANSACTION
        val expectedTracking = resultTracking ?: return RollbackDecision.UNSUPPORTED_TRANSACTION
        val expectedShiny = resultShiny ?: return RollbackDecision.UNSUPPORTED_TRANSACTION
        originalTracking ?: return RollbackDecision.UNSUPPORTED_TRANSACTION

        // Only the stats the mutation changed are compared. For example, if only Attack changed,
        // the check passes as long as current Attack equals the Attack in resultIVs, whatever the
        // other stats now are.
        val currentlyAppliedIvsChanged = expectedMutation.changedStats().any { stat ->
            currentIVs[stat] != resultIVs[stat]
        }
        if (currentlyAppliedIvsChanged) return RollbackDecision.BASE_STATE_CHANGED
        // Shiny is compared only when this fusion changed it; otherwise a later shiny change does
        // not block a rollback.
        if (expectedMutation.shinyChanged && currentShiny != expectedShiny) {
            return RollbackDecision.BASE_STATE_CHANGED
        }
        // Tracking has to be equal as a whole, compared through equals.
        if (currentTracking != expectedTracking) return RollbackDecision.BASE_STATE_CHANGED

        return RollbackDecision.ALLOWED
    }

    /** Serializes to NBT */
    fun toNBT(): CompoundTag {
        val nbt = CompoundTag()
        nbt.putUUID("id", id)
        nbt.putUUID("player", playerUUID)
        nbt.putUUID("pokemon1", pokemon1UUID)
        nbt.putUUID("pokemon2", pokemon2UUID)
        nbt.putIntArray("originalIVs1", originalIVs1.toIntArray())
        nbt.putIntArray("originalIVs2", originalIVs2.toIntArray())
        nbt.putIntArray("resultIVs", resultIVs.toIntArray())
        nbt.putLong("timestamp", timestamp)
        nbt.putBoolean("consumed", consumed)
        nbt.putBoolean("pokemon1Shiny", pokemon1Shiny)
        // Null optional values are left out entirely, and fromNBT reads an absent key back as
        // null.
        pokemon2Species?.let { nbt.putString("pokemon2Species", it) }
        pokemon2Form?.let { nbt.putString("pokemon2Form", it) }
        // Level and second-Pokemon shiny are always written. fromNBT reads them with getInt and
        // getBoolean, so a missing key comes back as 0 or false, not as the constructor defaults.
        nbt.putInt("pokemon2Level", pokemon2Level)
        nbt.putBoolean("pokemon2Shiny", pokemon2Shiny)
        mutation?.let { nbt.put("mutation", it.toNBT()) }
        originalTracking?.let { nbt.put("originalTracking", it.toNBT()) }
        resultTracking?.let { nbt.put("resultTracking", it.toNBT()) }
        resultShiny?.let { nbt.putBoolean("resultShiny", it) }
        // The held-item stripping runs both here and in fromNBT, so stored and loaded copies both
        // go without it.
        pokemon2Data?.let { nbt.put("pokemon2Data", withoutReturnedHeldItem(it)) }
        return nbt
    }

    companion object {
        private const val MIN_IV = 0
        private const val MAX_IV = 31

        /** Deserializes from NBT */
        fun fromNBT(nbt: CompoundTag): FusionTransaction {
            // When resultShiny is present, its tag type is checked to be a byte first, because the
            // later getBoolean call would not reject a value of some other type.
            nbt.requireOptionalTagType("resultShiny", Tag.TAG_BYTE.toInt(), "byte boolean")
            return FusionTransaction(
                id = nbt.requireUUID("id"),
                playerUUID = nbt.requireUUID("player"),
                pokemon1UUID = nbt.requireUUID("pokemon1"),
                pokemon2UUID = nbt.requireUUID("pokemon2"),
                originalIVs1 = nbt.requireIntArray("originalIVs1").toIVStore("originalIVs1"),
                originalIVs2 = nbt.requireIntArray("originalIVs2").toIVStore("originalIVs2"),
                resultIVs = nbt.requireIntArray("resultIVs").toIVStore("resultIVs"),
                timestamp = nbt.requireLong("timestamp"),
                consumed = nbt.requireBoolean("consumed"),
                pokemon1Shiny = nbt.requireBoolean("pokemon1Shiny"),
                pokemon2Species = if (nbt.contains("pokemon2Species")) nbt.getString("pokemon2Species") else null,
                pokemon2Form = if (nbt.contains("pokemon2Form")) nbt.getString("pokemon2Form") else null,
                pokemon2Level = nbt.getInt("pokemon2Level"),
                pokemon2Shiny = nbt.getBoolean("pokemon2Shiny"),
                mutation = nbt.optionalCompound("mutation")?.let(FusionMutation::fromNBT),
                originalTracking = nbt.optionalCompound("originalTracking")?.let(FusionTrackingSnapshot::fromNBT),
                resultTracking = nbt.optionalCompound("resultTracking")?.let(FusionTrackingSnapshot::fromNBT),
                resultShiny = if (nbt.contains("resultShiny")) nbt.getBoolean("resultShiny") else null,
                pokemon2Data = nbt.optionalCompound("pokemon2Data")?.let(::withoutReturnedHeldItem),
            )
        }

        /**
         * An IV array must have exactly one value per entry of FusionLogic.STAT_ORDER, each within
         * 0..31. If either check fails, require throws IllegalArgumentException naming the field.
         */
        private fun IntArray.toIVStore(fieldName: String): IVStore {
            require(size == FusionLogic.STAT_ORDER.size) {
                "$fieldName must contain exactly ${FusionLogic.STAT_ORDER.size} IV values"
            }
            require(all { it in MIN_IV..MAX_IV }) { "$fieldName contains an IV outside 0..31" }
            return IVStore(this[0], this[1], this[2], this[3], this[4], this[5])
        }
    }
}
