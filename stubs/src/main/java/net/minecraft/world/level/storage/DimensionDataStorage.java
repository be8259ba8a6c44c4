// Stand-in for Minecraft 1.21.1 (not the real game): loads and saves a level's SavedData files.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches data by name; computeIfAbsent reads the named file or falls back to the constructor, also
 * after a read error, and save writes only dirty entries, clearing the flag after a successful
 * write. This stub ignores the factory's data-fix type and writes a fixed DataVersion, unlike
 * Minecraft, which upgrades old tags on load.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int DATA_VERSION = 3955;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path fileFor(String name) { return dataFolder.resolve(name + ".dat"); }

    /** The cached data, else the data read from <name>.dat, else a fresh one (cached either way). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T data = null;
        Path file = fileFor(name);
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                data = factory.deserializer().apply(root.getCompound("data"), registries);
            } catch (IOException e) {
                LOGGER.error("Error loading saved data: {}", name, e);
            }
        }
        if (data == null) data = factory.constructor().get();
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            root.putInt("DataVersion", DATA_VERSION);
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, fileFor(name));
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", name, e);
                return;
            }
            data.setDirty(false);
        });
    }
}
