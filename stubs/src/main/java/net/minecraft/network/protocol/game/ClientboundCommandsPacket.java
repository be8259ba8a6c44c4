// Stand-in for Minecraft 1.21.1 (not the real game): the commands the player may use (as usage lines).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(List<String> usage) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ClientGamePacketListener) receiver.getListener()).handleCommands(usage);
    }
}
