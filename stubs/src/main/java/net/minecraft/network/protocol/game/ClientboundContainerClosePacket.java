// Stand-in for Minecraft 1.21.1 (not the real game): tells the client the server closed a menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ClientGamePacketListener) receiver.getListener()).handleContainerClose(containerId);
    }
}
