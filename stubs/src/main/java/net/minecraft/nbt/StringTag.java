// Stand-in for Minecraft 1.21.1 (not the real game): NBT string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = java.util.Objects.requireNonNull(value, "null string in NBT"); }
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String toString() { return quote(value); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }

    /**
     * This always quotes with double quotes and escapes them; Minecraft uses single quotes when
     * the first quote character in the text is a double quote.
     */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
