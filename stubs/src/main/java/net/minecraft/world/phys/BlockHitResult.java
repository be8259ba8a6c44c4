// Stand-in for Minecraft 1.21.1 (not the real game): where a player's click hit a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos pos;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this.location = location; this.direction = direction; this.pos = pos;
    }

    public BlockPos getBlockPos() { return pos; }
}
