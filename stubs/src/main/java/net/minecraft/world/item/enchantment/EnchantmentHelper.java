// Stand-in for Minecraft 1.21.1 (not the real game): enchantment lookups on stacks.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    /** Intermediary twin of getItemEnchantmentLevel. */
    public static int method_8225(Holder<Enchantment> enchantment, ItemStack stack) {
        return getItemEnchantmentLevel(enchantment, stack);
    }
}
