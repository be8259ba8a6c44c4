/*
 * Records which Pokemon fields a fusion changed, as a set of stat ordinals plus a shiny flag, and
 * round-trips that record through NBT. Both the constructor and fromNBT run the init checks, so
 * stored data with an unknown ordinal or with nothing changed is rejected.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

data class FusionMutation(
    val changedStatOrdinals: Set<Int>,
    val shinyChanged: Boolean,
) {
    /**
     * require throws IllegalArgumentException; an empty set passes only when shinyChanged is true.
     */
    init {
        require(changedStatOrdinals.all { FusionLogic.ordinalToStat(it) != null }) {
            "Fusion mutation contains an invalid stat ordinal"
        }

        require(changedStatOrdinals.isNotEmpty() || shinyChanged) {
            "Fusion mutation must describe at least one changed Pokemon field"
        }
    }

    fun changedStats(): List<Stats> =
        changedStatOrdinals
            .sorted()
            .mapNotNull(FusionLogic::ordinalToStat)

    fun toNBT(): CompoundTag = CompoundTag().apply {
        // Sorting gives a stable array order; fromNBT turns it back into a set, so repeated
        // ordinals collapse to one.
        putIntArray("changedStats", changedStatOrdinals.sorted())
        putBoolean("shinyChanged", shinyChanged)
    }

    companion object {
        fun fromNBT(tag: CompoundTag): FusionMutation {
            tag.requireTagType("changedStats", Tag.TAG_INT_ARRAY.toInt(), "int array")
            tag.requireTagType("shinyChanged", Tag.TAG_BYTE.toInt(), "byte boolean")

            return FusionMutation(
                changedStatOrdinals = tag.getIntArray("changedStats").toSet(),
                shinyChanged = tag.getBoolean("shinyChanged"),
            )
        }
    }
}
