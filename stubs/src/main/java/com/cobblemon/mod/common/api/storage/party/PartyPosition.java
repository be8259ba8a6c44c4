// Stand-in for Cobblemon (not the real mod): a party slot (0..5).
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.StorePosition;

public record PartyPosition(int slot) implements StorePosition {
    @Override public String toString() { return "party slot " + slot; }
}
