// Stand-in for Minecraft 1.21.1 (not the real game): the server end's handler of one player's connection.
package net.minecraft.server.network;

import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    public final ServerPlayer player;
    private List<ItemStack> lastSentInventory;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
        connection.setPlayer(player);
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    public void send(Packet packet) { connection.send(packet); }

    public void send(CustomPacketPayload payload) { connection.send(payload); }

    /** The client closed its screen. */
    public void handleContainerClose(int containerId) {
        if (player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    /** Sends the player's whole inventory to the client if it changed since last sent. */
    public void syncInventory() {
        // Minecraft has no such pass here; its menus send changed slots themselves, while this
        // stub compares whole-inventory snapshots with ItemStack.matches and resends every slot on
        // any change.
        List<ItemStack> now = player.getInventory().copyAll();
        if (lastSentInventory != null && sameStacks(lastSentInventory, now)) return;
        lastSentInventory = now;
        send(new ClientboundContainerSetContentPacket(now.stream().map(ItemStack::copy).toList()));
    }

    private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!ItemStack.matches(a.get(i), b.get(i))) return false;
        return true;
    }
}
