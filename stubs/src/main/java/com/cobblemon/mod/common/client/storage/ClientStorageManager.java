// Stand-in for Cobblemon (not the real mod): client-side Pokémon storage (the party only).
package com.cobblemon.mod.common.client.storage;

public final class ClientStorageManager {
    private final ClientParty party = new ClientParty();

    public ClientParty getParty() { return party; }
}
