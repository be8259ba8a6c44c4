/*
 * Base of the tests that play the example's game: each test class starts one game, on the loader
 * named by the "loader" property (each class runs in a JVM of its own), in a fresh run folder.
 */
package net.galvalor.cob_fusion

import example.Game
import net.galvalor.cob_fusion.config.FusionConfig
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class GameTest {
    lateinit var runDir: Path
    lateinit var game: Game
    val configPath: Path get() = runDir.resolve("config/${FusionConfig.CONFIG_FILE_NAME}")

    /** Writes what the game finds in its run folder at start (e.g. mods.txt); nothing here. */
    open fun prepare() {}

    @BeforeAll
    fun startGame(@TempDir dir: Path) {
        runDir = dir
        prepare()
        game = Game.start(System.getProperty("loader"), runDir, System.out)
    }

    /** Sets each key's line (NeoForge indents them) in the config file, then reloads it. */
    fun configure(vararg settings: Pair<String, Any>) {
        var text = Files.readString(configPath)
        for ((key, value) in settings) text = text.replace(Regex("(?m)^(\\s*)$key = .*$"), "$1$key = $value")
        Files.writeString(configPath, text)
        game.run("/cob_fusion reload")
    }

    @AfterAll
    fun stopGame() = game.quit()
}
