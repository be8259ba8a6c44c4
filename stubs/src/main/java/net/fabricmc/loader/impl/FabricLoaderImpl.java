// Stand-in for Fabric Loader 0.16 (not the real loader): the stand-in game start for Fabric mods.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link #launch} reads every fabric.mod.json on the class path, installs the game hooks (server
 * starting/stopping, command tree creation, end of client tick), then runs all "main" entrypoints and,
 * for a client, all "client" entrypoints, in class-path order. Once per process.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private static final Logger LOGGER = LogManager.getLogger("FabricLoader");

    private Path gameDir = Path.of(System.getProperty("stand-in.game-dir", ".")).toAbsolutePath().normalize();
    /**
     * Every id in this fixed list counts as loaded even when no such mod is on the class path,
     * whereas Fabric Loader reports only the mods it found plus its own built-in ones.
     */
    private final Set<String> modIds = new LinkedHashSet<>(List.of("fabricloader", "fabric-api", "minecraft", "java", "cobblemon"));
    private boolean launched;
    private boolean client;

    private FabricLoaderImpl() {
        for (String extra : System.getProperty("stand-in.extra-mods", "").split(",")) {
            if (!extra.isBlank()) modIds.add(extra.trim());
        }
    }

    public static synchronized FabricLoaderImpl launch(Path gameDir, boolean client) {
        FabricLoaderImpl loader = INSTANCE;
        Path dir = gameDir.toAbsolutePath().normalize();
        if (loader.launched) {
            if (loader.gameDir.equals(dir) && loader.client == client) return loader;
            throw new IllegalStateException("Fabric stand-in already launched for " + loader.gameDir + (loader.client ? " (client)" : " (server)"));
        }
        loader.launched = true;
        loader.gameDir = dir;
        loader.client = client;
        try {
            Files.createDirectories(loader.getConfigDir());
            // Fabric Loader reads no such list; there, loaded ids come only from the mods it
            // discovers.
            Path listed = dir.resolve("mods.txt"); // more loaded mod ids (no entrypoints), one a line
            if (Files.exists(listed)) for (String id : Files.readAllLines(listed)) if (!id.isBlank()) loader.modIds.add(id.trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : FabricLoaderImpl.class.getClassLoader();
        List<JsonObject> mods = readMods(classLoader);
        for (JsonObject mod : mods) loader.modIds.add(mod.get("id").getAsString());
        installHooks(client);
        for (JsonObject mod : mods) {
            for (Object entry : entrypoints(mod, "main", classLoader)) {
                if (!(entry instanceof ModInitializer init)) throw new IllegalStateException(entry.getClass().getName() + " is not a ModInitializer");
                init.onInitialize();
            }
        }
        // Only main and client entrypoints run here, whereas Fabric Loader also runs the server
        // entrypoints on a dedicated server; this stub never reads those.
        if (client) {
            for (JsonObject mod : mods) {
                for (Object entry : entrypoints(mod, "client", classLoader)) {
                    if (!(entry instanceof ClientModInitializer init)) throw new IllegalStateException(entry.getClass().getName() + " is not a ClientModInitializer");
                    init.onInitializeClient();
                }
            }
        }
        LOGGER.info("Fabric stand-in launched {} ({}) in {}", loader.modIds, client ? "client" : "server", dir);
        return loader;
    }

    @Override
    public Path getConfigDir() { return gameDir.resolve("config"); }

    @Override
    public boolean isModLoaded(String id) { return modIds.contains(id); }

    private static void installHooks(boolean client) {
        Commands.CommandSelection selection = client ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED;
        MinecraftServer.ON_STARTING.add(server -> ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server));
        MinecraftServer.ON_STOPPING.add(server -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server));
        Commands.ON_CREATE.add(commands ->
                CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), commands.getBuildContext(), selection));
        if (client) {
            Minecraft.ON_END_TICK.add(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance()));
        }
    }

    private static List<JsonObject> readMods(ClassLoader classLoader) {
        List<JsonObject> mods = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                if (!mod.has("id")) throw new IllegalStateException("fabric.mod.json without an id: " + url);
                if (!seen.add(mod.get("id").getAsString())) {
                    LOGGER.warn("Duplicate mod {} in {}; ignored", mod.get("id").getAsString(), url);
                    continue;
                }
                mods.add(mod);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) LOGGER.warn("No fabric.mod.json on the class path");
        return mods;
    }

    /** Entry values are "a.b.Class" (no-arg constructor or Kotlin object INSTANCE), as strings or {"value": ...}. */
    private static List<Object> entrypoints(JsonObject mod, String key, ClassLoader classLoader) {
        List<Object> out = new ArrayList<>();
        JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : null;
        if (entrypoints == null || !entrypoints.has(key)) return out;
        JsonArray list = entrypoints.getAsJsonArray(key);
        for (JsonElement element : list) {
            String value = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
            // Fabric's default language adapter accepts Class::field and Class::method values,
            // which this stub rejects.
            if (value.contains("::")) throw new IllegalStateException("Member entrypoints are not supported by the stand-in: " + value);
            out.add(instantiate(value, classLoader, mod.get("id").getAsString()));
        }
        return out;
    }

    private static Object instantiate(String className, ClassLoader classLoader, String modId) {
        try {
            Class<?> cls = Class.forName(className, true, classLoader);
            try {
                // Fabric's default Java adapter only calls the no-arg constructor; using a Kotlin
                // object's INSTANCE is left to a Kotlin adapter chosen by the entry's adapter key,
                // which this stub ignores.
                Field instance = cls.getDeclaredField("INSTANCE");
                if (Modifier.isStatic(instance.getModifiers()) && instance.getType() == cls) return instance.get(null);
            } catch (NoSuchFieldException ignored) {
                // a plain class
            }
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Entrypoint " + className + " of " + modId + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create entrypoint " + className + " of " + modId, e);
        }
    }
}
