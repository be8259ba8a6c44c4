// Stand-in for Minecraft 1.21.1 (not the real game): the full contents of the player's inventory.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(List<ItemStack> items) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ClientGamePacketListener) receiver.getListener()).handleContainerContent(items);
    }
}
