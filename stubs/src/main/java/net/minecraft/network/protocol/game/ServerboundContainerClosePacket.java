// Stand-in for Minecraft 1.21.1 (not the real game): the client closed its menu screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundContainerClosePacket(int containerId) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ServerGamePacketListenerImpl) receiver.getListener()).handleContainerClose(containerId);
    }
}
