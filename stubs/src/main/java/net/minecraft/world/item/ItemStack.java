// Stand-in for Minecraft 1.21.1 (not the real game): a stack of items with a count and enchantments.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    private static final String ENCHANTMENTS = "minecraft:enchantments";
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    /** Removes up to n items from this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    /** Same item and same components (here: the same enchantments). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.enchantmentsByValue().equals(b.enchantmentsByValue());
    }

    /** Same item, components and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private Map<Enchantment, Integer> enchantmentsByValue() {
        Map<Enchantment, Integer> m = new LinkedHashMap<>();
        enchantments.forEach((h, l) -> m.put(h.value(), l));
        return m;
    }

    /** NeoForge addition: the level of the enchantment on this stack, 0 when absent. */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
            if (e.getKey().value() == enchantment.value()) return e.getValue();
        }
        return 0;
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Replaces any existing level, even a higher one; Minecraft's enchant keeps the higher of
        // the old and new levels.
        enchantments.keySet().removeIf(h -> h.value() == enchantment.value());
        if (level > 0) enchantments.put(enchantment, Math.min(level, 255));
    }

    public Component getHoverName() { return getItem().getName(this); }

    /** The hover name in square brackets, as shown in chat. */
    public Component getDisplayName() {
        // Unlike Minecraft, the bracketed name gets no rarity colour and no hover event showing
        // the item.
        return Component.literal("[").append(getHoverName()).append(Component.literal("]"));
    }

    /** Name first, then the item's own lines, the enchantments, and the id when advanced. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Much shorter than Minecraft's tooltip: there is no custom name, rarity colour, attribute
        // modifiers or durability, and advanced mode adds only the id, not the component count.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        if (isEmpty()) return lines;
        item.appendHoverText(this, context, lines, flag);
        enchantments.forEach((h, l) -> lines.add(Enchantment.getFullname(h, l)));
        if (flag.isAdvanced()) lines.add(Component.literal(String.valueOf(BuiltInRegistries.ITEM.getKey(item))).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** {id, count, components:{"minecraft:enchantments":{levels:{id: level}}}}. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        if (!enchantments.isEmpty()) {
            CompoundTag levels = new CompoundTag();
            enchantments.forEach((h, l) -> {
                if (h instanceof Holder.Reference<Enchantment> ref) levels.putInt(ref.key().location().toString(), l);
            });
            CompoundTag ench = new CompoundTag();
            ench.put("levels", levels);
            CompoundTag components = new CompoundTag();
            components.put(ENCHANTMENTS, ench);
            tag.put("components", components);
        }
        return tag;
    }

    /** Reads a stack written by save; EMPTY for an empty tag or an unknown item. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.contains("id", Tag.TAG_STRING)) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count", Tag.TAG_INT) ? tag.getInt("count") : 1);
        CompoundTag levels = tag.getCompound("components").getCompound(ENCHANTMENTS).getCompound("levels");
        for (String key : levels.getAllKeys()) {
            ResourceKey<Enchantment> ek = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(key));
            // An unknown enchantment id throws here, where Minecraft's parseOptional logs the
            // failure and returns EMPTY.
            stack.enchant(registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ek), levels.getInt(key));
        }
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
