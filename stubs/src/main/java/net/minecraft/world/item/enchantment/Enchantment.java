// Stand-in for Minecraft 1.21.1 (not the real game): an enchantment (data-driven registry entry).
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public final class Enchantment {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    private final Component description;
    private final int maxLevel;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    /** "Looting III" in gray, as tooltips show it. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment e = enchantment.value();
        String suffix = level == 1 && e.maxLevel == 1 ? "" : " " + (level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level));
        return Component.empty().append(e.description).append(Component.literal(suffix)).withStyle(ChatFormatting.GRAY);
    }
}
