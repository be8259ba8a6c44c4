// Stand-in for Cobblemon (not the real mod): Pokémon gender.
package com.cobblemon.mod.common.pokemon;

public enum Gender { MALE, FEMALE, GENDERLESS }
