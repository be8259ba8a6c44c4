// Stand-in for Cobblemon (not the real mod): the client's copy of its player's party; iterates slots (empty = null).
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public final class ClientParty implements Iterable<Pokemon> {
    private UUID owner;
    private Pokemon[] slots = new Pokemon[6];

    public void replaceAll(UUID owner, Pokemon[] slots) { this.owner = owner; this.slots = slots.clone(); }
    @Override public Iterator<Pokemon> iterator() { return Arrays.asList(slots.clone()).iterator(); }
}
