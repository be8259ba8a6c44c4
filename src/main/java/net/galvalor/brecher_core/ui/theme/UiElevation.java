package net.galvalor.brecher_core.ui.theme;

/**
 * FLAT draws surfaces without shadow; RAISED adds a one-pixel drop shadow below and right.
 */
public enum UiElevation {
    FLAT,
    RAISED
}
