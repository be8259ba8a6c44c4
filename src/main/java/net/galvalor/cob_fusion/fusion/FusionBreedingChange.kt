/*
 * Records which Brecher breeding flags a fusion forced to true and what each flag held before, so
 * the change can be checked against a Pokémon's data, written onto it, undone and saved. changesTo
 * in FusionBreedingRestrictions builds it. toNBT and fromNBT round-trip it, storing an absent
 * original as an empty compound under its key.
 */
package net.galvalor.cob_fusion.fusion

import net.minecraft.nbt.ByteTag
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

/**
 * The Brecher breeding flags a fusion set, with each flag's original tag
 * (null when it was absent) so the change can be checked, applied and undone.
 */
data class FusionBreedingChange internal constructor(
    private val originals: Map<String, Tag?>
) {
    /**
     * True only when every recorded flag reads as byte 1, which is what applyResult writes through
     * putBoolean; a missing key or a byte 0 fails the check.
     */
    internal fun matchesResult(data: CompoundTag): Boolean =
        originals.keys.all { key -> data[key] == ByteTag.valueOf(true) }

    internal fun applyResult(data: CompoundTag) {
        originals.keys.forEach { key -> data.putBoolean(key, true) }
    }

    /**
     * A null original removes the key instead of writing false, and stored tags are copied so the
     * change can be reused.
     */
    internal fun restoreOriginal(data: CompoundTag) {
        originals.forEach { (key, original) ->
            if (original == null) {
                data.remove(key)
            } else {
                data.put(key, original.copy())
            }
        }
    }

    internal fun toNBT(): CompoundTag {
        val tag = CompoundTag()
        for ((key, original) in originals) {
            val flag = CompoundTag()
            if (original != null) {
                flag.put("original", original.copy())
            }
            tag.put(key, flag)
        }
        return tag
    }

    companion object {
        /**
         * The tag must be non-empty and hold only the two known flags; anything else makes require
         * throw IllegalArgumentException.
         */
        internal fun fromNBT(tag: CompoundTag): FusionBreedingChange {
            val keys = tag.allKeys
            require(keys.isNotEmpty()) { "Breeding changes must contain an inherited flag" }

            val originals = LinkedHashMap<String, Tag?>(keys.size)
            for (key in keys) {
                require(key == STERILE_KEY || key == DO_NOT_BREED_KEY) {
                    "Unknown breeding flag: $key"
                }
                require(tag.contains(key, Tag.TAG_COMPOUND.toInt())) {
                    "$key must be an NBT compound"
                }
                val flag = tag.getCompound(key)
                originals[key] = flag.get("original")?.copy()
            }
            return FusionBreedingChange(originals)
        }
    }
}
