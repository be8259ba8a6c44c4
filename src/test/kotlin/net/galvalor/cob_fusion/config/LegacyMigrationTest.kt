/*
 * Starts the example's game with only a legacy YAML config: the start migrates it to the TOML,
 * logging the summary and warnings, and its values are in effect.
 */
package net.galvalor.cob_fusion.config

import net.galvalor.cob_fusion.GameTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.nio.file.Files

@Tag("loader")
class LegacyMigrationTest : GameTest() {
    private val log = captureLog()

    override fun prepare() {
        val yaml = Files.createDirectories(configPath.parent).resolve("config.yml")
        Files.writeString(yaml, "transactions:\n  expiry_minutes: 30\nvisuals:\n  show_iv_bars: true\n")
    }

    @Test
    fun `the start migrates the legacy YAML`() {
        val yaml = configPath.resolveSibling("config.yml")
        assertTrue("[INFO] Migrated and loaded fusion configuration from $yaml to $configPath" in log.toString())
        assertTrue("visuals: no longer supported; ignored" in log.toString())
        assertEquals(30, FusionConfig.transactionExpiryMinutes)
        assertTrue("expiry_minutes = 30" in Files.readString(configPath))
    }
}
