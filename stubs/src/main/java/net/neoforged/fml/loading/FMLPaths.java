// Stand-in for NeoForge 21.1 (not the real loader): game and config directories, set by ModLoader.launch.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of(System.getProperty("stand-in.game-dir", ".")).toAbsolutePath().normalize();

    public static void loadAbsolutePaths(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
