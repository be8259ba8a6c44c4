package net.galvalor.brecher_core.ui.screen;

/**
 * Maximum window width in GUI pixels; a window is never wider than the screen minus a margin.
 */
public enum UiWindowSize {
    COMPACT(220),
    MEDIUM(440);

    private final int maximumWidth;

    UiWindowSize(int maximumWidth) {
        this.maximumWidth = maximumWidth;
    }

    public int maximumWidth() {
        return maximumWidth;
    }
}
