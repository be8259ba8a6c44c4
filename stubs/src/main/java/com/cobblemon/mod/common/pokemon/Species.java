// Stand-in for Cobblemon (not the real mod): a species with its standard form, labels and pre-evolution.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds a single standard form, where a Cobblemon species can list several forms. Its
 * getTranslatedName returns the plain name as a literal component rather than a translatable
 * species key.
 */
public final class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;
    private final int nationalPokedexNumber;
    private final float maleRatio; // -1 = genderless
    private final Set<String> labels;
    private final PreEvolution preEvolution;
    private final FormData standardForm;

    public Species(String id, String name, int dex, float maleRatio, List<ElementalType> types, Set<EggGroup> eggGroups,
                   Map<Stat, Integer> baseStats, Set<String> labels, Species preEvolution) {
        this.resourceIdentifier = ResourceLocation.fromNamespaceAndPath("cobblemon", id);
        this.name = name;
        this.nationalPokedexNumber = dex;
        this.maleRatio = maleRatio;
        this.labels = Set.copyOf(labels);
        this.preEvolution = preEvolution == null ? null : new PreEvolution(preEvolution);
        this.standardForm = new FormData("Normal", types, eggGroups, baseStats);
        this.standardForm.species = this;
    }

    public ResourceLocation getResourceIdentifier() { return resourceIdentifier; }
    public String getName() { return name; }
    public Set<String> getLabels() { return labels; }
    public PreEvolution getPreEvolution() { return preEvolution; }
    public FormData getStandardForm() { return standardForm; }
    public MutableComponent getTranslatedName() { return Component.literal(name); }

    public Gender randomGender() {
        if (maleRatio < 0) return Gender.GENDERLESS;
        return ThreadLocalRandom.current().nextFloat() < maleRatio ? Gender.MALE : Gender.FEMALE;
    }

    /** A new Pokémon of this species at the level, with random IVs and gender. */
    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.initialise(this, level, randomGender());
        return pokemon;
    }

    @Override public String toString() { return resourceIdentifier.toString(); }
}
