package net.galvalor.brecher_core.ui;

/**
 * Named spacing steps, in GUI pixels.
 */
public enum UiSpacing {
    XS(2),
    SM(4),
    MD(8);

    private final int pixels;

    UiSpacing(int pixels) {
        this.pixels = pixels;
    }

    public int pixels() {
        return pixels;
    }
}
