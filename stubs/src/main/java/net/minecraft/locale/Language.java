// Stand-in for Minecraft 1.21.1 (not the real game): en_us translations, loaded once from every
// assets/<namespace>/lang/en_us.json on the class path (directories and jars), over a few vanilla GUI strings.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Always English, read once from the class path, ignoring the selected language and resource packs
 * that Minecraft's client language applies.
 */
public class Language {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<String, String> VANILLA = Map.of(
            "gui.cancel", "Cancel", "container.inventory", "Inventory",
            "argument.entity.notfound.player", "No player was found", "argument.uuid.invalid", "Invalid UUID");
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = Collections.unmodifiableMap(entries); }

    public static Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    public boolean has(String key) { return entries.containsKey(key); }

    private static Language load() {
        Map<String, String> map = new HashMap<>(VANILLA);
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(Paths.get(entry).toAbsolutePath().normalize());
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (url.getProtocol().equals("file")) roots.add(Paths.get(url.toURI()).getParent().toAbsolutePath().normalize());
                else if (url.getProtocol().equals("jar"))
                    roots.add(Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()).toAbsolutePath().normalize());
            }
        } catch (Exception e) {
            LOGGER.warn("Could not list class path resources for translations", e);
        }
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) scan(root, map);
                else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (FileSystem fs = FileSystems.newFileSystem(root)) { scan(fs.getPath("/"), map); }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read translations from {}", root, e);
            }
        }
        return new Language(map);
    }

    private static void scan(Path root, Map<String, String> map) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (!Files.isRegularFile(file)) continue;
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    // Values are stored as written, and a key met again in a later file replaces
                    // the earlier one; Minecraft also turns %d and %f codes into %s when loading.
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                }
                LOGGER.debug("Loaded translations from {}", file);
            }
        }
    }
}
