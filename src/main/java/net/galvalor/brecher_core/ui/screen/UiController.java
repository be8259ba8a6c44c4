package net.galvalor.brecher_core.ui.screen;

/**
 * Handle a screen gives its content builder.
 */
public interface UiController {
    /** Requests a rebuild of the node tree from the content function before the next frame or input. */
    void invalidate();

    /** Shows a modal dialog above the screen's content until it is dismissed. */
    void openModal(UiModalSpec spec);
}
