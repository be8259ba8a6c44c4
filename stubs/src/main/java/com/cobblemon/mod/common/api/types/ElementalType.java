// Stand-in for Cobblemon (not the real mod): an elemental type such as fire or water.
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;

public final class ElementalType {
    private final String name;

    public ElementalType(String name) { this.name = name; }

    public String getName() { return name; }
    public Component getDisplayName() { return Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1)); }
    @Override public String toString() { return name; }
}
