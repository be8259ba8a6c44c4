// Stand-in for Cobblemon (not the real mod): one possible drop of a Pokémon.
package com.cobblemon.mod.common.api.drop;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface DropEntry {
    /** Chance in percent (0..100). */
    float getPercentage();
    int getMaxSelectableTimes();
    /** The stacks this entry yields when selected. */
    List<ItemStack> produce();
}
