// Stand-in for Cobblemon (not the real mod): breeding egg groups.
package com.cobblemon.mod.common.api.pokemon.egg;

public enum EggGroup {
    MONSTER, WATER_1, FIELD, FAIRY, GRASS, WATER_2, DITTO, DRAGON, UNDISCOVERED
}
