// Stand-in for Cobblemon (not the real mod): a player's party of six; overflow goes to the PC.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PlayerPartyStore extends PokemonStore<PartyPosition> implements Iterable<Pokemon> {
    public static final int SIZE = 6;
    private static final List<PartyPosition> POSITIONS;
    static {
        List<PartyPosition> p = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) p.add(new PartyPosition(i));
        POSITIONS = List.copyOf(p);
    }

    private final Pokemon[] slots = new Pokemon[SIZE];
    private PCStore overflow;

    public PlayerPartyStore(UUID playerUuid) { super(playerUuid); }

    public void setOverflowPC(PCStore pc) { this.overflow = pc; }

    @Override protected List<PartyPosition> positions() { return POSITIONS; }
    @Override protected Pokemon slot(PartyPosition p) { return p.slot() >= 0 && p.slot() < SIZE ? slots[p.slot()] : null; }
    @Override protected void slot(PartyPosition p, Pokemon pokemon) {
        if (p.slot() < 0 || p.slot() >= SIZE) throw new IllegalArgumentException("No " + p);
        slots[p.slot()] = pokemon;
    }

    /** Into the first free party slot, else into the PC; false when both are full. */
    @Override public boolean add(Pokemon pokemon) {
        if (super.add(pokemon)) return true;
        return overflow != null && get(pokemon.getUuid()) == null && overflow.add(pokemon);
    }

    public Pokemon get(int slot) { return slot(new PartyPosition(slot)); }

    /** The Pokémon present, in slot order (empty slots are skipped). */
    @Override public Iterator<Pokemon> iterator() {
        List<Pokemon> list = new ArrayList<>();
        for (Pokemon p : slots) if (p != null) list.add(p);
        return list.iterator();
    }
}
