/*
 * Works out the breeding restrictions a fused Pokémon inherits and turns them into a
 * FusionBreedingChange for the receiver's data. inherit ORs each flag across receiver and donor.
 * changesTo keeps only the flags the receiver does not already have set.
 */
package net.galvalor.cob_fusion.fusion

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag
import net.galvalor.cob_fusion.platform.Services

internal const val STERILE_KEY = "brecher_breeding:sterile"

internal const val DO_NOT_BREED_KEY = "neutered"

/**
 * The Brecher breeding state a fusion can inherit: the
 * `brecher_breeding:sterile` and `neutered` flags.
 */
data class FusionBreedingRestrictions(
    val sterile: Boolean = false,
    val doNotBreed: Boolean = false
) {
    /**
     * Example: sterile and doNotBreed are both true and the receiver is already sterile, so only
     * neutered is recorded, with its prior tag or null. Returns null when nothing would change.
     */
    internal fun changesTo(receiver: CompoundTag): FusionBreedingChange? {
        val originals = mutableMapOf<String, Tag?>()
        if (sterile && !receiver.getBoolean(STERILE_KEY)) {
            originals[STERILE_KEY] = receiver[STERILE_KEY]?.copy()
        }
        if (doNotBreed && !receiver.getBoolean(DO_NOT_BREED_KEY)) {
            originals[DO_NOT_BREED_KEY] = receiver[DO_NOT_BREED_KEY]?.copy()
        }

        return originals.takeIf { it.isNotEmpty() }?.let(::FusionBreedingChange)
    }

    companion object {
        val NONE = FusionBreedingRestrictions()

        internal fun inherit(receiver: CompoundTag, donor: CompoundTag): FusionBreedingRestrictions {
            return inherit(receiver, donor, Services.platform.isModLoaded("brecher_breeding"))
        }

        internal fun inherit(
            receiver: CompoundTag,
            donor: CompoundTag,
            breedingLoaded: Boolean
        ): FusionBreedingRestrictions {
            // Without brecher_breeding loaded, nothing is inherited, even if either tag carries
            // the flags.
            if (!breedingLoaded) return NONE
            return FusionBreedingRestrictions(
                sterile = receiver.getBoolean(STERILE_KEY) || donor.getBoolean(STERILE_KEY),
                doNotBreed = receiver.getBoolean(DO_NOT_BREED_KEY) || donor.getBoolean(DO_NOT_BREED_KEY)
            )
        }
    }
}
