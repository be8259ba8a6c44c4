package net.galvalor.brecher_core.ui.theme;

import java.util.EnumMap;
import java.util.Map;

import net.galvalor.brecher_core.ui.UiTone;

/**
 * Colours (ARGB), metrics and elevation used to draw a UI. Themes are immutable; {@link #derive}
 * copies one.
 */
public final class UiTheme {
    /**
     * Sizes in GUI pixels: surface corner radius, window title-bar height, overlay scrollbar width
     * and default button height.
     */
    public record Metrics(int cornerRadius, int titleBarHeight, int scrollbarWidth, int controlHeight) {
        public Metrics withCornerRadius(int radius) {
            return new Metrics(Math.max(0, radius), titleBarHeight, scrollbarWidth, controlHeight);
        }
    }

    /**
     * Base colours. Tone colours are kept separately, one per {@link UiTone}.
     */
    public record Palette(int overlay, int window, int titleBar, int surface, int border, int shadow,
                          int text, int mutedText, int control, int controlHover, int controlDisabled,
                          int focus, int scrollbar) {}

    private final Palette palette;
    private final Map<UiTone, Integer> tones;
    private final Metrics metrics;
    private final UiElevation elevation;

    UiTheme(Palette palette, Map<UiTone, Integer> tones, Metrics metrics, UiElevation elevation) {
        this.palette = palette;
        this.tones = new EnumMap<>(tones);
        this.metrics = metrics;
        this.elevation = elevation;
        for (UiTone tone : UiTone.values()) {
            if (!this.tones.containsKey(tone)) throw new IllegalArgumentException("no colour for " + tone);
        }
    }

    public Palette palette() {
        return palette;
    }

    public Metrics metrics() {
        return metrics;
    }

    public UiElevation elevation() {
        return elevation;
    }

    /** Foreground colour of a tone. */
    public int tone(UiTone tone) {
        return tones.get(tone == null ? UiTone.DEFAULT : tone);
    }

    /** A builder for a copy of this theme; {@code id} names the copy for the caller and is not kept. */
    public Builder derive(String id) {
        return new Builder(this);
    }

    public static final class Builder {
        private final UiTheme from;
        private Metrics metrics;
        private UiElevation elevation;

        private Builder(UiTheme from) {
            this.from = from;
            this.metrics = from.metrics;
            this.elevation = from.elevation;
        }

        public Builder metrics(Metrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder elevation(UiElevation elevation) {
            this.elevation = elevation;
            return this;
        }

        public UiTheme build() {
            return new UiTheme(from.palette, from.tones, metrics, elevation);
        }
    }
}
