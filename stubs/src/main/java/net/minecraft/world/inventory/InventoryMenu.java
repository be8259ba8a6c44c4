// Stand-in for Minecraft 1.21.1 (not the real game): the player's own inventory menu (always open underneath).
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Player owner) {
        super(null, 0);
        this.owner = owner;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void broadcastChanges() {
        if (owner instanceof ServerPlayer sp && sp.connection != null) sp.connection.syncInventory();
    }
}
