// Stand-in for Minecraft 1.21.1 (not the real game): a registry of values by id (read side + static register).
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Null when absent. */
    T get(ResourceLocation id);

    default T method_10223(ResourceLocation id) { return get(id); }

    ResourceLocation getKey(T value);

    Set<ResourceLocation> keySet();

    boolean containsKey(ResourceLocation id);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <V, T extends V> T method_10230(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, id, value);
    }
}
