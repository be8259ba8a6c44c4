// Stand-in for Minecraft 1.21.1 (not the real game): all registries of one game: the static ones plus the
// dynamic ENCHANTMENT registry built fresh by create().
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, MappedRegistry<?>> dynamic = new LinkedHashMap<>();

    protected RegistryAccess() {}

    public static RegistryAccess create() {
        RegistryAccess access = new RegistryAccess();
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments::register);
        access.dynamic.put(Registries.ENCHANTMENT.location(), enchantments);
        return access;
    }

    /** The dynamic registry of that key, else the static one from BuiltInRegistries. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
        Registry<?> r = dynamic.get(key.location());
        if (r == null) r = BuiltInRegistries.REGISTRY.get(key.location());
        if (r == null) throw new IllegalStateException("Missing registry: " + key.location());
        return ((MappedRegistry<T>) r).asLookup();
    }
}
