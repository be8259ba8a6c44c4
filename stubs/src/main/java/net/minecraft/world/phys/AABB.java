// Stand-in for Minecraft 1.21.1 (not the real game): an axis-aligned box.
package net.minecraft.world.phys;

public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public AABB {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("inverted box " + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ);
    }

}
