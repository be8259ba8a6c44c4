package net.galvalor.brecher_core.ui.screen;

/**
 * Passed to a screen's content function on every build.
 */
public interface UiScreenContext {
    UiController controller();
}
