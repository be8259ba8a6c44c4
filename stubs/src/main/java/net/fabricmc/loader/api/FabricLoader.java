// Stand-in for Fabric Loader 0.16 (not the real loader): the loader's public face.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() { return FabricLoaderImpl.INSTANCE; }

    Path getConfigDir();

    boolean isModLoaded(String id);
}
