// Stand-in for Minecraft 1.21.1 (not the real game): an RGB text colour, optionally named after a ChatFormatting.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** Internal to the stand-in's serialization: restores a colour with its optional name. */
    static TextColor of(int rgb, String name) { return new TextColor(rgb, name); }

    public int getValue() { return value; }
    String name() { return name; }

    public String serialize() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
