// Stand-in for Cobblemon (not the real mod): client singleton holding the synced party.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.storage.ClientStorageManager;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();
    /** Read by Kotlin as {@code CobblemonClient.storage}. */
    public static final ClientStorageManager storage = new ClientStorageManager();

    private CobblemonClient() {}

    public ClientStorageManager getStorage() { return storage; }
}
