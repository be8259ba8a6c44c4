// Stand-in for Cobblemon (not the real mod): a player's PC (boxes of slots).
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PCStore extends PokemonStore<PCPosition> {
    public static final int DEFAULT_BOXES = 30;
    private final List<PCBox> boxes = new ArrayList<>();
    private final List<PCPosition> positions = new ArrayList<>();

    public PCStore(UUID playerUuid) { this(playerUuid, DEFAULT_BOXES); }

    public PCStore(UUID playerUuid, int boxCount) {
        super(playerUuid);
        for (int b = 0; b < boxCount; b++) {
            boxes.add(new PCBox(this, b));
            for (int s = 0; s < PCBox.POKEMON_PER_BOX; s++) positions.add(new PCPosition(b, s));
        }
    }

    public List<PCBox> getBoxes() { return Collections.unmodifiableList(boxes); }

    @Override protected List<PCPosition> positions() { return positions; }
    @Override protected Pokemon slot(PCPosition p) {
        return p.box() >= 0 && p.box() < boxes.size() && p.slot() >= 0 && p.slot() < PCBox.POKEMON_PER_BOX ? boxes.get(p.box()).slots[p.slot()] : null;
    }
    @Override protected void slot(PCPosition p, Pokemon pokemon) {
        if (p.box() < 0 || p.box() >= boxes.size() || p.slot() < 0 || p.slot() >= PCBox.POKEMON_PER_BOX) throw new IllegalArgumentException("No " + p);
        boxes.get(p.box()).slots[p.slot()] = pokemon;
    }
}
