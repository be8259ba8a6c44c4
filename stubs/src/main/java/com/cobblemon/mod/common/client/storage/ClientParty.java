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
    public void clear() { owner = null; Arrays.fill(slots, null); }
    public UUID getOwner() { return owner; }
    public Pokemon get(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : null; }
    public Pokemon findByUUID(UUID id) { for (Pokemon p : slots) if (p != null && p.getUuid().equals(id)) return p; return null; }
    public int size() { return slots.length; }
    @Override public Iterator<Pokemon> iterator() { return Arrays.asList(slots.clone()).iterator(); }
}
