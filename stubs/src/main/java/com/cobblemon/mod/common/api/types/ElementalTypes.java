// Stand-in for Cobblemon (not the real mod): the elemental types the built-in species use.
package com.cobblemon.mod.common.api.types;

/**
 * Only twelve of the eighteen elemental types that Cobblemon registers are defined here; ice, bug,
 * ghost, dark, steel and fairy are absent.
 */
public final class ElementalTypes {
    public static final ElementalType NORMAL = new ElementalType("normal");
    public static final ElementalType FIRE = new ElementalType("fire");
    public static final ElementalType WATER = new ElementalType("water");
    public static final ElementalType GRASS = new ElementalType("grass");
    public static final ElementalType ELECTRIC = new ElementalType("electric");
    public static final ElementalType POISON = new ElementalType("poison");
    public static final ElementalType FLYING = new ElementalType("flying");
    public static final ElementalType DRAGON = new ElementalType("dragon");
    public static final ElementalType PSYCHIC = new ElementalType("psychic");
    public static final ElementalType ROCK = new ElementalType("rock");
    public static final ElementalType GROUND = new ElementalType("ground");
    public static final ElementalType FIGHTING = new ElementalType("fighting");

    private ElementalTypes() {}
}
