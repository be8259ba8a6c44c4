// Stand-in for Minecraft 1.21.1 (not the real game): the server's level (the overworld), with its saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, Path dataFolder) {
        super(false, server.registryAccess());
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** One server tick: block entity tickers, then entities. */
    public void tick() {
        tickBlockEntities();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
    }

    /**
     * The sound goes to every connected player in this level except the excluded one, whatever the
     * distance, and the packet carries only the sound id and position, dropping source, volume and
     * pitch; Minecraft sends it only to players within range.
     */
    @Override public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != except && player.level() == this && player.connection != null) {
                player.connection.send(new ClientboundSoundPacket(sound.getLocation(), pos));
            }
        }
    }
}
