// Stand-in for NeoForge 21.1 (not the real loader): sends payloads over the loopback connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null) throw new IllegalStateException("Cannot send a payload to the server: the client is not connected");
        listener.send(payload);
        for (CustomPacketPayload other : payloads) listener.send(other);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Each payload goes out as its own packet, whereas NeoForge bundles several clientbound
        // payloads into one bundle packet.
        player.connection.send(payload);
        for (CustomPacketPayload other : payloads) player.connection.send(other);
    }
}
