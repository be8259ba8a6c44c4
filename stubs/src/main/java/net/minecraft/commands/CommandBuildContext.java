// Stand-in for Minecraft 1.21.1 (not the real game): registries available to command arguments.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public final class CommandBuildContext {
    private final HolderLookup.Provider registries;

    public CommandBuildContext(HolderLookup.Provider registries) { this.registries = registries; }
}
