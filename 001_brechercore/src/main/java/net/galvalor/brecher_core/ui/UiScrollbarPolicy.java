package net.galvalor.brecher_core.ui;

/**
 * HIDDEN scrolls without drawing a bar; OVERLAY draws a thin bar over the content's right edge.
 */
public enum UiScrollbarPolicy {
    HIDDEN,
    OVERLAY
}
