/*
 * Merges two Cobblemon IV sets stat by stat, keeping the higher value, and totals IVs from either
 * a live IVs object or an IVStore. STAT_ORDER gives each of the six stats a fixed index, and the
 * two conversion methods map between them.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.IVs

object FusionLogic {
    val STAT_ORDER = listOf(
        Stats.HP,
        Stats.ATTACK,
        Stats.DEFENCE,
        Stats.SPECIAL_ATTACK,
        Stats.SPECIAL_DEFENCE,
        Stats.SPEED
    )

    /**
     * Returns -1 for any stat outside the six listed.
     */
    fun statToOrdinal(stat: Stats): Int = STAT_ORDER.indexOf(stat)

    /**
     * Returns null for ordinals outside 0..5.
     */
    fun ordinalToStat(ordinal: Int): Stats? = STAT_ORDER.getOrNull(ordinal)

    /**
     * A missing IV counts as 0, so HP 12 versus absent yields 12, and 12 versus 30 yields 30.
     */
    fun calculateFusion(ivs1: IVs, ivs2: IVs): IVStore {
        return IVStore(
            hp = maxOf(ivs1[Stats.HP] ?: 0, ivs2[Stats.HP] ?: 0),
            attack = maxOf(ivs1[Stats.ATTACK] ?: 0, ivs2[Stats.ATTACK] ?: 0),
            defence = maxOf(ivs1[Stats.DEFENCE] ?: 0, ivs2[Stats.DEFENCE] ?: 0),
            specialAttack = maxOf(ivs1[Stats.SPECIAL_ATTACK] ?: 0, ivs2[Stats.SPECIAL_ATTACK] ?: 0),
            specialDefence = maxOf(ivs1[Stats.SPECIAL_DEFENCE] ?: 0, ivs2[Stats.SPECIAL_DEFENCE] ?: 0),
            speed = maxOf(ivs1[Stats.SPEED] ?: 0, ivs2[Stats.SPEED] ?: 0)
        )
    }

    fun calculateTotalIVs(ivs: IVs): Int {
        // Sums over Stats.PERMANENT, treating absent entries as 0.
        return Stats.PERMANENT.sumOf { ivs[it] ?: 0 }
    }

    fun calculateTotalIVs(ivStore: IVStore): Int {
        return ivStore.hp + ivStore.attack + ivStore.defence +
               ivStore.specialAttack + ivStore.specialDefence + ivStore.speed
    }
}
