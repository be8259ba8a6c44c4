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

    /** Word-wraps the text to lines no wider than maxWidth; explicit newlines always break. */
    public List<String> split(FormattedText text, int maxWidth) {
        return split(text == null ? "" : text.getString(), maxWidth);
    }

    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) lines.add(line);
                while (word.length() > 1 && width(word) > maxWidth) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, word.offsetByCodePoints(0, 1));
                    lines.add(head);
                    word = word.substring(head.length());
                }
                line = word;
            }
            lines.add(line);
        }
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * lineHeight;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        for (int used = 0; end < text.length(); end += Character.charCount(text.codePointAt(end))) {
            used += advance(text.codePointAt(end));
            if (used > maxWidth) break;
        }
        return text.substring(0, end);
    }

    /** The Java2D face used to draw glyphs (size in GUI px; GuiGraphics scales it). */
    java.awt.Font awtFont(boolean bold, boolean italic) {
        int style = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
        if (awtFonts[style] == null) awtFonts[style] = new java.awt.Font(java.awt.Font.MONOSPACED, style, 8);
        return awtFonts[style];
    }
}
