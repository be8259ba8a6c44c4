// Stand-in for Minecraft 1.21.1 (not the real game): data-fixer categories (no fixing is done).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_RAIDS, SAVED_DATA_MAP_DATA
}
