// Stand-in for Minecraft 1.21.1 (not the real game): the game server (one world, one thread, hooks for the loaders).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final List<Consumer<MinecraftServer>> ON_STARTING = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_STARTED = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_STOPPING = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_STOPPED = new ArrayList<>();
    public static final List<Consumer<MinecraftServer>> ON_TICK_END = new ArrayList<>();

    /** Where players join: two blocks south of the origin at y=64. */
    public static final double SPAWN_X = 0.5, SPAWN_Y = 64.0, SPAWN_Z = 2.5;

    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.registryAccess = RegistryAccess.create();
        this.overworld = new ServerLevel(this, worldDir.resolve("data"));
        this.commands = new Commands(new CommandBuildContext(registryAccess));
    }

    private static void fire(List<Consumer<MinecraftServer>> hooks, MinecraftServer server) {
        for (Consumer<MinecraftServer> hook : List.copyOf(hooks)) hook.accept(server);
    }

    public void start() {
        LOGGER.info("Starting server in {}", worldDir);
        fire(ON_STARTING, this);
        fire(ON_STARTED, this);
    }

    /** Handles what clients sent, runs queued tasks, ticks the level, runs tick hooks, then syncs inventories. */
    public void tickServer() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.connection != null) player.connection.getConnection().flushReceived();
        }
        runQueuedTasks();
        overworld.tick();
        fire(ON_TICK_END, this);
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection != null) player.connection.syncInventory();
        }
    }

    public boolean runQueuedTasks() {
        boolean ran = false;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            ran = true;
        }
        return ran;
    }

    /** On the server thread: runs now; from another thread: queued for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the stopping hooks, saves the world's data, then the stopped hooks. */
    public void stop() {
        LOGGER.info("Stopping server");
        fire(ON_STOPPING, this);
        runQueuedTasks();
        overworld.getDataStorage().save();
        fire(ON_STOPPED, this);
    }

    public PlayerList getPlayerList() { return playerList; }

    /** Intermediary twin of getPlayerList. */
    public PlayerList method_3760() { return getPlayerList(); }

    public Commands getCommands() { return commands; }

    /** Intermediary twin of getCommands. */
    public Commands method_3734() { return getCommands(); }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return overworld; }

    public Path getWorldPath() { return worldDir; }

    /** A console command source with full permission. */
    /** Joins a player whose client is at the other end of serverEnd; sends it its commands and inventory. */
    public ServerPlayer placeNewPlayer(String name, UUID id, int permissionLevel, Connection serverEnd) {
        ServerPlayer player = new ServerPlayer(this, overworld, id, name);
        player.setPermissionLevel(permissionLevel);
        player.setPos(SPAWN_X, SPAWN_Y, SPAWN_Z);
        new ServerGamePacketListenerImpl(this, serverEnd, player);
        playerList.addPlayer(player);
        overworld.addFreshEntity(player);
        LOGGER.info("{} joined the game", name);
        commands.sendCommands(player);
        player.connection.syncInventory();
        return player;
    }
}
