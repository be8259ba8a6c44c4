package net.galvalor.brecher_core.ui.screen;

/**
 * NONE: the modal closes only through {@link UiModalContext#dismissModal}. ESCAPE: the Escape key
 * (and a title-bar close button) also dismiss it.
 */
public enum ModalDismissPolicy {
    NONE,
    ESCAPE
}
