package net.galvalor.brecher_core.ui;

/**
 * OVERLAY draws a thin bar over the content's right edge.
 */
public enum UiScrollbarPolicy {
    OVERLAY
}
