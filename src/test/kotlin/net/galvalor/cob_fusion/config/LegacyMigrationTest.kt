/*
 * Starts the example's game with only a legacy YAML config: the start migrates it to the TOML,
 * logging the summary and warnings, and its values are in effect.
 */
package net.galvalor.cob_fusion.config

import net.galvalor.cob_fusion.GameTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

@Tag("loader")
class LegacyMigrationTest : GameTest() {
    private val log = captureLog()

    @BeforeAll
    override fun startGame(@TempDir dir: Path) {
        val yaml = Files.createDirectories(dir.resolve("config/brecher_cobblemon_fusion")).resolve("config.yml")
        Files.writeString(yaml, "transactions:\n  expiry_minutes: 30\nvisuals:\n  show_iv_bars: true\n")
        super.startGame(dir)
    }

    @Test
    fun `the start migrates the legacy YAML`() {
        val dir = runDir.resolve("config/brecher_cobblemon_fusion")
        assertTrue("[INFO] Migrated and loaded fusion configuration from ${dir.resolve("config.yml")} to ${dir.resolve("config.toml")}" in log.toString())
        assertTrue("visuals: no longer supported; ignored" in log.toString())
        assertEquals(30, FusionConfig.transactionExpiryMinutes)
        assertTrue("expiry_minutes = 30" in Files.readString(dir.resolve("config.toml")))
    }
}
