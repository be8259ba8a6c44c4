package net.galvalor.brecher_core.ui.screen;

/**
 * Decoration above the window content: none, a title bar, or a title bar with a close button.
 */
public enum UiWindowChrome {
    NONE,
    TITLE,
    TITLE_CLOSE
}
