/*
 * Holds a node's optional spacing, size, tone, text and focus settings, made through Builder and
 * read through package-private accessors by the layout and drawing code. Most accessors return the
 * raw value, with null or -1 meaning unset, and leave the kind's default to the caller; margin and
 * size resolve their own defaults here. toBuilder copies every field, so a changed modifier is
 * derived without touching the original.
 */
package net.galvalor.brecher_core.ui;

import net.minecraft.network.chat.Component;

/**
 * Immutable presentation and layout settings of a node. Unset values (null, or -1 for ints) fall
 * back to the node kind's defaults.
 */
public final class UiModifier {
    /**
     * Every value unset; UiNode falls back to this when built without a modifier.
     */
    public static final UiModifier EMPTY = builder().build();

    /**
     * Boxed so that null (unset, kind default) stays distinct from an explicit gap of 0.
     */
    private final Integer gap;
    private final UiInsets padding;
    private final UiInsets margin;
    private final UiSizeConstraints size;
    private final UiTone tone;
    private final Component tooltip;
    private final double textScale;
    private final boolean enabled;
    private final int controlHeight;
    private final int textPadding;
    private final int tabOrder;
    private final UiAlignment.Horizontal horizontal;
    private final UiAlignment.Vertical vertical;

    private UiModifier(Builder b) {
        this.gap = b.gap;
        this.padding = b.padding;
        this.margin = b.margin;
        this.size = b.size;
        this.tone = b.tone;
        this.tooltip = b.tooltip;
        this.textScale = b.textScale;
        this.enabled = b.enabled;
        this.controlHeight = b.controlHeight;
        this.textPadding = b.textPadding;
        this.tabOrder = b.tabOrder;
        this.horizontal = b.horizontal;
        this.vertical = b.vertical;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Copies every field; a field added to the class also has to be copied here, or toBuilder
        // would silently reset it to the builder default.
        Builder b = new Builder();
        b.gap = gap;
        b.padding = padding;
        b.margin = margin;
        b.size = size;
        b.tone = tone;
        b.tooltip = tooltip;
        b.textScale = textScale;
        b.enabled = enabled;
        b.controlHeight = controlHeight;
        b.textPadding = textPadding;
        b.tabOrder = tabOrder;
        b.horizontal = horizontal;
        b.vertical = vertical;
        return b;
    }

    Integer gap() { return gap; }
    UiInsets padding() { return padding; }
    /**
     * Never returns null, so layout code can add margins without checks.
     */
    UiInsets margin() { return margin == null ? UiInsets.ZERO : margin; }
    /**
     * Never returns null; NONE means no limits, content-sized, no grow.
     */
    UiSizeConstraints size() { return size == null ? UiSizeConstraints.NONE : size; }
    UiTone tone() { return tone; }
    Component tooltip() { return tooltip; }
    double textScale() { return textScale; }
    boolean enabled() { return enabled; }
    int controlHeight() { return controlHeight; }
    int textPadding() { return textPadding; }
    int tabOrder() { return tabOrder; }
    UiAlignment.Horizontal horizontal() { return horizontal; }
    UiAlignment.Vertical vertical() { return vertical; }

    public static final class Builder {
        private Integer gap;
        private UiInsets padding;
        private UiInsets margin;
        private UiSizeConstraints size;
        private UiTone tone;
        private Component tooltip;
        /**
         * Scale 1.0 draws text at font size; the surface measures and draws with this factor.
         */
        private double textScale = 1.0;
        /**
         * Nodes start enabled; only buttons read this flag, to skip hit tests, activation, focus
         * and hover colours.
         */
        private boolean enabled = true;
        /**
         * Negative means the theme's control height is used.
         */
        private int controlHeight = -1;
        private int textPadding = -1;
        /**
         * Negative means unset; focus order puts unset buttons after all numbered ones.
         */
        private int tabOrder = -1;
        private UiAlignment.Horizontal horizontal;
        private UiAlignment.Vertical vertical;

        private Builder() {}

        public Builder gap(UiSpacing spacing) { return gap(spacing.pixels()); }
        /**
         * Negative gaps are clamped to 0.
         */
        public Builder gap(int pixels) { this.gap = Math.max(0, pixels); return this; }
        public Builder padding(UiInsets insets) { this.padding = insets; return this; }
        public Builder padding(UiSpacing spacing) { return padding(UiInsets.all(spacing.pixels())); }
        public Builder margin(UiInsets insets) { this.margin = insets; return this; }
        public Builder size(UiSizeConstraints constraints) { this.size = constraints; return this; }
        public Builder tone(UiTone tone) { this.tone = tone; return this; }
        /** Accepted and dropped: nothing narrates nodes yet. */
        public Builder narration(Component narration) { return this; }
        public Builder tooltip(Component tooltip) { this.tooltip = tooltip; return this; }
        /**
         * Zero, negative and NaN scales all fall back to 1.0, since none of them passes the
         * comparison.
         */
        public Builder textScale(double scale) { this.textScale = scale > 0 ? scale : 1.0; return this; }
        public Builder enabled(boolean enabled) { this.enabled = enabled; return this; }
        public Builder controlHeight(int height) { this.controlHeight = height; return this; }
        public Builder textPadding(int padding) { this.textPadding = padding; return this; }
        public Builder tabOrder(int order) { this.tabOrder = order; return this; }

        /**
         * Sets both axes at once; null on either axis leaves that axis to the node kind's default.
         */
        public Builder align(UiAlignment.Horizontal horizontal, UiAlignment.Vertical vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
            return this;
        }

        public UiModifier build() {
            return new UiModifier(this);
        }
    }
}
