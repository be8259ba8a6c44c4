// Stand-in for NeoForge 21.1 (not the real loader): the stand-in game start for NeoForge mods.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link #launch} loads the mods of every META-INF/neoforge.mods.toml on the class path: finds each
 * mod's {@code @Mod} class by scanning the class files of the class-path directories, constructs it,
 * posts RegisterEvent (BLOCK, ITEM, then the other built-in registries), loads the STARTUP/COMMON (and
 * on CLIENT the CLIENT) configs, posts RegisterPayloadHandlersEvent and on CLIENT RegisterMenuScreensEvent,
 * and hooks the game: server start/stop, command tree creation, end of client tick. Once per process.
 */
public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static Path launchedDir;
    private static Dist launchedDist;

    private ModLoader() {
    }

    public static synchronized ModList launch(Path gameDir, Dist dist) {
        Path dir = gameDir.toAbsolutePath().normalize();
        if (launchedDir != null) {
            if (launchedDir.equals(dir) && launchedDist == dist) return ModList.get();
            throw new IllegalStateException("NeoForge stand-in already launched for " + launchedDir + " (" + launchedDist + ")");
        }
        launchedDir = dir;
        launchedDist = dist;
        FMLPaths.loadAbsolutePaths(dir);
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ClassLoader loader = classLoader();
        List<String> modIds = readModIds(loader);
        Set<String> loaded = new LinkedHashSet<>(modIds);
        // NeoForge reads no such file; ids listed here only join the ModList, get no container and
        // construct nothing.
        Path listed = dir.resolve("mods.txt"); // more loaded mod ids (no classes), one a line
        try {
            if (Files.exists(listed)) Files.readAllLines(listed).stream().map(String::trim).filter(id -> !id.isEmpty()).forEach(loaded::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModList modList = ModList.create(loaded);
        Map<String, Class<?>> modClasses = findModClasses(loader);
        List<ModContainer> containers = new ArrayList<>();
        for (String modId : modIds) {
            ModContainer container = new ModContainer(modId);
            modList.addContainer(container);
            containers.add(container);
            Class<?> modClass = modClasses.remove(modId);
            if (modClass == null) {
                LOGGER.warn("Mod {} has no @Mod class on the class path", modId);
                continue;
            }
            construct(modClass, container, dist);
        }
        modClasses.forEach((id, cls) -> LOGGER.warn("Ignoring @Mod(\"{}\") {}: not declared in a neoforge.mods.toml", id, cls.getName()));

        for (Registry<?> registry : registryOrder()) {
            postAll(containers, () -> new RegisterEvent(registry.key(), registry));
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.STARTUP);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
        if (dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT);
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                // Nothing here loads SERVER configs, unlike NeoForge, which loads them for each
                // world when a server starts.
                if (config.getType() == ModConfig.Type.SERVER) LOGGER.warn("SERVER config {} is not loaded by the stand-in", config.getFileName());
            }
        }
        postAll(containers, RegisterPayloadHandlersEvent::new);
        if (dist.isClient()) postAll(containers, RegisterMenuScreensEvent::new);
        installHooks(dist);
        LOGGER.info("NeoForge stand-in launched {} ({}) in {}", modIds, dist, dir);
        return modList;
    }

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModLoader.class.getClassLoader();
    }

    private static void postAll(List<ModContainer> containers, java.util.function.Supplier<? extends Event> event) {
        for (ModContainer container : containers) container.getEventBus().post(event.get());
    }

    private static void installHooks(Dist dist) {
        Commands.CommandSelection selection = dist.isClient() ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED;
        MinecraftServer.ON_STARTING.add(server -> {
            ServerLifecycleHooks.setCurrentServer(server);
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        });
        // Only ServerStartingEvent reaches the game bus; NeoForge also posts stopping and stopped
        // server events, which nothing here fires.
        MinecraftServer.ON_STOPPED.add(server -> ServerLifecycleHooks.setCurrentServer(null));
        Commands.ON_CREATE.add(commands ->
                NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), selection, commands.getBuildContext())));
        if (dist.isClient()) {
            // Only the Post phase is fired; NeoForge also fires ClientTickEvent.Pre before each
            // client tick.
            Minecraft.ON_END_TICK.add(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        }
    }

    private static List<Registry<?>> registryOrder() {
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.BLOCK);
        order.add(BuiltInRegistries.ITEM);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!order.contains(registry)) order.add(registry);
        }
        return order;
    }

    private static void construct(Class<?> modClass, ModContainer container, Dist dist) {
        Constructor<?> chosen = null;
        for (Constructor<?> ctor : modClass.getDeclaredConstructors()) {
            boolean usable = true;
            for (Class<?> type : ctor.getParameterTypes()) {
                usable &= type == IEventBus.class || type == ModContainer.class || type == Dist.class;
            }
            if (usable && (chosen == null || ctor.getParameterCount() > chosen.getParameterCount())) chosen = ctor;
        }
        if (chosen == null) {
            throw new IllegalStateException("@Mod class " + modClass.getName() + " has no constructor taking only (IEventBus, ModContainer, Dist)");
        }
        Object[] args = new Object[chosen.getParameterCount()];
        Class<?>[] types = chosen.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == IEventBus.class ? container.getEventBus() : types[i] == ModContainer.class ? container : dist;
        }
        try {
            chosen.setAccessible(true);
            chosen.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to construct mod " + container.getModId(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + container.getModId(), e);
        }
    }

    private static List<String> readModIds(ClassLoader loader) {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            for (URL url : Collections.list(tomls)) {
                CommentedConfig toml;
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    toml = TomlFormat.instance().createParser().parse(reader);
                }
                List<UnmodifiableConfig> mods = toml.getOrElse("mods", List.of());
                for (UnmodifiableConfig mod : mods) {
                    String id = mod.get("modId");
                    if (id == null) throw new IllegalStateException("[[mods]] entry without modId in " + url);
                    // A modId repeated across files is kept once without complaint, where NeoForge
                    // stops loading with a duplicate-mod error.
                    if (!ids.contains(id)) ids.add(id);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (ids.isEmpty()) LOGGER.warn("No META-INF/neoforge.mods.toml on the class path");
        return ids;
    }

    /** Mod id to class, for every class file in a class-path directory that carries the @Mod descriptor. */
    private static Map<String, Class<?>> findModClasses(ClassLoader loader) {
        Map<String, Class<?>> found = new LinkedHashMap<>();
        // Only class files in class-path directories, including directories named by a jar
        // manifest's Class-Path, are scanned, so a @Mod class packed inside a jar is never found,
        // unlike NeoForge, which scans mod jars.
        for (Path root : classPathDirectories(loader)) {
            List<Path> classFiles;
            try (Stream<Path> walk = Files.walk(root)) {
                classFiles = walk.filter(p -> p.toString().endsWith(".class") && Files.isRegularFile(p)).toList();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Path file : classFiles) {
                try {
                    String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (!bytes.contains(MOD_DESCRIPTOR)) continue;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                String rel = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                String className = rel.substring(0, rel.length() - ".class".length());
                if (className.equals("module-info")) continue;
                try {
                    Class<?> cls = Class.forName(className, false, loader);
                    Mod mod = cls.getAnnotation(Mod.class);
                    if (mod != null && !found.containsKey(mod.value())) found.put(mod.value(), cls);
                } catch (ClassNotFoundException | LinkageError e) {
                    LOGGER.debug("Skipping {}: {}", className, e.toString());
                }
            }
        }
        return found;
    }

    private static Set<Path> classPathDirectories(ClassLoader loader) {
        Set<Path> dirs = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(""))) {
                if ("file".equals(url.getProtocol())) addDirectory(dirs, Path.of(url.toURI()));
            }
        } catch (IOException | URISyntaxException e) {
            LOGGER.debug("Class-path root lookup failed", e);
        }
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (entry.isBlank()) continue;
            Path path = Path.of(entry).toAbsolutePath();
            if (Files.isDirectory(path)) {
                addDirectory(dirs, path);
            } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                addManifestDirectories(dirs, path); // e.g. surefire's manifest-only jar
            }
        }
        return dirs;
    }

    private static void addManifestDirectories(Set<Path> dirs, Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) return;
            for (String item : classPath.trim().split("\\s+")) {
                try {
                    URL url = jar.getParent().toUri().resolve(item).toURL();
                    if ("file".equals(url.getProtocol())) addDirectory(dirs, Path.of(url.toURI()));
                } catch (IOException | URISyntaxException | IllegalArgumentException ignored) {
                    // not a local directory entry
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Cannot read manifest of {}", jar, e);
        }
    }

    private static void addDirectory(Set<Path> dirs, Path path) {
        Path normal = path.toAbsolutePath().normalize();
        if (Files.isDirectory(normal)) dirs.add(normal);
    }
}
