/*
 * Base of the tests that play the example's game: each test class starts one game, on the loader
 * named by the "loader" property (each class runs in a JVM of its own), in a fresh run folder.
 */
package net.galvalor.cob_fusion

import example.Game
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class GameTest {
    lateinit var runDir: Path
    lateinit var game: Game

    @BeforeAll
    open fun startGame(@TempDir dir: Path) {
        runDir = dir
        game = Game.start(System.getProperty("loader"), runDir, System.out)
    }

    @AfterAll
    fun stopGame() = game.quit()
}
