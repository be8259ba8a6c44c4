/*
 * Describes where a window sits and how it is decorated, whether it is a screen's root or a modal.
 * Builders come only from centered(size), which has no chrome, or dialog(size), which has a title
 * bar; after that, both set the same defaults. maximumHeightFraction is the only value the builder
 * checks. build() copies the current fields into the record, so one builder can produce several
 * specs.
 */
package net.galvalor.brecher_core.ui.screen;

import net.galvalor.brecher_core.ui.UiScrollbarPolicy;

/**
 * Placement and decoration of a window (a screen's root or a modal), centred on the screen.
 */
public record UiWindowSpec(UiWindowSize size, UiWindowChrome chrome, UiOverflow overflow,
                           UiScrollbarPolicy scrollbarPolicy, double maximumHeightFraction,
                           boolean pauseScreen, boolean rootSurface) {

    /** A centred window without chrome. */
    public static Builder centered(UiWindowSize size) {
        return new Builder(size, UiWindowChrome.NONE);
    }

    /** A centred dialog window with a title bar. */
    public static Builder dialog(UiWindowSize size) {
        return new Builder(size, UiWindowChrome.TITLE);
    }

    public static final class Builder {
        private final UiWindowSize size;
        private UiWindowChrome chrome;
        private UiOverflow overflow = UiOverflow.AUTO_SCROLL;
        private UiScrollbarPolicy scrollbarPolicy = UiScrollbarPolicy.OVERLAY;
        /**
         * The content may take up to 90% of the screen height, with AUTO_SCROLL handling anything
         * taller.
         */
        private double maximumHeightFraction = 0.9;
        private boolean pauseScreen = true;
        private boolean rootSurface = true;

        private Builder(UiWindowSize size, UiWindowChrome chrome) {
            this.size = size;
            this.chrome = chrome;
        }

        public Builder chrome(UiWindowChrome chrome) { this.chrome = chrome; return this; }
        public Builder overflow(UiOverflow overflow) { this.overflow = overflow; return this; }
        public Builder scrollbarPolicy(UiScrollbarPolicy policy) { this.scrollbarPolicy = policy; return this; }
        public Builder pauseScreen(boolean pause) { this.pauseScreen = pause; return this; }
        public Builder rootSurface(boolean surface) { this.rootSurface = surface; return this; }

        public Builder maximumHeightFraction(double fraction) {
            // Accepts values greater than 0 and at most 1. For example, 0.5 and 1 are accepted,
            // while 0, -0.2 and 1.5 throw. NaN also throws, because both comparisons are false for
            // it.
            if (!(fraction > 0 && fraction <= 1)) throw new IllegalArgumentException("fraction not in (0, 1]: " + fraction);
            this.maximumHeightFraction = fraction;
            return this;
        }

        /**
         * Fields are read at the moment of the call, so later setter calls only affect specs built
         * after them.
         */
        public UiWindowSpec build() {
            return new UiWindowSpec(size, chrome, overflow, scrollbarPolicy, maximumHeightFraction, pauseScreen, rootSurface);
        }
    }
}
