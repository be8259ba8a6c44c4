// Stand-in for Cobblemon (not the real mod): the species registry, with a few species defined in code.
package com.cobblemon.mod.common.api.pokemon;

import static com.cobblemon.mod.common.api.types.ElementalTypes.*;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the seventeen species added below exist, unlike Cobblemon's full species list, so lookups
 * for any other species give null.
 */
public final class PokemonSpecies {
    private static final Map<String, Species> BY_NAME = new LinkedHashMap<>();

    static {
        Species bulbasaur = add("bulbasaur", "Bulbasaur", 1, .875f, List.of(GRASS, POISON), Set.of(EggGroup.MONSTER, EggGroup.GRASS), stats(45, 49, 49, 65, 65, 45), Set.of("gen1", "starter"), null);
        Species ivysaur = add("ivysaur", "Ivysaur", 2, .875f, List.of(GRASS, POISON), Set.of(EggGroup.MONSTER, EggGroup.GRASS), stats(60, 62, 63, 80, 80, 60), Set.of("gen1"), bulbasaur);
        add("venusaur", "Venusaur", 3, .875f, List.of(GRASS, POISON), Set.of(EggGroup.MONSTER, EggGroup.GRASS), stats(80, 82, 83, 100, 100, 80), Set.of("gen1"), ivysaur);
        add("charmander", "Charmander", 4, .875f, List.of(FIRE), Set.of(EggGroup.MONSTER, EggGroup.DRAGON), stats(39, 52, 43, 60, 50, 65), Set.of("gen1", "starter"), null);
        add("squirtle", "Squirtle", 7, .875f, List.of(WATER), Set.of(EggGroup.MONSTER, EggGroup.WATER_1), stats(44, 48, 65, 50, 64, 43), Set.of("gen1", "starter"), null);
        Species pichu = add("pichu", "Pichu", 172, .5f, List.of(ELECTRIC), Set.of(EggGroup.UNDISCOVERED), stats(20, 40, 15, 35, 35, 60), Set.of("gen2", "baby"), null);
        add("pikachu", "Pikachu", 25, .5f, List.of(ELECTRIC), Set.of(EggGroup.FIELD, EggGroup.FAIRY), stats(35, 55, 40, 50, 50, 90), Set.of("gen1"), pichu);
        add("eevee", "Eevee", 133, .875f, List.of(NORMAL), Set.of(EggGroup.FIELD), stats(55, 55, 50, 45, 65, 55), Set.of("gen1"), null);
        add("ditto", "Ditto", 132, -1f, List.of(NORMAL), Set.of(EggGroup.DITTO), stats(48, 48, 48, 48, 48, 48), Set.of("gen1"), null);
        Species magikarp = add("magikarp", "Magikarp", 129, .5f, List.of(WATER), Set.of(EggGroup.WATER_2, EggGroup.DRAGON), stats(20, 10, 55, 15, 20, 80), Set.of("gen1"), null);
        add("gyarados", "Gyarados", 130, .5f, List.of(WATER, FLYING), Set.of(EggGroup.WATER_2, EggGroup.DRAGON), stats(95, 125, 79, 60, 100, 81), Set.of("gen1"), magikarp);
        Species dratini = add("dratini", "Dratini", 147, .5f, List.of(DRAGON), Set.of(EggGroup.WATER_1, EggGroup.DRAGON), stats(41, 64, 45, 50, 50, 50), Set.of("gen1"), null);
        Species dragonair = add("dragonair", "Dragonair", 148, .5f, List.of(DRAGON), Set.of(EggGroup.WATER_1, EggGroup.DRAGON), stats(61, 84, 65, 70, 70, 70), Set.of("gen1"), dratini);
        add("dragonite", "Dragonite", 149, .5f, List.of(DRAGON, FLYING), Set.of(EggGroup.WATER_1, EggGroup.DRAGON), stats(91, 134, 95, 100, 100, 80), Set.of("gen1"), dragonair);
        add("mewtwo", "Mewtwo", 150, -1f, List.of(PSYCHIC), Set.of(EggGroup.UNDISCOVERED), stats(106, 110, 90, 154, 90, 130), Set.of("gen1", "legendary"), null);
        add("nihilego", "Nihilego", 793, -1f, List.of(ROCK, POISON), Set.of(EggGroup.UNDISCOVERED), stats(109, 53, 47, 127, 131, 103), Set.of("gen7", "ultra_beast"), null);
        add("greattusk", "Great Tusk", 984, -1f, List.of(GROUND, FIGHTING), Set.of(EggGroup.UNDISCOVERED), stats(115, 131, 131, 53, 53, 87), Set.of("gen9", "paradox"), null);
    }

    private PokemonSpecies() {}

    private static Map<Stat, Integer> stats(int hp, int atk, int def, int spa, int spd, int spe) {
        Map<Stat, Integer> m = new LinkedHashMap<>();
        m.put(Stats.HP, hp); m.put(Stats.ATTACK, atk); m.put(Stats.DEFENCE, def);
        m.put(Stats.SPECIAL_ATTACK, spa); m.put(Stats.SPECIAL_DEFENCE, spd); m.put(Stats.SPEED, spe);
        return m;
    }

    private static Species add(String id, String name, int dex, float maleRatio, List<ElementalType> types, Set<EggGroup> eggs,
                               Map<Stat, Integer> base, Set<String> labels, Species pre) {
        Species s = new Species(id, name, dex, maleRatio, types, eggs, base, labels, pre);
        BY_NAME.put(id, s);
        return s;
    }

    /** Case-insensitive; spaces, dashes and underscores are ignored ("Great Tusk" finds greattusk). Null if unknown. */
    public static Species getByName(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-]", ""));
    }

    public static Species getByIdentifier(ResourceLocation id) {
        return "cobblemon".equals(id.getNamespace()) ? BY_NAME.get(id.getPath()) : null;
    }

    public static Collection<Species> getSpecies() { return Collections.unmodifiableCollection(BY_NAME.values()); }
}
