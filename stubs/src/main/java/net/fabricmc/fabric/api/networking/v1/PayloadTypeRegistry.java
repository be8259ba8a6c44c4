// Stand-in for Fabric API (not the real library): declares play payload types and their codecs per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_C2S = new PayloadTypeRegistry<>(PacketFlow.SERVERBOUND);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>(PacketFlow.CLIENTBOUND);

    private final PacketFlow receiving;
    private final Set<ResourceLocation> ids = new HashSet<>();

    private PayloadTypeRegistry(PacketFlow receiving) { this.receiving = receiving; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() { return PLAY_C2S; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() { return PLAY_S2C; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (!ids.add(type.id())) throw new IllegalArgumentException("Packet type " + type + " is already registered!");
        // Play registries are only ever RegistryFriendlyByteBuf-typed, so the codec takes that buffer.
        Connection.registerCodec(receiving, type, (StreamCodec<? super RegistryFriendlyByteBuf, T>) (StreamCodec<?, T>) codec);
    }

    synchronized boolean isRegistered(CustomPacketPayload.Type<?> type) { return ids.contains(type.id()); }

    /** Stand-in helper: whether the type was registered for payloads received on that side. */
    public static boolean isRegistered(PacketFlow receiving, CustomPacketPayload.Type<?> type) {
        return (receiving == PacketFlow.SERVERBOUND ? PLAY_C2S : PLAY_S2C).isRegistered(type);
    }
}
