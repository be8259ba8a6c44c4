// Stand-in for Fabric API (not the real library): server-side play payload receivers and sending.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Set<ResourceLocation> RECEIVERS = new HashSet<>();

    private ServerPlayNetworking() {
    }

    /** The handler runs on the server thread; false if a receiver is already registered for the type. */
    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.isRegistered(PacketFlow.SERVERBOUND, type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for SERVERBOUND");
        }
        if (!RECEIVERS.add(type.id())) return false;
        Connection.registerHandler(PacketFlow.SERVERBOUND, type, (payload, connection) -> {
            if (!(connection.getPlayer() instanceof ServerPlayer player)) {
                throw new IllegalStateException("Payload " + type.id() + " received on a connection without a server player");
            }
            player.server.execute(() -> handler.receive(payload, new Context() {
                @Override public ServerPlayer player() { return player; }
            }));
        });
        return true;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This Context has only player(), whereas Fabric API's also offers responseSender().
     */
    public interface Context {
        ServerPlayer player();
    }
}
