package net.galvalor.brecher_core.ui;

import java.util.Objects;

/**
 * Stable identity of a node across rebuilds: focus, adaptive order/span and per-node state are
 * tracked by key.
 */
public record UiKey(String value) {
    public UiKey {
        Objects.requireNonNull(value, "value");
    }

    public static UiKey of(String value) {
        return new UiKey(value);
    }
}
