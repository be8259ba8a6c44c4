package net.galvalor.brecher_core.ui.screen;

/**
 * How a modal may be dismissed besides its own buttons. ESCAPE: the Escape key (and a title-bar
 * close button) dismiss it.
 */
public enum ModalDismissPolicy {
    ESCAPE
}
