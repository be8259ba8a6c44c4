/*
 * Immutable tree node: a kind, an optional key and modifier, children, and the kind-specific data
 * the surface reads (text, tone, action, columns, size, table columns, adaptive spec, painter).
 * Nodes come from builder, which the factories call, and toBuilder lets a caller copy a node and
 * replace fields such as its key or modifier. Fields are package-private and final, so the surface
 * reads them directly during layout and drawing.
 */
package net.galvalor.brecher_core.ui;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Immutable element of a declarative UI tree. Nodes are made by {@link Ui}'s factories; a new tree
 * is built on every rebuild, and keys carry identity between trees.
 */
public final class UiNode {
    enum Kind {
        COLUMN, ROW, STACK, SECTION, FORM, GRID, ADAPTIVE, TABLE, TABLE_ROW,
        HEADING, TEXT, WRAPPED_TEXT, BADGE, BUTTON, SPACER, DIVIDER, CUSTOM
    }

    /**
     * Read directly by the surface; which fields matter depends on kind, and the rest stay null, 0
     * or empty.
     */
    final Kind kind;
    final UiKey key;
    final UiModifier modifier;
    final List<UiNode> children;
    final Component text;
    final UiTone tone;
    final Runnable action;
    final int columns;
    final int width;
    final int height;
    final List<UiTableColumn> tableColumns;
    final UiAdaptiveSpec adaptive;
    final UiPainter painter;

    private UiNode(Builder b) {
        this.kind = b.kind;
        this.key = b.key;
        // Resolving null to EMPTY here means layout and drawing never null-check the modifier.
        this.modifier = b.modifier == null ? UiModifier.EMPTY : b.modifier;
        // List.copyOf fails on null elements, so a null child is rejected when the node is built.
        this.children = List.copyOf(b.children);
        this.text = b.text;
        this.tone = b.tone;
        this.action = b.action;
        this.columns = b.columns;
        this.width = b.width;
        this.height = b.height;
        // Same copying as children: a null list or null column fails at build.
        this.tableColumns = List.copyOf(b.tableColumns);
        this.adaptive = b.adaptive;
        this.painter = b.painter;
    }

    static Builder builder(Kind kind) {
        return new Builder(kind);
    }

    public UiKey key() {
        return key;
    }

    public UiModifier modifier() {
        return modifier;
    }

    /** Returns a copy of this node with {@code modifier} replacing the current one. */
    public UiNode withModifier(UiModifier modifier) {
        // Keeps kind, key, children and all other data; only the modifier changes.
        return toBuilder().modifier(modifier).build();
    }

    public Builder toBuilder() {
        Builder b = new Builder(kind);
        b.key = key;
        b.modifier = modifier;
        // Shares the immutable lists rather than copying them; build copies them again, which is
        // harmless.
        b.children = children;
        b.text = text;
        b.tone = tone;
        b.action = action;
        b.columns = columns;
        b.width = width;
        b.height = height;
        b.tableColumns = tableColumns;
        b.adaptive = adaptive;
        b.painter = painter;
        return b;
    }

    public static final class Builder {
        private final Kind kind;
        private UiKey key;
        private UiModifier modifier;
        private List<UiNode> children = List.of();
        private Component text;
        private UiTone tone;
        private Runnable action;
        /**
         * One column unless a grid sets another count.
         */
        private int columns = 1;
        private int width;
        private int height;
        private List<UiTableColumn> tableColumns = List.of();
        private UiAdaptiveSpec adaptive;
        private UiPainter painter;

        private Builder(Kind kind) {
            this.kind = kind;
        }

        public Builder key(UiKey key) { this.key = key; return this; }
        public Builder modifier(UiModifier modifier) { this.modifier = modifier; return this; }
        /**
         * Replaces the whole child list; calling it twice keeps only the second set.
         */
        Builder children(UiNode... children) { this.children = List.of(children); return this; }
        Builder text(Component text) { this.text = text; return this; }
        Builder tone(UiTone tone) { this.tone = tone; return this; }
        Builder action(Runnable action) { this.action = action; return this; }
        /**
         * Counts below 1 become 1, so a grid never has zero columns.
         */
        Builder columns(int columns) { this.columns = Math.max(1, columns); return this; }
        /**
         * For SPACER, DIVIDER and CUSTOM these are the content size the surface measures; a
         * divider of width 1 and height 0 takes its height from the slot it is stretched into.
         */
        Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        Builder tableColumns(List<UiTableColumn> columns) { this.tableColumns = columns; return this; }
        Builder adaptive(UiAdaptiveSpec adaptive) { this.adaptive = adaptive; return this; }
        Builder painter(UiPainter painter) { this.painter = painter; return this; }

        public UiNode build() {
            return new UiNode(this);
        }
    }
}
