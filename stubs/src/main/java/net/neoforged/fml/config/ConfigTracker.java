// Stand-in for NeoForge 21.1 (not the real loader): the config tracker: loads, corrects, saves and watches config files.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Files live at {@code FMLPaths.CONFIGDIR/<fileName>}. A missing or unparsable file (the bad one is kept
 * as {@code <name>-N.toml}) is rebuilt with {@code spec.correct} on an empty config; a parsed one that
 * fails {@code spec.isCorrect} is corrected; either way it is saved. Changes on disk are noticed by a
 * daemon poller (every 250 ms, reloading once new content is stable for two polls; off with
 * -Dstand-in.config-watch=false) which posts
 * {@link ModConfigEvent.Reloading} on its own thread; {@link #reload(String)} does the same synchronously.
 */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LogManager.getLogger("ConfigTracker");
    private static final long WATCH_MILLIS = 250;

    private final List<ModConfig> configs = new ArrayList<>();
    private final Set<ModConfig.Type> loadedTypes = EnumSet.noneOf(ModConfig.Type.class);
    private final Map<ModConfig, String> pending = new HashMap<>();
    private ScheduledExecutorService watcher;

    private ConfigTracker() {
    }

    public synchronized void track(ModConfig config) {
        for (ModConfig other : configs) {
            if (other.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config file " + config.getFileName() + " is already registered by " + other.getModId());
            }
        }
        configs.add(config);
        if (loadedTypes.contains(config.getType())) load(config, false);
    }

    public synchronized List<ModConfig> getConfigs() { return List.copyOf(configs); }

    /** Loads every tracked config of this type that is not loaded yet, posting ModConfigEvent.Loading. */
    public synchronized void loadConfigs(ModConfig.Type type) {
        loadedTypes.add(type);
        for (ModConfig config : List.copyOf(configs)) {
            if (config.getType() == type && config.loadedConfig == null) load(config, false);
        }
        startWatching();
    }

    /** Re-reads the named config file now, on the calling thread, and posts ModConfigEvent.Reloading. */
    public synchronized boolean reload(String fileName) {
        for (ModConfig config : configs) {
            if (config.getFileName().equals(fileName) && config.loadedConfig != null) {
                load(config, true);
                return true;
            }
        }
        return false;
    }

    /** Reloads the config if its file content differs from what was last read or written; true if it did. */
    public synchronized boolean reloadIfChanged(ModConfig config) {
        if (config.loadedConfig == null) return false;
        Path path = config.getFullPath();
        if (!Files.isRegularFile(path)) return false;
        String text;
        try {
            text = Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            text = null; // unreadable (e.g. not UTF-8): let load() treat it as broken
        }
        if (text != null && text.equals(config.lastText)) return false;
        load(config, true);
        return true;
    }

    private void startWatching() {
        if (watcher != null || "false".equals(System.getProperty("stand-in.config-watch"))) return;
        watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "config-watcher");
            thread.setDaemon(true);
            return thread;
        });
        watcher.scheduleWithFixedDelay(this::pollOnce, WATCH_MILLIS, WATCH_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Reloads a file once its changed content has stayed the same for two polls (so half-written files are skipped). */
    private void pollOnce() {
        for (ModConfig config : getConfigs()) {
            try {
                Path path = config.getFullPath();
                if (config.loadedConfig == null || !Files.isRegularFile(path)) continue;
                String text;
                try {
                    text = Files.readString(path, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    text = "\u0000unreadable";
                }
                synchronized (this) {
                    if (text.equals(config.lastText)) {
                        pending.remove(config);
                    } else if (!text.equals(pending.put(config, text))) {
                        continue; // changed since the last poll: wait for it to settle
                    } else {
                        pending.remove(config);
                        reloadIfChanged(config);
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("Failed to reload config {}", config.getFileName(), t);
            }
        }
    }

    private void load(ModConfig config, boolean reloading) {
        Path path = config.getFullPath();
        IConfigSpec spec = config.getSpec();
        CommentedConfig data = null;
        boolean save = false;
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try {
                    String text = Files.readString(path, StandardCharsets.UTF_8);
                    data = TomlFormat.instance().createParser().parse(text);
                    config.lastText = text;
                } catch (ParsingException | IOException e) {
                    Path backup = backupPath(path);
                    Files.move(path, backup);
                    LOGGER.warn("Config file {} could not be read ({}); moved it to {} and wrote defaults", path, e.getMessage(), backup.getFileName());
                    data = null;
                }
            }
            if (data == null) {
                data = TomlFormat.newConfig();
                spec.correct(data);
                save = true;
            } else if (!spec.isCorrect(data)) {
                LOGGER.warn("Config file {} is not correct; correcting it", path);
                spec.correct(data);
                save = true;
            }
            if (save) write(config, data);
        } catch (IOException e) {
            if (!reloading) throw new UncheckedIOException("Failed to load config " + path, e);
            LOGGER.error("Failed to reload config {}; keeping the previous values", path, e);
            return;
        }
        LoadedConfig loaded = new LoadedConfig(data, config);
        config.loadedConfig = loaded;
        spec.acceptConfig(loaded);
        LOGGER.debug("{} config {} for {}", reloading ? "Reloaded" : "Loaded", config.getFileName(), config.getModId());
        config.getContainer().getEventBus().post(reloading ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
    }

    private static Path backupPath(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            Path candidate = path.resolveSibling(stem + "-" + i + ext);
            if (!Files.exists(candidate)) return candidate;
        }
    }

    private void write(ModConfig config, CommentedConfig data) throws IOException {
        StringWriter out = new StringWriter();
        TomlFormat.instance().createWriter().write(data, out);
        String text = out.toString();
        Files.createDirectories(config.getFullPath().getParent());
        Files.writeString(config.getFullPath(), text, StandardCharsets.UTF_8);
        config.lastText = text;
    }

    private final class LoadedConfig implements IConfigSpec.ILoadedConfig {
        private final CommentedConfig data;
        private final ModConfig owner;

        LoadedConfig(CommentedConfig data, ModConfig owner) {
            this.data = data;
            this.owner = owner;
        }

        @Override
        public CommentedConfig config() { return data; }

        @Override
        public void save() {
            synchronized (ConfigTracker.this) {
                try {
                    write(owner, data);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to save config " + owner.getFullPath(), e);
                }
            }
        }
    }
}
