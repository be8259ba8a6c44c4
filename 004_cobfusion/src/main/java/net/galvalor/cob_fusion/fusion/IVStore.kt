/*
 * Holds a fixed copy of a Pokemon's six IV values, taken from a Cobblemon IVs object, and reads
 * them back by Stat or as an array.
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
    val speed: Int
) {
    companion object {
        /**
         * Any stat with no value in the IVs object becomes 0.
         */
        fun from(ivs: IVs): IVStore {
            return IVStore(
                hp = ivs[Stats.HP] ?: 0,
                attack = ivs[Stats.ATTACK] ?: 0,
                defence = ivs[Stats.DEFENCE] ?: 0,
                specialAttack = ivs[Stats.SPECIAL_ATTACK] ?: 0,
                specialDefence = ivs[Stats.SPECIAL_DEFENCE] ?: 0,
                speed = ivs[Stats.SPEED] ?: 0
            )
        }
    }
    
    /**
     * The order is fixed: index 0 is hp and index 5 is speed, matching the constructor's order.
     */
    fun toIntArray(): IntArray {
        return intArrayOf(hp, attack, defence, specialAttack, specialDefence, speed)
    }
    
    fun get(stat: Stat): Int {
        // Any Stat other than these six returns 0 rather than throwing.
        return when (stat) {
            Stats.HP -> hp
            Stats.ATTACK -> attack
            Stats.DEFENCE -> defence
            Stats.SPECIAL_ATTACK -> specialAttack
            Stats.SPECIAL_DEFENCE -> specialDefence
            Stats.SPEED -> speed
            else -> 0
        }
    }
}
