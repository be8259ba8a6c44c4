/*
 * Immutable per-side spacing; the horizontal and vertical sums are subtracted from a box to get
 * its inner size or added around it for margins.
 */
package net.galvalor.brecher_core.ui;

/**
 * Insets in CSS order: top, right, bottom, left.
 */
public record UiInsets(int top, int right, int bottom, int left) {
    public static final UiInsets ZERO = new UiInsets(0, 0, 0, 0);

    public static UiInsets all(int value) {
        return new UiInsets(value, value, value, value);
    }

    public int horizontal() {
        return left + right;
    }

    public int vertical() {
        return top + bottom;
    }
}
