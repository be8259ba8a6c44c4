// Stand-in for Cobblemon (not the real mod): a Pokémon stat.
package com.cobblemon.mod.common.api.pokemon.stats;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface Stat {
    ResourceLocation getIdentifier();
    Component getDisplayName();
    String getShowdownId();
}
