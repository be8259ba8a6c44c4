/*
 * Holds an immutable snapshot of what a UI shows of a Pokémon, built only through its Builder.
 * from() copies the fields out of a live Cobblemon Pokémon, while builder() and toBuilder() let
 * callers assemble or edit a copy. The builder enforces non-null identity fields, keeps health
 * within 0..maximum and stores types as an unmodifiable list; model aspects are copied into an
 * unmodifiable set.
 */
package net.galvalor.brecher_core.compat.cobblemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * What a UI shows of a Pokémon, detached from the live Cobblemon object so it can be compared,
 * edited (e.g. for previews) and drawn later.
 */
public final class PokemonPresentation {
    /**
     * from() maps every gender other than male and female to GENDERLESS.
     */
    public enum Sex { MALE, FEMALE, GENDERLESS }

    /**
     * Used only as the key type of Builder.stats, which discards its map.
     */
    public enum Stat { HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED }

    /** What selects the model: the species id and the aspects (shiny, forms, ...). */
    public record ModelData(ResourceLocation species, Set<String> aspects) {
        public ModelData {
            Objects.requireNonNull(species, "species");
            // Set.copyOf gives an unmodifiable set and throws on a null set or element.
            aspects = Set.copyOf(aspects);
        }
    }

    private final UUID uuid;
    private final ModelData modelData;
    private final Component displayName;
    private final int level;
    private final Sex sex;
    private final boolean shiny;
    private final List<String> types;
    private final int currentHealth;
    private final int maximumHealth;
    /**
     * Empty whenever the builder's status is null.
     */
    private final Optional<String> status;

    private PokemonPresentation(Builder b) {
        this.uuid = b.uuid;
        this.modelData = b.modelData;
        this.displayName = b.displayName;
        this.level = b.level;
        this.sex = b.sex;
        this.shiny = b.shiny;
        this.types = List.copyOf(b.types);
        this.currentHealth = b.currentHealth;
        this.maximumHealth = b.maximumHealth;
        // A null status from the builder becomes an empty Optional.
        this.status = Optional.ofNullable(b.status);
    }

    /** Reads species, aspects, name, level, gender, shininess, types and health. */
    public static PokemonPresentation from(Pokemon pokemon) {
        List<String> types = new ArrayList<>();
        // Type names are kept in the order the form lists them.
        for (ElementalType type : pokemon.getForm().getTypes()) types.add(type.getName());
        Sex sex = switch (pokemon.getGender()) {
            case MALE -> Sex.MALE;
            case FEMALE -> Sex.FEMALE;
            default -> Sex.GENDERLESS;
        };
        ModelData model = new ModelData(pokemon.getSpecies().getResourceIdentifier(), pokemon.getAspects());
        // from() never sets a status, so a presentation read from a live Pokémon has an empty
        // status.
        return builder(pokemon.getUuid(), model, pokemon.getDisplayName())
                .level(pokemon.getLevel())
                .sex(sex)
                .shiny(pokemon.getShiny())
                .types(types)
                .health(pokemon.getCurrentHealth(), pokemon.getMaxHealth())
                .build();
    }

    /**
     * The three arguments are required; every other field starts at its Builder default.
     */
    public static Builder builder(UUID uuid, ModelData modelData, Component displayName) {
        return new Builder(uuid, modelData, displayName);
    }

    /**
     * The copy keeps the uuid, so animatedPokemon in CobblemonNodes keys an edited preview to the
     * same animation state as the original; status goes back to null so build() yields an empty
     * Optional again.
     */
    public Builder toBuilder() {
        Builder b = new Builder(uuid, modelData, displayName);
        b.level = level;
        b.sex = sex;
        b.shiny = shiny;
        b.types = types;
        b.currentHealth = currentHealth;
        b.maximumHealth = maximumHealth;
        b.status = status.orElse(null);
        return b;
    }

    public UUID uuid() { return uuid; }
    public ModelData modelData() { return modelData; }
    public Component displayName() { return displayName; }
    public int level() { return level; }
    public Sex sex() { return sex; }
    public boolean shiny() { return shiny; }
    public List<String> types() { return types; }
    public int currentHealth() { return currentHealth; }
    public int maximumHealth() { return maximumHealth; }
    public Optional<String> status() { return status; }

    public static final class Builder {
        private final UUID uuid;
        private final ModelData modelData;
        private final Component displayName;
        /**
         * Defaults: level 1, genderless, not shiny, no types, health 0 of 0 and no status.
         */
        private int level = 1;
        private Sex sex = Sex.GENDERLESS;
        private boolean shiny;
        private List<String> types = List.of();
        private int currentHealth;
        private int maximumHealth;
        private String status;

        private Builder(UUID uuid, ModelData modelData, Component displayName) {
            this.uuid = Objects.requireNonNull(uuid, "uuid");
            this.modelData = Objects.requireNonNull(modelData, "modelData");
            this.displayName = Objects.requireNonNull(displayName, "displayName");
        }

        /**
         * The level is stored as given, without a range check.
         */
        public Builder level(int level) { this.level = level; return this; }
        public Builder sex(Sex sex) { this.sex = Objects.requireNonNull(sex); return this; }
        public Builder shiny(boolean shiny) { this.shiny = shiny; return this; }
        public Builder types(List<String> types) { this.types = List.copyOf(types); return this; }
        public Builder status(String status) { this.status = status; return this; }

        public Builder health(int current, int maximum) {
            this.maximumHealth = Math.max(0, maximum);
            // The maximum is raised to 0 first and current is then clamped to 0..maximum:
            // health(50, 40) stores 40 of 40, health(-5, 40) stores 0 of 40, and a negative
            // maximum gives 0 of 0.
            this.currentHealth = Math.max(0, Math.min(current, this.maximumHealth));
            return this;
        }

        /** Accepted and dropped: nothing reads a presentation's stats. */
        public Builder stats(Map<Stat, Integer> stats) { return this; }

        public PokemonPresentation build() {
            return new PokemonPresentation(this);
        }
    }
}
