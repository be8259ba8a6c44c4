// Stand-in for NeoForge 21.1 (not the real loader): binds payload types to codecs and handlers on the loopback Connection.
package net.neoforged.neoforge.network.registration;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Immutable like the real one: versioned/executesOn return a modified copy. */
public class PayloadRegistrar {
    private final String version;
    private final HandlerThread thread;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, HandlerThread.MAIN, false);
    }

    private PayloadRegistrar(String version, HandlerThread thread, boolean optional) {
        this.version = version;
        this.thread = thread;
        this.optional = optional;
    }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, thread, optional); }

    public PayloadRegistrar executesOn(HandlerThread thread) { return new PayloadRegistrar(version, thread, optional); }

    public String getVersion() { return version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        bind(PacketFlow.SERVERBOUND, type, codec, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        bind(PacketFlow.CLIENTBOUND, type, codec, handler);
        return this;
    }

    private static <T extends CustomPacketPayload> void bind(
            PacketFlow flow, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Connection.registerCodec(flow, type, codec);
        // The handler is called directly, on whatever thread the Connection delivers on. The
        // thread and version are stored but never read, whereas NeoForge runs MAIN handlers on the
        // main thread and checks versions.
        Connection.registerHandler(flow, type, (payload, connection) -> handler.handle(payload, new Context(connection, flow)));
    }

    private record Context(Connection connection, PacketFlow flow) implements IPayloadContext {
        @Override
        public Player player() {
            Player player = connection.getPlayer();
            if (player == null && flow.isClientbound()) player = Minecraft.getInstance().player;
            return player;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return enqueueWork(() -> {
                task.run();
                return null;
            });
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            CompletableFuture<T> future = new CompletableFuture<>();
            Runnable run = () -> {
                try {
                    future.complete(task.get());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            };
            // Clientbound work runs at once on the calling thread, where NeoForge queues it on the
            // client's main thread. Serverbound work goes to the server found through the
            // connection's player.
            MinecraftServer server = flow.isServerbound() ? server() : null;
            if (server != null) server.execute(run);
            else run.run();
            return future;
        }

        private MinecraftServer server() {
            Player player = connection.getPlayer();
            return player instanceof ServerPlayer serverPlayer ? serverPlayer.server : ServerLifecycleHooks.getCurrentServer();
        }
    }
}
