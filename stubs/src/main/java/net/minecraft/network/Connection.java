// Stand-in for Minecraft 1.21.1 (not the real game): one end of an in-process loopback link. Packets are queued
// on the peer and handled when the peer calls flushReceived(); custom payloads travel as bytes through the
// StreamCodec registered for the receiving side.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiConsumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Connection {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<PacketFlow, Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>>> CODECS = new EnumMap<>(PacketFlow.class);
    private static final Map<PacketFlow, Map<ResourceLocation, BiConsumer<?, Connection>>> HANDLERS = new EnumMap<>(PacketFlow.class);

    private final PacketFlow receiving;
    private final RegistryAccess registryAccess;
    /**
     * This EmbeddedChannel is connected to nothing, and no packet or payload passes through it; in
     * Minecraft every packet travels over the connection's channel.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final Queue<Runnable> inbox = new ArrayDeque<>();
    private Connection peer;
    private Object listener;
    private Player player;

    public Connection(PacketFlow receiving, RegistryAccess registryAccess) {
        this.receiving = receiving;
        this.registryAccess = registryAccess;
    }

    public static void pair(Connection a, Connection b) {
        if (a.receiving == b.receiving) throw new IllegalArgumentException("Both ends receive " + a.receiving);
        a.peer = b;
        b.peer = a;
    }

    public static <T extends CustomPacketPayload> void registerCodec(PacketFlow receiving, CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CODECS.computeIfAbsent(receiving, f -> new HashMap<>()).put(type.id(), codec);
    }

    public static <T extends CustomPacketPayload> void registerHandler(PacketFlow receiving, CustomPacketPayload.Type<T> type,
                                                                      BiConsumer<T, Connection> handler) {
        HANDLERS.computeIfAbsent(receiving, f -> new HashMap<>()).put(type.id(), handler);
        LOGGER.info("Payload {} handled {}", type.id(), receiving);
    }

    public Channel channel() { return channel; }
    public Object getListener() { return listener; }
    public void setListener(Object listener) { this.listener = listener; }
    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }

    public void send(Packet packet) {
        Connection to = peer();
        // The packet is handled with the receiving Connection itself as the argument; Minecraft's
        // Packet.handle is given the connection's packet listener.
        to.inbox.add(() -> packet.handle(to));
    }

    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload) {
        Connection to = peer();
        ResourceLocation id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codecFor(to.receiving, id);
        if (codec == null) throw new IllegalStateException("No " + to.receiving + " codec registered for payload " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        buf.writeResourceLocation(id);
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        to.inbox.add(() -> to.receivePayload(bytes));
    }

    /** Handles everything queued on this end (including what handlers queue meanwhile); true if anything was. */
    public boolean flushReceived() {
        boolean any = false;
        for (Runnable r; (r = inbox.poll()) != null; ) {
            any = true;
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error handling {} packet", receiving, e);
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void receivePayload(byte[] bytes) {
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, registryAccess);
        ResourceLocation id = buf.readResourceLocation();
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = codecFor(receiving, id);
        if (codec == null) {
            LOGGER.warn("Dropping {} payload {}: no codec on this side", receiving, id);
            return;
        }
        Object payload = codec.decode(buf);
        if (buf.isReadable())
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread after decoding");
        BiConsumer<Object, Connection> handler = (BiConsumer<Object, Connection>) HANDLERS.getOrDefault(receiving, Map.of()).get(id);
        if (handler == null) {
            LOGGER.warn("Dropping {} payload {}: no handler registered", receiving, id);
            return;
        }
        handler.accept(payload, this);
    }

    private static StreamCodec<? super RegistryFriendlyByteBuf, ?> codecFor(PacketFlow flow, ResourceLocation id) {
        return CODECS.getOrDefault(flow, Map.of()).get(id);
    }

    private Connection peer() {
        if (peer == null) throw new IllegalStateException("Connection (" + receiving + ") is not paired");
        return peer;
    }
}
