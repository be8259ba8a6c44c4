// Stand-in for Cobblemon (not the real mod): an elemental type such as fire or water.
package com.cobblemon.mod.common.api.types;

public final class ElementalType {
    private final String name;

    public ElementalType(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
