// Stand-in for Cobblemon (not the real mod): a PC slot (box, slot).
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.StorePosition;

public record PCPosition(int box, int slot) implements StorePosition {
    @Override public String toString() { return "PC box " + box + " slot " + slot; }
}
