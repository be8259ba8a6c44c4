// Stand-in for Cobblemon (not the real mod): a Pokémon stat.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
    String getShowdownId();
}
