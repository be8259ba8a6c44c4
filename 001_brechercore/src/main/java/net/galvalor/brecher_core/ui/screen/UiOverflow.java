package net.galvalor.brecher_core.ui.screen;

/**
 * What happens to content taller than the window may be: CLIP cuts it off, AUTO_SCROLL makes it
 * scroll with the mouse wheel.
 */
public enum UiOverflow {
    CLIP,
    AUTO_SCROLL
}
