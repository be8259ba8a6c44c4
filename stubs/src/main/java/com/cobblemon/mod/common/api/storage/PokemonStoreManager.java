// Stand-in for Cobblemon (not the real mod): per-player party and PC, kept in <world>/pokemon/<uuid>.dat.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCPosition;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.net.PartySyncPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PokemonStoreManager {
    private static final Logger LOGGER = LogManager.getLogger("Cobblemon");

    private MinecraftServer server;
    private final Map<UUID, PlayerPartyStore> parties = new LinkedHashMap<>();
    private final Map<UUID, PCStore> pcs = new LinkedHashMap<>();
    private final Set<UUID> dirty = new HashSet<>();

    public PlayerPartyStore getParty(ServerPlayer player) { return party(player.getUUID()); }
    public PCStore getPC(ServerPlayer player) { return pc(player.getUUID()); }

    public PlayerPartyStore getParty(UUID playerId) { return party(playerId); }
    public PCStore getPC(UUID playerId) { return pc(playerId); }

    /** Loads the player's storage and sends the party to the player's client (call when a player joins). */
    public void onPlayerLogin(ServerPlayer player) { sendParty(party(player.getUUID())); }

    public void onServerStarting(MinecraftServer server) {
        this.server = server;
        parties.clear(); pcs.clear(); dirty.clear();
    }

    public void onServerStopping(MinecraftServer server) {
        saveAll();
        parties.clear(); pcs.clear(); dirty.clear();
        this.server = null;
    }

    private MinecraftServer server() {
        if (server == null) throw new IllegalStateException("Cobblemon storage used with no server running (call Cobblemon.initialize() before the server starts)");
        return server;
    }

    private PlayerPartyStore party(UUID id) { if (!parties.containsKey(id)) load(id); return parties.get(id); }
    private PCStore pc(UUID id) { if (!pcs.containsKey(id)) load(id); return pcs.get(id); }

    private Path file(UUID id) { return server().getWorldPath().resolve("pokemon").resolve(id + ".dat"); }

    private void load(UUID id) {
        RegistryAccess access = server().registryAccess();
        PlayerPartyStore party = new PlayerPartyStore(id);
        PCStore pc = new PCStore(id);
        party.setOverflowPC(pc);
        Path file = file(id);
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                ListTag partyList = root.getList("Party", Tag.TAG_COMPOUND);
                for (int i = 0; i < partyList.size(); i++) {
                    CompoundTag e = partyList.getCompound(i);
                    party.set(new PartyPosition(e.getInt("Slot")), new Pokemon().loadFromNBT(access, e.getCompound("Pokemon")));
                }
                ListTag pcList = root.getList("PC", Tag.TAG_COMPOUND);
                for (int i = 0; i < pcList.size(); i++) {
                    CompoundTag e = pcList.getCompound(i);
                    pc.set(new PCPosition(e.getInt("Box"), e.getInt("Slot")), new Pokemon().loadFromNBT(access, e.getCompound("Pokemon")));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read Pokémon storage " + file, e);
            }
        }
        party.setChangeListener(() -> { dirty.add(id); sendParty(party); });
        pc.setChangeListener(() -> dirty.add(id));
        parties.put(id, party);
        pcs.put(id, pc);
    }

    /** Writes every changed player's party and PC. */
    public void saveAll() {
        if (server == null) return;
        for (UUID id : Set.copyOf(dirty)) save(id);
    }

    private void save(UUID id) {
        RegistryAccess access = server().registryAccess();
        CompoundTag root = new CompoundTag();
        ListTag partyList = new ListTag();
        PlayerPartyStore party = parties.get(id);
        for (int s = 0; s < PlayerPartyStore.SIZE; s++) {
            Pokemon p = party.get(s);
            if (p == null) continue;
            CompoundTag e = new CompoundTag();
            e.putInt("Slot", s);
            e.put("Pokemon", p.saveToNBT(access, new CompoundTag()));
            partyList.add(e);
        }
        root.put("Party", partyList);
        ListTag pcList = new ListTag();
        PCStore pc = pcs.get(id);
        for (int b = 0; b < pc.getBoxes().size(); b++) {
            for (int s = 0; s < com.cobblemon.mod.common.api.storage.pc.PCBox.POKEMON_PER_BOX; s++) {
                Pokemon p = pc.get(new PCPosition(b, s));
                if (p == null) continue;
                CompoundTag e = new CompoundTag();
                e.putInt("Box", b);
                e.putInt("Slot", s);
                e.put("Pokemon", p.saveToNBT(access, new CompoundTag()));
                pcList.add(e);
            }
        }
        root.put("PC", pcList);
        Path file = file(id);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            dirty.remove(id);
        } catch (IOException e) {
            LOGGER.error("Could not save Pokémon storage {}", file, e);
        }
    }

    /** Sends the whole party to its owner's client, if the owner is online. */
    public void sendParty(PlayerPartyStore party) {
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(party.getUuid());
        if (player == null || player.connection == null || player.connection.getConnection() == null) return;
        player.connection.getConnection().send(new PartySyncPacket(party, server.registryAccess()));
    }
}
