package net.galvalor.brecher_core.ui;

import net.galvalor.brecher_core.ui.theme.UiElevation;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Drawing helpers shared by the surface and the screen chrome.
 */
public final class UiDraw {
    private static final String ELLIPSIS = "..";

    private UiDraw() {}

    /** A bordered surface with the theme's corner radius and elevation. */
    public static void panel(GuiGraphics g, UiTheme theme, int x, int y, int w, int h, int background, int border) {
        int r = Math.min(theme.metrics().cornerRadius(), Math.min(w, h) / 2);
        if (theme.elevation() == UiElevation.RAISED) rect(g, x + 1, y + 1, w, h, r, theme.palette().shadow());
        rect(g, x, y, w, h, r, border);
        rect(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, r - 1), background);
    }

    /** A filled rectangle whose corners are cut by {@code r} pixels. */
    public static void rect(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        if (r <= 0) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        g.fill(x + r, y, x + w - r, y + h, color);
        g.fill(x, y + r, x + r, y + h - r, color);
        g.fill(x + w - r, y + r, x + w, y + h - r, color);
    }

    /** Draws one line at (x, y), scaled about its top-left corner. */
    public static void text(GuiGraphics g, Font font, String text, int x, int y, double scale, int color) {
        if (scale == 1.0) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0);
        g.pose().scale((float) scale, (float) scale, 1.0f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /** Draws one line centred in the box (x, y, w, h), one pixel below the exact middle. */
    public static void centered(GuiGraphics g, Font font, String text, int x, int y, int w, int h, double scale, int color) {
        text(g, font, text, x + (w - textWidth(font, text, scale)) / 2, y + (h - lineHeight(font, scale)) / 2 + 1, scale, color);
    }

    public static int textWidth(Font font, String text, double scale) {
        return (int) Math.ceil(font.width(text) * scale);
    }

    public static int lineHeight(Font font, double scale) {
        return (int) Math.ceil(font.lineHeight * scale);
    }

    /** Shortens {@code text} with a trailing ".." so its scaled width fits {@code maxWidth}. */
    public static String fit(Font font, String text, int maxWidth, double scale) {
        if (textWidth(font, text, scale) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && textWidth(font, text.substring(0, end) + ELLIPSIS, scale) > maxWidth) end--;
        return end == 0 ? "" : text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /** Mixes two ARGB colours; {@code t} = 0 gives {@code a}, 1 gives {@code b}. */
    public static int mix(int a, int b, double t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= ((int) Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return result;
    }
}
