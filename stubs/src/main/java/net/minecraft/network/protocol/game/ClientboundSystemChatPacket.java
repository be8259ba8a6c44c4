// Stand-in for Minecraft 1.21.1 (not the real game): a system chat (or action bar) message for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ClientGamePacketListener) receiver.getListener()).handleSystemChat(content, overlay);
    }
}
