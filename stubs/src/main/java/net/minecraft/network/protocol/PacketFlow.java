// Stand-in for Minecraft 1.21.1 (not the real game): direction a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public PacketFlow getOpposite() { return this == SERVERBOUND ? CLIENTBOUND : SERVERBOUND; }
    public boolean isServerbound() { return this == SERVERBOUND; }
    public boolean isClientbound() { return this == CLIENTBOUND; }
}
