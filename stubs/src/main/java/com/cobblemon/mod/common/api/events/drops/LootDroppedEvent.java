// Stand-in for Cobblemon (not the real mod): fired before a defeated entity's drops are given out; handlers may edit the list.
package com.cobblemon.mod.common.api.events.drops;

import com.cobblemon.mod.common.api.drop.DropEntry;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public class LootDroppedEvent {
    private final LivingEntity entity;
    private final List<DropEntry> drops;

    public LootDroppedEvent(LivingEntity entity, List<DropEntry> drops) { this.entity = entity; this.drops = drops; }

    public LivingEntity getEntity() { return entity; }
    public List<DropEntry> getDrops() { return drops; }
}
