// Stand-in for Minecraft 1.21.1 (not the real game): keys of the vanilla enchantments the project uses.
package net.minecraft.world.item.enchantment;

import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final ResourceKey<Enchantment> LOOTING =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("looting"));

    private Enchantments() {}

    /** Fills the dynamic enchantment registry (called by RegistryAccess.create()). */
    public static void bootstrap(BiConsumer<ResourceKey<Enchantment>, Enchantment> register) {
        register.accept(LOOTING, new Enchantment(Component.literal("Looting"), 3));
    }
}
