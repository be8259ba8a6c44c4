// Stand-in for Cobblemon (not the real mod): the species a Pokémon evolves from.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

public final class PreEvolution {
    private final Species species;

    public PreEvolution(Species species) { this.species = species; }

    public Species getSpecies() { return species; }
    public FormData getForm() { return species.getStandardForm(); }
    @Override public String toString() { return species.getName(); }
}
