/*
 * Captures, compares and restores three optional tracking fields on an NBT compound, where a
 * missing key is kept distinct from every stored value. capture reads a field only if its key is
 * present. fromNBT first runs requireOptionalTagType on each key with its expected tag type, then
 * captures. matches needs each field to agree in both presence and value. applyTo writes non-null
 * values and deletes keys for nulls, so applying a snapshot to a tag makes matches true for that
 * tag.
 */
package net.galvalor.cob_fusion.fusion

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

/**
 * Named snapshot of the optional Brecher compatibility fields.
 *
 * Exact absence is part of the contract, so null means remove the key during
 * restore rather than storing a compatibility-looking default.
 */
data class FusionTrackingSnapshot(
    val fusionCount: Int?,
    val hasFused: Boolean?,
    val lastFusionTime: Long?,
) {
    /**
     * A snapshot with fusionCount null fails against a tag holding brecher_fusion_count = 0,
     * because null requires the key to be absent.
     */
    fun matches(tag: CompoundTag): Boolean {
        return tag.matchesInt(FUSION_COUNT_KEY, fusionCount) &&
            tag.matchesBoolean(HAS_FUSED_KEY, hasFused) &&
            tag.matchesLong(LAST_FUSION_TIME_KEY, lastFusionTime)
    }

    fun applyTo(tag: CompoundTag) {
        tag.applyInt(FUSION_COUNT_KEY, fusionCount)
        tag.applyBoolean(HAS_FUSED_KEY, hasFused)
        tag.applyLong(LAST_FUSION_TIME_KEY, lastFusionTime)
    }

    /**
     * On a fresh tag the null fields remove nothing, so only present fields appear, and fromNBT of
     * the result gives an equal snapshot.
     */
    fun toNBT(): CompoundTag = CompoundTag().also(::applyTo)

    companion object {
        const val FUSION_COUNT_KEY = "brecher_fusion_count"
        const val HAS_FUSED_KEY = "brecher_has_fused"
        const val LAST_FUSION_TIME_KEY = "brecher_last_fusion_time"

        // The contains checks are needed because getInt, getBoolean and getLong return 0 or false
        // for a missing key, which would otherwise turn absence into a value.
        fun capture(tag: CompoundTag): FusionTrackingSnapshot =
            FusionTrackingSnapshot(
                fusionCount = tag.getInt(FUSION_COUNT_KEY).takeIf { tag.contains(FUSION_COUNT_KEY) },
                hasFused = tag.getBoolean(HAS_FUSED_KEY).takeIf { tag.contains(HAS_FUSED_KEY) },
                lastFusionTime = tag.getLong(LAST_FUSION_TIME_KEY).takeIf { tag.contains(LAST_FUSION_TIME_KEY) },
            )
        fun fromNBT(tag: CompoundTag): FusionTrackingSnapshot {
            tag.requireOptionalTagType(FUSION_COUNT_KEY, Tag.TAG_INT.toInt(), "int")
            // putBoolean stores a byte tag, so the boolean field is checked against TAG_BYTE.
            tag.requireOptionalTagType(HAS_FUSED_KEY, Tag.TAG_BYTE.toInt(), "byte boolean")
            tag.requireOptionalTagType(LAST_FUSION_TIME_KEY, Tag.TAG_LONG.toInt(), "long")
            return capture(tag)
        }

        // contains is tested before reading, so a stored 0 and a missing key are never treated as
        // equal.
        private fun CompoundTag.matchesInt(key: String, expected: Int?): Boolean =
            if (expected == null) !contains(key) else contains(key) && getInt(key) == expected

        private fun CompoundTag.matchesBoolean(key: String, expected: Boolean?): Boolean =
            if (expected == null) !contains(key) else contains(key) && getBoolean(key) == expected

        private fun CompoundTag.matchesLong(key: String, expected: Long?): Boolean =
            if (expected == null) !contains(key) else contains(key) && getLong(key) == expected

        // A null value deletes the key instead of writing a default.
        private fun CompoundTag.applyInt(key: String, value: Int?) {
            if (value == null) remove(key) else putInt(key, value)
        }

        private fun CompoundTag.applyBoolean(key: String, value: Boolean?) {
            if (value == null) remove(key) else putBoolean(key, value)
        }

        private fun CompoundTag.applyLong(key: String, value: Long?) {
            if (value == null) remove(key) else putLong(key, value)
        }
    }
}
