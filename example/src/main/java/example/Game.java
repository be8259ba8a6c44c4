// The example's game host (not part of the mod): starts one loader's entry classes the way that
// loader does, then a server with one operator player, its client and a fusion station, and plays
// the console verbs against them. It only joins the stand-ins in stubs/; the mod does the rest.
package example;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Each Game owns one server, one player and one client joined by a paired connection; every verb
 * changes server or client state and then settle() delivers whatever that queued, so the next line
 * sees both ends in agreement.
 */
public final class Game {
    /**
     * The same id is passed to the server when placing the player and to the client at start, so
     * both ends refer to one player.
     */
    public static final UUID PLAYER_ID = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    /**
     * The constructor places the fusion station here and use() aims its synthetic click at this
     * position.
     */
    public static final BlockPos STATION_POS = new BlockPos(0, 64, 0);

    /**
     * Static, so it is shared by every Game in the process: only the first Game launches a loader,
     * and the loader argument of any later Game is neither switched to nor checked.
     */
    private static boolean loaderStarted;

    public final String loader;
    public final Path runDir;
    public final PrintStream out;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    /**
     * The server's end of the paired connection; settle() drains it together with clientEnd.
     */
    private final Connection serverEnd;
    private final Connection clientEnd;

    private Game(String loader, Path runDir, PrintStream out) throws Exception {
        this.loader = loader;
        this.runDir = runDir;
        this.out = out;
        // The run folder must exist before the loader launches with it and before the world folder
        // is resolved inside it.
        Files.createDirectories(runDir);
        // The loader starts once per process, as in the game; a later start only opens a new server.
        if (!loaderStarted) {
            loaderStarted = true;
            Cobblemon.initialize();
            switch (loader) {
                case "fabric" -> FabricLoaderImpl.launch(runDir, true);
                case "neoforge" -> ModLoader.launch(runDir, Dist.CLIENT);
                default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric or neoforge)");
            }
        }
        // Lists the "cob_fusion" ids in five registries, showing what the mod registered during
        // launch.
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.MENU, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            out.println("Registered in " + registry.key().location() + ": "
                + registry.keySet().stream().filter(id -> id.getNamespace().equals("cob_fusion")).toList());
        }
        // The server is started before either connection end is made, because both ends are built
        // from its registryAccess().
        server = new MinecraftServer(runDir.resolve("world"));
        server.start();
        serverEnd = new Connection(PacketFlow.SERVERBOUND, server.registryAccess());
        clientEnd = new Connection(PacketFlow.CLIENTBOUND, server.registryAccess());
        // After pairing, packets sent on one end wait in the other end's queue until settle()
        // calls flushReceived on it.
        Connection.pair(serverEnd, clientEnd);
        player = server.placeNewPlayer("Player", PLAYER_ID, 4, serverEnd);
        // Runs right after the player is placed, so the player's storage is set up before any verb
        // calls getParty(player).
        Cobblemon.storage.onPlayerLogin(player);
        client = Minecraft.start(clientEnd, PLAYER_ID, "Player");
        // Looks the block up by id, so the loader launched above must already have registered it.
        Block station = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("cob_fusion", "fusion_station"));
        server.overworld().setBlock(STATION_POS, station.defaultBlockState());
        // Delivers the login and block-change traffic before the constructor returns, so the first
        // console line starts from a settled state.
        settle();
    }

    /** Starts the named loader ("fabric" or "neoforge") with its game in runDir. */
    public static Game start(String loader, Path runDir, PrintStream out) throws Exception {
        return new Game(loader, runDir, out);
    }

    /** Runs one console line; false once the game has quit. */
    public boolean run(String line) {
        // Trimming first means a blank line splits into the single word "", which matches the
        // empty case and does nothing.
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                // A missing level makes words[2] throw ArrayIndexOutOfBoundsException and a
                // non-numeric one NumberFormatException; both are caught below as "Bad arguments".
                // Only the exact word "shiny" in fourth place sets the flag.
                case "catch" -> catchPokemon(words[1], Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shiny"));
                case "party" -> party();
                case "give" -> give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "inventory" -> inventory();
                case "use" -> use();
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "click" -> out.println("Clicked: " + client.click(Double.parseDouble(words[1]), Double.parseDouble(words[2])));
                case "key" -> out.println("Key handled: " + client.pressKey(Integer.parseInt(words[1])));
                case "screenshot" -> out.println("Saved " + client.screenshot(Path.of(words[1])));
                case "defeat" -> defeat(words[1], Integer.parseInt(words[2]));
                case "quit" -> {
                    quit();
                    return false;
                }
                default -> {
                    if (words[0].startsWith("/")) {
                        // The whole trimmed line, slash included, goes to the server's command
                        // dispatcher with the player as the source.
                        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
                    } else {
                        out.println("Unknown verb: " + words[0]);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            out.println("Bad arguments for " + words[0]);
        } catch (IOException e) {
            out.println("Could not save: " + e.getMessage());
        }
        // Runs after every line, including failed ones, so traffic queued before an exception is
        // still delivered.
        settle();
        return true;
    }

    public void catchPokemon(String speciesName, int level, boolean shiny) {
        Species species = PokemonSpecies.getByName(speciesName);
        if (species == null) {
            out.println("No species " + speciesName);
            return;
        }
        Pokemon pokemon = species.create(level);
        pokemon.setShiny(shiny);
        Cobblemon.storage.getParty(player).add(pokemon);
        out.println("Caught " + describe(pokemon));
    }

    public void party() {
        // Numbering starts at 1; if it is still 1 after the loop, no Pokémon was listed.
        int slot = 1;
        for (Pokemon pokemon : Cobblemon.storage.getParty(player)) {
            out.println(slot++ + ". " + describe(pokemon));
        }
        if (slot == 1) out.println("The party is empty.");
    }

    public void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) {
            out.println("No item " + id);
            return;
        }
        // The printed count is the requested count, whatever add() does with the stack.
        player.getInventory().add(new ItemStack(item, count));
        out.println("Gave " + count + " " + id);
    }

    public void inventory() {
        // Only the items list is walked; its indices are printed as the slot numbers.
        List<ItemStack> items = player.getInventory().items;
        boolean empty = true;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            empty = false;
            // The first tooltip line is used as the item's name and the rest are printed indented
            // under it.
            List<Component> lines = stack.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL);
            out.println("slot " + slot + ": " + stack.getCount() + " x " + lines.get(0).getString());
            for (Component line : lines.subList(1, lines.size())) out.println("    " + line.getString());
        }
        if (empty) out.println("The inventory is empty.");
    }

    public void use() {
        ServerLevel level = server.overworld();
        // A hit on the centre of the station, on its top face, as if the player had clicked the
        // top of the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(STATION_POS), Direction.UP, STATION_POS, false);
        level.getBlockState(STATION_POS).useWithoutItem(level, player, hit);
        // Settling first lets the server's menu-open packets reach the client, so the three lines
        // below compare both ends after the open.
        settle();
        out.println("Server menu: " + player.containerMenu.getClass().getSimpleName() + " #" + player.containerMenu.containerId);
        out.println("Client menu: " + client.player.containerMenu.getClass().getSimpleName() + " #" + client.player.containerMenu.containerId);
        out.println("Client screen: " + (client.screen == null ? "none" : client.screen.getClass().getSimpleName()));
    }

    /** A wild Pokémon of that species and level is defeated by the player, who picks up its drops. */
    public void defeat(String speciesName, int level) {
        Species species = PokemonSpecies.getByName(speciesName);
        if (species == null) {
            out.println("No species " + speciesName);
            return;
        }
        // The wild entity is created in the overworld and moved to the player, so any drops are
        // made at the player's position.
        PokemonEntity wild = new PokemonEntity(server.overworld(), species.create(level));
        wild.setPos(player.getX(), player.getY(), player.getZ());
        List<ItemEntity> drops = wild.defeat(player);
        out.println("Defeated " + wild.getName().getString() + " Lv." + level + "; drops:" + (drops.isEmpty() ? " none" : ""));
        for (ItemEntity drop : drops) {
            // The drop's stack is copied before adding it to the inventory, and the drop entity is
            // discarded afterwards, so the item is not also left lying in the world.
            ItemStack stack = drop.getItem().copy();
            out.println("    " + stack.getCount() + " x " + stack.getHoverName().getString());
            player.getInventory().add(stack);
            drop.discard();
        }
    }

    public void tick(int ticks) {
        // Each tick settles between the server and client steps, so what the server sends during
        // its tick reaches the client before it ticks, and the client's replies arrive before the
        // next server tick.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            settle();
            client.tick();
            settle();
        }
    }

    public void quit() {
        // After this run() returns false, and GameConsole also calls it when input ends.
        server.stop();
        out.println("Server stopped; world saved in " + runDir.resolve("world"));
    }

    /** Delivers the packets and tasks both ends have queued until none are left. */
    public void settle() {
        // Queues the player's inventory for sending first, so the loop below delivers it with
        // everything else.
        player.connection.syncInventory();
        boolean busy = true;
        while (busy) {
            // The compound |= always evaluates its right side, so every pass drains both ends and
            // the task queue; the loop ends only after a pass in which none had work, so replies
            // and tasks produced while delivering are handled in the same call.
            busy = serverEnd.flushReceived();
            busy |= clientEnd.flushReceived();
            busy |= server.runQueuedTasks();
        }
    }

    /**
     * Gives, for example, "<name> Lv.12 shiny IVs <ivs>"; " shiny" is left out for non-shiny
     * Pokémon.
     */
    private static String describe(Pokemon pokemon) {
        return pokemon.getDisplayName().getString() + " Lv." + pokemon.getLevel() + (pokemon.getShiny() ? " shiny" : "")
            + " IVs " + pokemon.getIvs();
    }
}
