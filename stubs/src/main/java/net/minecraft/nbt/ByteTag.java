// Stand-in for Minecraft 1.21.1 (not the real game): NBT byte tag (also used for booleans).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    private final byte value;

    private ByteTag(byte value) { this.value = value; }
    /**
     * Only 0 and 1 map to shared instances here, and every other byte value gets a new object;
     * Minecraft returns a cached instance for every byte value.
     */
    public static ByteTag valueOf(byte value) { return value == 0 ? ZERO : value == 1 ? ONE : new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
