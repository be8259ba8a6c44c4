// Stand-in for Minecraft 1.21.1 (not the real game): vanilla items the stand-ins need (air only).
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties()) {
        @Override public String getDescriptionId() { return "block.minecraft.air"; }
        @Override public String toString() { return "minecraft:air"; }
    };

    private Items() {}
}
