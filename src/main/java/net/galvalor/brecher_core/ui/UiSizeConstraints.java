package net.galvalor.brecher_core.ui;

/**
 * Minimum, preferred and maximum size per axis plus a grow weight for free main-axis space.
 * A preferred value of {@link #UNSET} means "from content". The height used is the larger of the
 * preferred height and the content height, clamped to [min, max].
 */
public record UiSizeConstraints(int minWidth, int preferredWidth, int maxWidth,
                                int minHeight, int preferredHeight, int maxHeight, float grow) {
    public static final int UNSET = -1;
    public static final UiSizeConstraints NONE =
            new UiSizeConstraints(0, UNSET, Integer.MAX_VALUE, 0, UNSET, Integer.MAX_VALUE, 0f);

    public static UiSizeConstraints width(int min, int preferred, int max) {
        return new UiSizeConstraints(min, preferred, max, 0, UNSET, Integer.MAX_VALUE, 0f);
    }

    public static UiSizeConstraints height(int min, int preferred, int max) {
        return new UiSizeConstraints(0, UNSET, Integer.MAX_VALUE, min, preferred, max, 0f);
    }

    public static UiSizeConstraints range(int minWidth, int preferredWidth, int maxWidth,
                                          int minHeight, int preferredHeight, int maxHeight) {
        return new UiSizeConstraints(minWidth, preferredWidth, maxWidth, minHeight, preferredHeight, maxHeight, 0f);
    }

    public static UiSizeConstraints grow(float weight) {
        return NONE.withGrow(weight);
    }

    public static UiSizeConstraints fixed(int width, int height) {
        return range(width, width, width, height, height, height);
    }

    public UiSizeConstraints withGrow(float weight) {
        return new UiSizeConstraints(minWidth, preferredWidth, maxWidth, minHeight, preferredHeight, maxHeight, weight);
    }

    int clampWidth(int width) {
        return Math.max(minWidth, Math.min(maxWidth, width));
    }

    int clampHeight(int height) {
        return Math.max(minHeight, Math.min(maxHeight, height));
    }
}
