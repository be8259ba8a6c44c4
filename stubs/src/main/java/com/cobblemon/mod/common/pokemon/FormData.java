// Stand-in for Cobblemon (not the real mod): a species form with types, egg groups and base stats.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FormData {
    private final String name;
    private final List<ElementalType> types;
    private final Set<EggGroup> eggGroups;
    private final Map<Stat, Integer> baseStats;
    Species species;

    public FormData(String name, List<ElementalType> types, Set<EggGroup> eggGroups, Map<Stat, Integer> baseStats) {
        this.name = name;
        this.types = List.copyOf(types);
        this.eggGroups = Collections.unmodifiableSet(eggGroups.isEmpty() ? EnumSet.noneOf(EggGroup.class) : EnumSet.copyOf(eggGroups));
        this.baseStats = Collections.unmodifiableMap(new LinkedHashMap<>(baseStats));
    }

    public String getName() { return name; }
    public List<ElementalType> getTypes() { return types; }
    public Set<EggGroup> getEggGroups() { return eggGroups; }
    public Map<Stat, Integer> getBaseStats() { return baseStats; }
    public Species getSpecies() { return species; }
    @Override public String toString() { return name; }
}
