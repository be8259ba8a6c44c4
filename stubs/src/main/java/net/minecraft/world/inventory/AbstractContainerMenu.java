// Stand-in for Minecraft 1.21.1 (not the real game): base of menus (container screens' server/client logic).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private static final double MAX_DISTANCE_SQR = 8.0 * 8.0;
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** True when the block at the access position is still {@code block} and the player is within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= MAX_DISTANCE_SQR, true);
    }

    /** Called when the menu is closed for the player. */
    public void removed(Player player) {}

    /** Sends changed contents to the client; the player's inventory menu syncs the inventory. */
    public void broadcastChanges() {}
}
