// Stand-in for Cobblemon (not the real mod): a drop of an item by registry id.
package com.cobblemon.mod.common.api.drop;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemDropEntry implements DropEntry {
    private ResourceLocation item = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
    private float percentage = 100f;
    private int quantity = 1;
    private int maxSelectableTimes = 1;

    public ResourceLocation getItem() { return item; }
    public void setItem(ResourceLocation item) { this.item = item; }
    @Override public float getPercentage() { return percentage; }
    public void setPercentage(float percentage) { this.percentage = percentage; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    @Override public int getMaxSelectableTimes() { return maxSelectableTimes; }
    public void setMaxSelectableTimes(int maxSelectableTimes) { this.maxSelectableTimes = maxSelectableTimes; }

    /** Empty when the item id is not registered. */
    @Override public List<ItemStack> produce() {
        Item it = BuiltInRegistries.ITEM.get(item);
        if (it == null || quantity <= 0) return List.of();
        ItemStack stack = new ItemStack(it, quantity);
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    @Override public String toString() { return quantity + "x " + item + " @" + percentage + "%"; }
}
