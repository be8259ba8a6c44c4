package net.galvalor.brecher_core.ui;

/**
 * Semantic colour role; the theme maps each tone to a colour.
 */
public enum UiTone {
    DEFAULT,
    ACCENT,
    INFORMATION,
    SUCCESS,
    WARNING,
    DANGER,
    DISABLED
}
