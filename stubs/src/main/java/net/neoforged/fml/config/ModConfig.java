// Stand-in for NeoForge 21.1 (not the real loader): one registered config file of a mod.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    volatile IConfigSpec.ILoadedConfig loadedConfig;
    String lastText; // file content last read or written by the tracker (guarded by the tracker)

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public String getFileName() { return fileName; }

    public IConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public ModContainer getContainer() { return container; }

    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loadedConfig; }

    /**
     * Every type, SERVER included, resolves under the config folder; NeoForge keeps SERVER configs
     * in each world's serverconfig folder.
     */
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }

    @Override
    public String toString() { return "ModConfig[" + getModId() + ", " + type + ", " + fileName + "]"; }
}
