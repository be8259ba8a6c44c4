/*
 * Plays the config jobs in the example's game: the default file of the first start, a bad edit
 * answered by /cob_fusion reload, and an edit the running game reloads by itself (Fabric's file
 * watcher, NeoForge's Reloading event) that resends the commands or, when broken, keeps the settings.
 */
package net.galvalor.cob_fusion.config

import net.galvalor.cob_fusion.GameTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.nio.file.Files

@Tag("loader")
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConfigGameTest : GameTest() {
    private val log = captureLog()

    private fun edit(old: String, new: String) = Files.writeString(configPath, defaultConfigText().replace(old, new))

    private fun answer(command: String): String {
        game.run(command)
        return game.client.connection.chatLog.last().removePrefix("[chat] ")
    }

    /** Ticks the game, as the console's tick verb does, until [done] or 10 seconds pass. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            assertTrue(System.nanoTime() < end, "timed out")
            Thread.sleep(100)
            game.run("tick")
        }
    }

    @Test
    @Order(1)
    fun `the first start writes the defaults, which the next start loads`() {
        assertTrue("[INFO] Created and loaded default fusion configuration at $configPath" in log.toString())
        val next = TomlConfigLoader(runDir.resolve("config")).loadOrCreate()
        assertEquals(ConfigOperationResult.Success(ConfigSnapshot.DEFAULT, ConfigAction.LOADED, configPath), next)
    }

    @Test
    fun `a bad value fails the reload and keeps the settings, while a warning alone loads`() {
        edit("expiry_minutes = 60", "expiry_minutes = 0")
        val error = "transactions.expiry_minutes: must be between 1 and 1440, found 0"
        assertEquals(
            "Failed to reload configuration: $error. Previous settings were retained; see the server log for details.",
            answer("/cob_fusion reload"),
        )
        assertTrue("[ERROR] Configuration error: $error" in log.toString())
        assertEquals(60, FusionConfig.transactionExpiryMinutes)
        edit("expiry_minutes = 60", "expiry_minutes = 30\nmax_history = 5")
        assertEquals(
            "Loaded fusion configuration from $configPath with 1 configuration warning; see the server log for details",
            answer("/cob_fusion reload"),
        )
        assertEquals(30, FusionConfig.transactionExpiryMinutes)
    }

    @Test
    fun `an edited file is reloaded live, resending the commands, and a broken one keeps the settings`() {
        // The watch is registered asynchronously at server start, so the edit is repeated about
        // once a second (slower than the watcher's debounce) until it is seen.
        var polls = 0
        waitFor {
            if (polls++ % 10 == 0) edit("enable_commands = true", "enable_commands = false")
            game.client.connection.commands == listOf("/cob_fusion reload")
        }
        val mark = log.toString().length
        Files.writeString(configPath, "broken = = toml")
        waitFor { "[ERROR] Configuration error: $configPath: " in log.toString().substring(mark) }
        assertFalse(FusionConfig.enableFusionCommands)
        Files.writeString(configPath, defaultConfigText())
    }
}
