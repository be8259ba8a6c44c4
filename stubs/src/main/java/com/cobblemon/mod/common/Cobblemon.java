// Stand-in for Cobblemon (not the real mod): entry point holding the storage manager.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import net.minecraft.server.MinecraftServer;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    /** Read by Kotlin as {@code Cobblemon.storage}. */
    public static final PokemonStoreManager storage = new PokemonStoreManager();
    private static boolean initialized;

    private Cobblemon() {}

    public PokemonStoreManager getStorage() { return storage; }

    /** Stand-in entry: hooks the storage to server start/stop. Call once before starting a server. */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        MinecraftServer.ON_STARTING.add(storage::onServerStarting);
        MinecraftServer.ON_STOPPING.add(storage::onServerStopping);
    }
}
