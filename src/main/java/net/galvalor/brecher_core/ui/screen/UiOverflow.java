package net.galvalor.brecher_core.ui.screen;

/**
 * What happens to content taller than the window may be: AUTO_SCROLL makes it
 * scroll with the mouse wheel.
 */
public enum UiOverflow {
    AUTO_SCROLL
}
