/*
 * Maps inner widths to arrangements: breakpoint registers an arrangement under a minimum width,
 * and select looks the width up in a sorted map, falling back to the base arrangement below the
 * smallest breakpoint.
 */
package net.galvalor.brecher_core.ui;

import java.util.TreeMap;

/**
 * Chooses an arrangement by the adaptive node's inner width: the breakpoint with the largest
 * minimum width not above it, else the base arrangement.
 */
public final class UiAdaptiveSpec {
    private final UiAdaptiveArrangement base;
    private final TreeMap<Integer, UiAdaptiveArrangement> breakpoints;

    private UiAdaptiveSpec(Builder builder) {
        this.base = builder.base;
        // Copies the builder's map, so breakpoints added after build do not change this spec.
        this.breakpoints = new TreeMap<>(builder.breakpoints);
    }

    public static Builder builder(UiAdaptiveArrangement base) {
        return new Builder(base);
    }

    UiAdaptiveArrangement select(int width) {
        // With breakpoints at 200 and 400, a width of 300 picks the 200 arrangement, exactly 400
        // picks the 400 one, and 150 finds no entry and gets the base.
        var entry = breakpoints.floorEntry(width);
        return entry == null ? base : entry.getValue();
    }

    public static final class Builder {
        private final UiAdaptiveArrangement base;
        private final TreeMap<Integer, UiAdaptiveArrangement> breakpoints = new TreeMap<>();

        private Builder(UiAdaptiveArrangement base) {
            this.base = base;
        }

        public Builder breakpoint(int minWidth, UiAdaptiveArrangement arrangement) {
            // A second breakpoint with the same minimum width replaces the first.
            breakpoints.put(minWidth, arrangement);
            return this;
        }

        public UiAdaptiveSpec build() {
            return new UiAdaptiveSpec(this);
        }
    }
}
