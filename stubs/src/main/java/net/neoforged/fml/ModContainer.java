// Stand-in for NeoForge 21.1 (not the real loader): one loaded mod with its mod bus and registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Each mod gets its own bus that accepts only IModBusEvent events; registerConfig names the file
 * by mod id and type extension by default, validates the spec, keeps the config and hands it to
 * ConfigTracker.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    }

    public String getModId() { return modId; }

    public String getNamespace() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        if (spec.isEmpty()) return; // an empty spec makes no file, as in the real loader
        ModConfig config = new ModConfig(type, spec, this, fileName);
        spec.validateSpec(config);
        configs.add(config);
        ConfigTracker.INSTANCE.track(config);
    }
}
