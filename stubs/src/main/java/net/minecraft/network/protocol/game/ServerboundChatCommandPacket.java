// Stand-in for Minecraft 1.21.1 (not the real game): a command the player typed (without the leading "/").
package net.minecraft.network.protocol.game;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundChatCommandPacket(String command) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ServerGamePacketListenerImpl) receiver.getListener()).handleChatCommand(command);
    }
}
