// Stand-in for Minecraft 1.21.1 (not the real game): a fixed-width text font (6 px per char, 9 px lines).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    private final java.awt.Font[] awtFonts = new java.awt.Font[4];

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    /** Word-wraps the text to lines no wider than maxWidth; explicit newlines always break. */
    public List<String> split(FormattedText text, int maxWidth) {
        return split(text == null ? "" : text.getString(), maxWidth);
    }

    public List<String> split(String text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int needed = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (needed <= maxChars) {
                    if (line.length() > 0) line.append(' ');
                    line.append(word);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (word.length() > maxChars) {
                    lines.add(word.substring(0, maxChars));
                    word = word.substring(maxChars);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * lineHeight;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The Java2D face used to draw glyphs (size in GUI px; GuiGraphics scales it). */
    java.awt.Font awtFont(boolean bold, boolean italic) {
        int style = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
        if (awtFonts[style] == null) awtFonts[style] = new java.awt.Font(java.awt.Font.MONOSPACED, style, 8);
        return awtFonts[style];
    }
}
