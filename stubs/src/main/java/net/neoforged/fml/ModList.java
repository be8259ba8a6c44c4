// Stand-in for NeoForge 21.1 (not the real loader): the loaded mods (toml mods + built-in ids + -Dstand-in.extra-mods + the run folder's mods.txt).
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ModList {
    private static ModList instance;
    private final Set<String> ids = new LinkedHashSet<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(Set<String> tomlMods) {
        ids.add("neoforge");
        ids.add("minecraft");
        ids.add("cobblemon");
        ids.addAll(tomlMods);
        for (String extra : System.getProperty("stand-in.extra-mods", "").split(",")) {
            if (!extra.isBlank()) ids.add(extra.trim());
        }
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList(Set.of());
        return instance;
    }

    static synchronized ModList create(Set<String> tomlMods) {
        instance = new ModList(tomlMods);
        return instance;
    }

    void addContainer(ModContainer container) { containers.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return ids.contains(modId); }

    public Set<String> getModIds() { return Collections.unmodifiableSet(ids); }

    public Iterable<ModContainer> getContainers() { return containers.values(); }
}
