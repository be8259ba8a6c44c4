// Stand-in for Minecraft 1.21.1 (not the real game): tells the client to open a menu screen.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** extraData: the bytes the menu type's client-side create(...) reads; registries: for reading them. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData,
                                          RegistryAccess registries) implements Packet {
    @Override public void handle(Connection receiver) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), registries);
        ((ClientGamePacketListener) receiver.getListener()).handleOpenScreen(containerId, type, title, buf);
    }
}
