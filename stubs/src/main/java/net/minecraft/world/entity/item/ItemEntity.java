// Stand-in for Minecraft 1.21.1 (not the real game): an item stack lying in the world; nearby players pick it up.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int PICKUP_DELAY = 10;
    private ItemStack item;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    @Override public Component getName() { return item.getHoverName(); }

    /**
     * Unlike Minecraft, this stub never despawns the item after 6000 ticks, and pickup is a plain
     * 1.5-block distance check.
     */
    @Override public void tick() {
        if (++age < PICKUP_DELAY || item.isEmpty()) return;
        for (Entity e : level().getAllEntities()) {
            if (e instanceof Player player && !player.isRemoved() && player.distanceToSqr(getX(), getY(), getZ()) <= 2.25) {
                player.getInventory().add(item);
                if (item.isEmpty()) { discard(); return; }
            }
        }
    }
}
