// Stand-in for Fabric API (not the real library): client-side play payload receivers and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashSet;
import java.util.Set;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ClientPlayNetworking {
    private static final Set<ResourceLocation> RECEIVERS = new HashSet<>();

    private ClientPlayNetworking() {
    }

    /** The handler runs on the client thread; false if a receiver is already registered for the type. */
    public static synchronized <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.isRegistered(PacketFlow.CLIENTBOUND, type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for CLIENTBOUND");
        }
        if (!RECEIVERS.add(type.id())) return false;
        Connection.registerHandler(PacketFlow.CLIENTBOUND, type, (payload, connection) -> {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> handler.receive(payload, new Context() {
                @Override public LocalPlayer player() { return client.player; }
            }));
        });
        return true;
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null) throw new IllegalStateException("Cannot send packets when not in game!");
        listener.send(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This Context has only player(), whereas Fabric API's also offers client() and
     * responseSender().
     */
    public interface Context {
        LocalPlayer player();
    }
}
