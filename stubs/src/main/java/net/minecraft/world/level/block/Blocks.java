// Stand-in for Minecraft 1.21.1 (not the real game): vanilla blocks the stand-ins need (air only).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noOcclusion()) {
        @Override public String getDescriptionId() { return "block.minecraft.air"; }
    };

    private Blocks() {}
}
