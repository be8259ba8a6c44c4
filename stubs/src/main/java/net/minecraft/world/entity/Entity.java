// Stand-in for Minecraft 1.21.1 (not the real game): anything that exists at a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid;
    private final Level level;
    private double x, y, z;
    private boolean removed;
    private boolean addedToLevel;

    protected Entity(Level level) { this(level, UUID.randomUUID()); }

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public Component getName() { return Component.literal(getClass().getSimpleName()); }

    /** Called every server tick while the entity is in a level. */
    public void tick() {}

    public boolean isRemoved() { return removed; }

    /** NeoForge addition: true between being added to a level and being removed. */
    public boolean isAddedToLevel() { return addedToLevel; }

    public void onAddedToLevel(Level level) { addedToLevel = true; }

    public void discard() {
        if (removed) return;
        removed = true;
        addedToLevel = false;
        if (level != null) level.removeEntity(this);
    }
}
