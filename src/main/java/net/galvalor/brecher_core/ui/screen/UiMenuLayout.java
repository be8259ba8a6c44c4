package net.galvalor.brecher_core.ui.screen;

/**
 * How a menu screen uses its container. Only the session-only layout exists: the declarative
 * content is the whole screen and the menu's slots are not drawn.
 */
public final class UiMenuLayout {
    private static final UiMenuLayout SESSION_ONLY = new UiMenuLayout();

    private UiMenuLayout() {}

    public static UiMenuLayout sessionOnly() {
        return SESSION_ONLY;
    }
}
