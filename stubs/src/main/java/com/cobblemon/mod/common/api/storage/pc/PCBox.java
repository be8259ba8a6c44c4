// Stand-in for Cobblemon (not the real mod): one PC box of 30 slots; iterates every slot, empty ones as null.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.Iterator;

public final class PCBox implements Iterable<Pokemon> {
    public static final int POKEMON_PER_BOX = 30;
    private final PCStore pc;
    private final int boxNumber;
    final Pokemon[] slots = new Pokemon[POKEMON_PER_BOX];

    PCBox(PCStore pc, int boxNumber) { this.pc = pc; this.boxNumber = boxNumber; }

    @Override public Iterator<Pokemon> iterator() { return Arrays.asList(slots.clone()).iterator(); }
}
