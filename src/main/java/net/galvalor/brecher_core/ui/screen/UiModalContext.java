package net.galvalor.brecher_core.ui.screen;

/**
 * Passed to a modal's content function on every build.
 */
public interface UiModalContext {
    /** Closes this modal and runs its onClose handler; does nothing once it is closed. */
    void dismissModal();
}
