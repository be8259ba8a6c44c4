package net.galvalor.cob_fusion.fusion

import java.util.UUID

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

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
