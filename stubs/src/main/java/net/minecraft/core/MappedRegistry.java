// Stand-in for Minecraft 1.21.1 (not the real game): insertion-ordered writable registry.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Registering works at any time, unlike Minecraft's registries, which throw once frozen; no
     * registration info is taken and no numeric id is assigned.
     */
    public Holder.Reference<T> register(ResourceKey<T> elementKey, T value) {
        if (!elementKey.registry().equals(key.location()))
            throw new IllegalArgumentException("Key " + elementKey + " does not belong to registry " + key.location());
        if (byId.containsKey(elementKey.location())) throw new IllegalStateException("Adding duplicate key '" + elementKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(elementKey, value);
        byId.put(elementKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = byId.get(id); return r == null ? null : r.value(); }
    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return k -> k.registry().equals(key.location()) ? Optional.ofNullable(byId.get(k.location())) : Optional.empty();
    }
    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + " " + byId.keySet().stream().map(Object::toString).collect(Collectors.joining(", ")) + "]"; }
}
