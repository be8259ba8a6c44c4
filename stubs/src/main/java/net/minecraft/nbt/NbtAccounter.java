// Stand-in for Minecraft 1.21.1 (not the real game): byte quota for NBT reading.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long used;

    public NbtAccounter(long quota) { this.quota = quota; }
    /**
     * This counts bytes only; Minecraft's accounter also enforces the nesting depth limit.
     */
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    public static class NbtException extends RuntimeException {
        public NbtException(String message) { super(message); }
    }
}
