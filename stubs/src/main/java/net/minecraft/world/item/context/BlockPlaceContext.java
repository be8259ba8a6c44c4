// Stand-in for Minecraft 1.21.1 (not the real game): where and by whom a block is being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos pos;
    private final Direction horizontalDirection;

    /** horizontalDirection: the way the placing player looks. */
    public BlockPlaceContext(Level level, Player player, BlockPos pos, Direction horizontalDirection) {
        this.level = level; this.player = player; this.pos = pos; this.horizontalDirection = horizontalDirection;
    }

    public Direction getHorizontalDirection() { return horizontalDirection; }
}
