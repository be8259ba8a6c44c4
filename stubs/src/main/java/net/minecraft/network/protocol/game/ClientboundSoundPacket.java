// Stand-in for Minecraft 1.21.1 (not the real game): a sound played at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSoundPacket(ResourceLocation sound, BlockPos pos) implements Packet {
    @Override public void handle(Connection receiver) {
        ((ClientGamePacketListener) receiver.getListener()).handleSound(sound, pos);
    }
}
