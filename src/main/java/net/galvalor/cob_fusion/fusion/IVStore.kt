/*
 * Holds a Pokémon's six IVs as an immutable value. from copies them out of a Cobblemon IVs object,
 * putting 0 for any stat with no entry. get reads one back by stat, and withStat returns a copy
 * with one stat replaced.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.IVs

data class IVStore(
    val hp: Int,
    val attack: Int,
    val defence: Int,
    val specialAttack: Int,
    val specialDefence: Int,
    val speed: Int,
) {
    companion object {
        fun from(ivs: IVs) = IVStore(
            ivs[Stats.HP] ?: 0,
            ivs[Stats.ATTACK] ?: 0,
            ivs[Stats.DEFENCE] ?: 0,
            ivs[Stats.SPECIAL_ATTACK] ?: 0,
            ivs[Stats.SPECIAL_DEFENCE] ?: 0,
            ivs[Stats.SPEED] ?: 0,
        )
    }
    /**
     * The order is HP, attack, defence, special attack, special defence, speed, the same as the
     * constructor.
     */
    fun toIntArray() = intArrayOf(hp, attack, defence, specialAttack, specialDefence, speed)
    /**
     * Any stat other than the six listed yields 0 instead of failing.
     */
    operator fun get(stat: Stat) = when (stat) {
        Stats.HP -> hp
        Stats.ATTACK -> attack
        Stats.DEFENCE -> defence
        Stats.SPECIAL_ATTACK -> specialAttack
        Stats.SPECIAL_DEFENCE -> specialDefence
        Stats.SPEED -> speed
        else -> 0
    }
    fun withStat(stat: Stats, value: Int): IVStore {
        // A stat not in FusionLogic.STAT_ORDER throws IllegalArgumentException. The value is
        // stored as given.
        require(stat in FusionLogic.STAT_ORDER) { "Only permanent IV stats can be changed" }
        return copy(
            hp = if (stat == Stats.HP) value else hp,
            attack = if (stat == Stats.ATTACK) value else attack,
            defence = if (stat == Stats.DEFENCE) value else defence,
            specialAttack = if (stat == Stats.SPECIAL_ATTACK) value else specialAttack,
            specialDefence = if (stat == Stats.SPECIAL_DEFENCE) value else specialDefence,
            speed = if (stat == Stats.SPEED) value else speed,
        )
    }
}
