// Stand-in for Cobblemon (not the real mod): per-widget animation state of a GUI Pokémon model.
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.Set;

public class FloatingState {
    private Set<String> currentAspects = Set.of();
    private float animationSeconds;
    private int renderCount;

    public void setCurrentAspects(Set<String> aspects) { this.currentAspects = Set.copyOf(aspects); }
    /** Advances the animation clock by a partial tick (1/20 s per tick). */
    public void updatePartialTicks(float partialTicks) { animationSeconds += partialTicks / 20f; renderCount++; }
}
