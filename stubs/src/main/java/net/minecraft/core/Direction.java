// Stand-in for Minecraft 1.21.1 (not the real game): the six block faces.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(-1), UP(-1), NORTH(2), SOUTH(0), WEST(1), EAST(3);

    private final int data2d;

    Direction(int data2d) { this.data2d = data2d; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** SOUTH 0, WEST 1, NORTH 2, EAST 3; -1 for UP/DOWN. */
    public int get2DDataValue() { return data2d; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override public String toString() { return getName(); }
}
