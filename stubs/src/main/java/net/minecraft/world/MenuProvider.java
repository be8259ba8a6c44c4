// Stand-in for Minecraft 1.21.1 (not the real game): something that can open a menu for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);

    /** Mojang name; implementers override this one or the intermediary twin below. */
    default Component getDisplayName() { return method_5476(); }

    /** Intermediary twin of getDisplayName (Fabric code overrides this one). */
    default Component method_5476() { return getDisplayName(); }
}
