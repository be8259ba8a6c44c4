/*
 * The loader's rules: which inputs fail a load (wrong types, values out of range or not allowed,
 * unknown and misplaced keys, broken TOML and legacy YAML) and which only warn.
 */
package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.toml.TomlParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class TomlConfigLoaderTest {
    @TempDir
    lateinit var dir: Path
    private val loader by lazy { TomlConfigLoader(dir) }

    /**
     * Flattens a result into one "loaded" or "failed" line per warning or diagnostic, with its
     * severity and rendered text; a Success without warnings gives an empty list, and null becomes
     * "nothing" so it still compares as a readable value.
     */
    private fun outcome(result: ConfigOperationResult?): List<String> = when (result) {
        is ConfigOperationResult.Success -> result.warnings.map { "loaded, ${it.severity} ${it.render()}" }
        is ConfigOperationResult.Failure -> result.diagnostics.map { "failed, ${it.severity} ${it.render()}" }
        null -> listOf("nothing")
    }

    @Test
    fun `values of the wrong type, out of range or not allowed and unknown or misplaced keys fail, deprecated ones warn`() {
        // Each key is an (old, new) replacement applied to the default text, and each value is the
        // single line that edit must produce: 3000000000 is reported as written, "nan" shows as
        // NaN, medium 500 breaks the order against large 480, and only the no-longer-supported
        // max_history loads, with a warning.
        val cases = mapOf(
            ("allow_shiny = true" to "allow_shiny = \"true\"") to "failed, ERROR restrictions.types.allow_shiny: expected boolean, found string \"true\"",
            ("max_level_difference = -1" to "max_level_difference = 0") to "failed, ERROR restrictions.requirements.max_level_difference: must be -1 or between 1 and 99, found 0",
            ("expiry_minutes = 60" to "expiry_minutes = 3000000000") to "failed, ERROR transactions.expiry_minutes: must be between 1 and 1440, found 3000000000",
            ("base_chance = 0.05" to "base_chance = nan") to "failed, ERROR soul_drops.base_chance: must be between 0.0 and 1.0, found NaN",
            ("tier_method = \"hybrid\"" to "tier_method = \"HYBRID\"") to "failed, ERROR soul_drops.tier_method: must be one of bst, iv, hybrid, found \"HYBRID\"",
            ("medium = 350" to "medium = 500") to "failed, ERROR soul_drops.bst_thresholds: thresholds must be strictly ascending (medium < large < giant), found 500, 480, 580",
            ("[admin]" to "[admin]\ncolour = 1") to "failed, ERROR admin.colour: unknown key",
            ("[admin]" to "[admin]\nexpiry_minutes = 5") to "failed, ERROR admin.expiry_minutes: belongs in [transactions]",
            ("[admin]" to "[admin]\nmax_history = 5") to "loaded, WARNING admin.max_history: no longer supported; ignored",
        )
        for ((edit, expected) in cases) {
            // The edited text is parsed in memory and handed to load, so no file is written for
            // these cases.
            val config = TomlParser().parse(defaultConfigText().replace(edit.first, edit.second))
            // The replacement text is the assertion message, naming the case that failed.
            assertEquals(listOf(expected), outcome(loader.load(config)), edit.second)
        }
    }

    @Test
    fun `broken TOML fails a load and broken legacy YAML fails its migration and is kept`() {
        // The config folder may not exist yet in a fresh temp directory.
        Files.createDirectories(loader.configPath.parent)
        Files.writeString(loader.configPath, "broken = = toml")
        // The parser's own message comes back wrapped with the file path and "invalid TOML" as one
        // ERROR.
        assertEquals(listOf("failed, ERROR ${loader.configPath}: invalid TOML: Invalid value: = toml"), outcome(loader.loadExisting()))
        // With the TOML gone, migrateLegacyIfPresent has a YAML file to migrate, and the checks
        // below can see that no TOML is written.
        Files.delete(loader.configPath)
        val yaml = loader.configPath.resolveSibling("config.yml")
        val cases = mapOf(
            "admin:\n\tenable_commands: true" to "line 2: tabs are not supported for indentation",
            "admin:\n  - enable_commands" to "line 2: sequences are not supported",
            "admin:\n  enable_commands: true\n  enable_commands: false" to "line 3: duplicate mapping key 'enable_commands'",
            "transactions:\n  expiry_minutes: 0" to "transactions.expiry_minutes: must be between 1 and 1440, found 0",
        )
        for ((text, message) in cases) {
            Files.writeString(yaml, text)
            // Errors from reading the YAML carry the file path and a line number; a value rejected
            // after reading is reported by its key alone, as in the expiry case.
            val where = if (message.startsWith("line")) "$yaml: " else ""
            assertEquals(listOf("failed, ERROR $where$message"), outcome(loader.migrateLegacyIfPresent()), text)
            // A failed migration leaves the YAML exactly as written and creates no TOML.
            assertEquals(text, Files.readString(yaml))
            assertFalse(Files.exists(loader.configPath))
        }
    }
}
