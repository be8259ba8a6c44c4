// Stand-in for Minecraft 1.21.1 (not the real game): an entity with hands and an attacker.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private LivingEntity lastHurtByMob;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public LivingEntity(Level level) { super(level); }

    protected LivingEntity(Level level, java.util.UUID uuid) { super(level, uuid); }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    /**
     * Only stores the attacker; Minecraft also records the tick and later forgets an attacker that
     * died or hit over 100 ticks ago, but this stub never clears it.
     */
    public void setLastHurtByMob(LivingEntity attacker) { lastHurtByMob = attacker; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
}
