// Stand-in for Minecraft 1.21.1 (not the real game): the players connected to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Returns a read-only view here, while Minecraft hands out its own mutable list.
     */
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    /** Intermediary twin of getPlayers. */
    public List<ServerPlayer> method_14571() { return getPlayers(); }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void addPlayer(ServerPlayer player) { players.add(player); }

}
