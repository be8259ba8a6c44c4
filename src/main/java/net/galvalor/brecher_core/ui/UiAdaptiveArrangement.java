/*
 * Holds one arrangement of an adaptive node's children: a column count, an order of keys and
 * per-key column spans, fixed at build time. The surface asks the spec for an arrangement,
 * reorders the children with arrange, then reads columns and span while filling grid cells.
 */
package net.galvalor.brecher_core.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One arrangement of an adaptive node's children: a single column, or a grid whose children may
 * span several columns. Children are placed in {@code order}; unlisted children follow in their
 * original order.
 */
public final class UiAdaptiveArrangement {
    private final int columns;
    private final List<UiKey> order;
    /**
     * Requested spans by key; span clamps them to the column count when read, not when stored.
     */
    private final Map<UiKey, Integer> spans;

    private UiAdaptiveArrangement(Builder builder) {
        this.columns = builder.columns;
        // Copies the builder's collections, so changing the builder after build does not alter
        // this arrangement.
        this.order = List.copyOf(builder.order);
        this.spans = Map.copyOf(builder.spans);
    }

    public static Builder column() {
        return new Builder(1);
    }

    public static Builder grid(int columns) {
        if (columns < 1) throw new IllegalArgumentException("columns < 1: " + columns);
        return new Builder(columns);
    }

    int columns() {
        return columns;
    }

    int span(UiKey key) {
        Integer span = key == null ? null : spans.get(key);
        // A missing key, or a child with no key, spans 1 column; other values are clamped to [1,
        // columns], so on grid(3) a span of 5 gives 3 and a span of 0 gives 1.
        return span == null ? 1 : Math.max(1, Math.min(columns, span));
    }

    List<UiNode> arrange(List<UiNode> children) {
        List<UiNode> result = new ArrayList<>(children.size());
        // Each listed key pulls in every child carrying it; the contains check keeps a key that is
        // listed twice from adding its child twice.
        for (UiKey key : order) {
            for (UiNode child : children) {
                if (key.equals(child.key()) && !result.contains(child)) result.add(child);
            }
        }
        // Children with no listed key, or with no key at all, follow in their original order.
        for (UiNode child : children) {
            if (!result.contains(child)) result.add(child);
        }
        return result;
    }

    public static final class Builder {
        private final int columns;
        private final List<UiKey> order = new ArrayList<>();
        private final Map<UiKey, Integer> spans = new HashMap<>();

        private Builder(int columns) {
            this.columns = columns;
        }

        public Builder order(UiKey... keys) {
            // Replaces any earlier order instead of appending to it.
            order.clear();
            order.addAll(List.of(keys));
            return this;
        }

        public Builder span(UiKey key, int columnSpan) {
            // A later span for the same key overrides the earlier one.
            spans.put(key, columnSpan);
            return this;
        }

        public UiAdaptiveArrangement build() {
            return new UiAdaptiveArrangement(this);
        }
    }
}
