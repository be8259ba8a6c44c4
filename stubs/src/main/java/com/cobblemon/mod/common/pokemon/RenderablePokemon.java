// Stand-in for Cobblemon (not the real mod): what a model renderer needs to draw a Pokémon.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

public final class RenderablePokemon {
    private final Species species;
    private final Set<String> aspects;

    public RenderablePokemon(Species species, Set<String> aspects) { this.species = species; this.aspects = Set.copyOf(aspects); }

    public Set<String> getAspects() { return aspects; }
    @Override public String toString() { return species.getName() + aspects; }
}
