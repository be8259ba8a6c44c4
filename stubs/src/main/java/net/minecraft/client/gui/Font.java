// Stand-in for Minecraft 1.21.1 (not the real game): a text font with the default font's advances (6 px for most chars, 9 px lines).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;

public class Font {
    public static final int CHAR_WIDTH = 6;
    /** The narrower characters of Minecraft's default font, by advance (index = px). */
    private static final String[] NARROW = {"", "", "!',.:;i|", "`l", " \"()*I[]t{}", "<>fk"};
    public final int lineHeight = 9;

    private final java.awt.Font[] awtFonts = new java.awt.Font[4];

    public int width(String text) {
        return text == null ? 0 : text.codePoints().map(Font::advance).sum();
    }

    /** Advance of one character in GUI px. */
    public static int advance(int codePoint) {
        for (int w = 2; w < NARROW.length; w++) if (NARROW[w].indexOf(codePoint) >= 0) return w;
        return codePoint == '@' || codePoint == '~' ? 7 : CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    /** The Java2D face used to draw glyphs (size in GUI px; GuiGraphics scales it). */
    java.awt.Font awtFont(boolean bold, boolean italic) {
        int style = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
        if (awtFonts[style] == null) awtFonts[style] = new java.awt.Font(java.awt.Font.MONOSPACED, style, 8);
        return awtFonts[style];
    }
}
