// Stand-in for Cobblemon (not the real mod): the events the project listens to.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class CobblemonEvents {
    public static final EventObservable<LootDroppedEvent> LOOT_DROPPED = new EventObservable<>();

    private CobblemonEvents() {}
}
