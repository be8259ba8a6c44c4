// Stand-in for Minecraft 1.21.1 (not the real game): a player's inventory (slots 0-35 main, 36-39 armor, 40 offhand).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < 0 || slot >= getContainerSize()) throw new IndexOutOfBoundsException("slot " + slot);
        return slot < 36 ? items : slot < 40 ? armor : offhand;
    }

    private static int indexIn(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : 0; }

    public ItemStack getItem(int slot) {
        return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : listFor(slot).get(indexIn(slot));
    }

    public void setItem(int slot, ItemStack stack) { listFor(slot).set(indexIn(slot), stack); }

    public ItemStack getSelected() { return items.get(selected); }

    /** Takes up to count items out of the slot and returns them (EMPTY if none). */
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    /** Stores as much of the stack as fits (merging first); the stack keeps the rest. True when all of it was stored. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    /** Like add(stack), but tries the given slot first (-1 for none). */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) insertInto(slot, stack);
        List<Integer> order = new ArrayList<>();
        order.add(selected);
        order.add(SLOT_OFFHAND);
        for (int i = 0; i < INVENTORY_SIZE; i++) order.add(i);
        for (int s : order) {
            if (stack.isEmpty()) break;
            if (!getItem(s).isEmpty()) insertInto(s, stack);
        }
        for (int s = 0; s < INVENTORY_SIZE && !stack.isEmpty(); s++) {
            if (getItem(s).isEmpty()) insertInto(s, stack);
        }
        return stack.isEmpty();
    }

    private void insertInto(int slot, ItemStack stack) {
        ItemStack present = getItem(slot);
        if (present.isEmpty()) {
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            setItem(slot, stack.copyWithCount(n));
            stack.shrink(n);
        } else if (ItemStack.isSameItemSameComponents(present, stack)) {
            int n = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
            if (n > 0) {
                present.grow(n);
                stack.shrink(n);
            }
        }
    }

    /** Copies of every slot, in slot order (what the client is sent). */
    public List<ItemStack> copyAll() {
        List<ItemStack> copy = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); i++) copy.add(getItem(i).copy());
        return copy;
    }
}
