package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.UnmodifiableConfig
import com.electronwill.nightconfig.core.io.ParsingException
import com.electronwill.nightconfig.toml.TomlParser
import net.galvalor.cob_fusion.drops.SoulTierMethod
import net.galvalor.cob_fusion.fusion.SpeciesCompatibility

import java.io.IOException
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Reads, checks and writes the fusion TOML at [configPath], and migrates the legacy YAML once.
 *
 * The TOML file, a config NeoForge has already parsed and the legacy YAML all pass the same
 * checks, so each accepts and rejects the same settings. A missing key takes its
 * [ConfigSnapshot] default. The rules:
 * - ERROR, and the whole operation fails: a file that cannot be read or written (IO) or parsed
 *   (TOML_SYNTAX, LEGACY_YAML_SYNTAX), and a value that cannot be used: the wrong type
 *   (WRONG_TYPE, e.g. a quoted "true"), outside its range (OUT_OF_RANGE), or not one of the
 *   allowed words or out of order (INVALID_VALUE), and a key that sets nothing, whether unknown
 *   (UNKNOWN_KEY) or a known key in the wrong section (MISPLACED_KEY). A bad value never quietly
 *   becomes its default; the failure returns no snapshot, so no half-applied settings are published.
 * - WARNING, and the load still succeeds: an option older versions had (DEPRECATED), ignored.
 *
 * A Failure carries every diagnostic found, warnings included. The loader holds no settings; the
 * store decides what to publish.
 */
internal class TomlConfigLoader(configDirectory: Path) {
    /** `<configDirectory>/brecher_cobblemon_fusion/config.toml`. */
    val configPath: Path = configDirectory.resolve(FusionConfig.CONFIG_FILE_NAME)

    /** The YAML that older versions kept in the same folder; only migration reads it. */
    private val legacyPath: Path = configPath.resolveSibling(LEGACY_FILE_NAME)

    /**
     * Migrates the legacy YAML if there is one and no TOML yet; otherwise loads the TOML, writing
     * the defaults first when it does not exist. A failed migration writes nothing, so the YAML is
     * tried again on the next start.
     */
    fun loadOrCreate(): ConfigOperationResult =
        migrateLegacyIfPresent() ?: if (Files.exists(configPath)) loadExisting() else createDefault()

    /**
     * Reads the TOML from disk again. A missing file is an IO error here; defaults are written
     * only by [loadOrCreate].
     */
    fun loadExisting(): ConfigOperationResult {
        val text = try {
            Files.readString(configPath)
        } catch (e: IOException) {
            return ioFailure(configPath, "could not read the configuration", e)
        }
        val config = try {
            TomlParser().parse(text)
        } catch (e: ParsingException) {
            return failure(configPath, ConfigDiagnosticKind.TOML_SYNTAX, "invalid TOML: ${e.message}", e)
        }
        return load(config)
    }

    /**
     * Checks a config that was parsed elsewhere, such as the one NeoForge hands over on load and
     * reload. Nothing is read from or written to disk.
     */
    fun load(config: UnmodifiableConfig): ConfigOperationResult =
        validate(config.toPlainMap(), ConfigAction.LOADED, configPath)

    /**
     * Returns null when there is no legacy YAML or the TOML already exists. Otherwise the YAML is
     * parsed and checked like a TOML, and only if that succeeds is the TOML written from the
     * resulting snapshot. The YAML is never changed or deleted; after a successful migration a
     * DEPRECATED warning says that it is no longer read.
     */
    fun migrateLegacyIfPresent(): ConfigOperationResult? {
        if (Files.exists(configPath) || !Files.exists(legacyPath)) {
            return null
        }
        val text = try {
            Files.readString(legacyPath)
        } catch (e: IOException) {
            return ioFailure(legacyPath, "could not read the legacy configuration", e)
        }
        val parsed = LegacyYamlImporter.parse(text, legacyPath)
        val root = parsed.root
            ?: return ConfigOperationResult.Failure(legacyPath, parsed.diagnostics, parsed.cause)
        val result = validate(root, ConfigAction.MIGRATED_LEGACY, legacyPath)
        if (result !is ConfigOperationResult.Success) {
            return result
        }
        try {
            write(defaultConfigText(result.snapshot))
        } catch (e: IOException) {
            return ioFailure(configPath, "could not write the migrated configuration", e)
        }
        return result.copy(
            warnings = result.warnings + ConfigDiagnostic(
                severity = ConfigDiagnosticSeverity.WARNING,
                kind = ConfigDiagnosticKind.DEPRECATED,
                path = legacyPath.toString(),
                message = "migrated to ${configPath.fileName}; this file is no longer read and can be deleted",
            ),
        )
    }

    /**
     * The written text is built from [ConfigSnapshot.DEFAULT], so that snapshot is returned
     * without reading the file back.
     */
    private fun createDefault(): ConfigOperationResult {
        try {
            write(defaultConfigText())
        } catch (e: IOException) {
            return ioFailure(configPath, "could not create the default configuration", e)
        }
        return ConfigOperationResult.Success(ConfigSnapshot.DEFAULT, ConfigAction.CREATED_DEFAULT, configPath)
    }

    /**
     * Writes a temporary sibling and moves it into place atomically. A crash mid-write therefore
     * never leaves a truncated config.toml, which would stop migration and fail every later load.
     */
    private fun write(text: String) {
        Files.createDirectories(configPath.parent)
        val temporary = configPath.resolveSibling("${configPath.fileName}.tmp")
        try {
            Files.writeString(temporary, text)
            Files.move(temporary, configPath, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Reads every setting from [root] (plain maps from either format), then reports the keys that
     * set nothing. Any ERROR turns the result into a Failure at [sourcePath].
     */
    private fun validate(root: Map<String, Any?>, action: ConfigAction, sourcePath: Path): ConfigOperationResult {
        val reader = SettingsReader(root)
        val defaults = ConfigSnapshot.DEFAULT
        // Arguments run in the order written, which follows the file, so diagnostics do too.
        val snapshot = ConfigSnapshot(
            consumeSecondPokemon = reader.boolean("fusion.mechanics.consume_second_pokemon", defaults.consumeSecondPokemon),
            maxFusionsPerPokemon = reader.int("fusion.mechanics.max_fusions_per_pokemon", defaults.maxFusionsPerPokemon, 0..100, unlimited = -1),
            allowLegendaryFusion = reader.boolean("restrictions.types.allow_legendary", defaults.allowLegendaryFusion),
            allowShinyFusion = reader.boolean("restrictions.types.allow_shiny", defaults.allowShinyFusion),
            preventFusingStarters = reader.boolean("restrictions.types.prevent_starters", defaults.preventFusingStarters),
            preventFusingUltraBeasts = reader.boolean("restrictions.types.prevent_ultra_beasts", defaults.preventFusingUltraBeasts),
            preventFusingParadox = reader.boolean("restrictions.types.prevent_paradox", defaults.preventFusingParadox),
            minPokemonLevel = reader.int("restrictions.requirements.min_pokemon_level", defaults.minPokemonLevel, 1..100),
            maxLevelDifference = reader.int("restrictions.requirements.max_level_difference", defaults.maxLevelDifference, 1..99, unlimited = -1),
            // Matched ignoring case, as SpeciesCompatibility.fromConfig does; only a known word
            // reaches fromConfig, so its silent fallback to EXACT is never used.
            speciesCompatibility = SpeciesCompatibility.fromConfig(
                reader.choice(
                    "restrictions.requirements.species_compatibility",
                    defaults.speciesCompatibility.configValue,
                    SpeciesCompatibility.entries.map { it.configValue },
                    ignoreCase = true,
                ),
            ),
            sameTypeRequired = reader.boolean("restrictions.requirements.same_type_required", defaults.sameTypeRequired),
            transactionExpiryMinutes = reader.int("transactions.expiry_minutes", defaults.transactionExpiryMinutes, 1..1440),
            enableFusionCommands = reader.boolean("admin.enable_commands", defaults.enableFusionCommands),
            soulDropsEnabled = reader.boolean("soul_drops.enabled", defaults.soulDropsEnabled),
            soulDropPlayerKillRequired = reader.boolean("soul_drops.player_kill_required", defaults.soulDropPlayerKillRequired),
            soulDropBaseChance = reader.double("soul_drops.base_chance", defaults.soulDropBaseChance, 0.0..1.0),
            soulDropScaleWithLevel = reader.boolean("soul_drops.scale_with_level", defaults.soulDropScaleWithLevel),
            soulDropLevelMultiplier = reader.double("soul_drops.level_multiplier", defaults.soulDropLevelMultiplier, 0.0..0.1),
            soulDropLootingBonus = reader.double("soul_drops.looting_bonus", defaults.soulDropLootingBonus, 0.0..0.5),
            // Exact match, as SoulTierMethod.fromConfigValue is case-sensitive and throws otherwise.
            soulTierMethod = reader.choice(
                "soul_drops.tier_method",
                defaults.soulTierMethod,
                SoulTierMethod.entries.map { it.configValue },
            ),
            soulIvUpgradeThreshold = reader.int("soul_drops.iv_upgrade_threshold", defaults.soulIvUpgradeThreshold, 0..186),
            soulBstTierMedium = reader.int("soul_drops.bst_thresholds.medium", defaults.soulBstTierMedium),
            soulBstTierLarge = reader.int("soul_drops.bst_thresholds.large", defaults.soulBstTierLarge),
            soulBstTierGiant = reader.int("soul_drops.bst_thresholds.giant", defaults.soulBstTierGiant),
            soulIvTierMedium = reader.int("soul_drops.iv_thresholds.medium", defaults.soulIvTierMedium),
            soulIvTierLarge = reader.int("soul_drops.iv_thresholds.large", defaults.soulIvTierLarge),
            soulIvTierGiant = reader.int("soul_drops.iv_thresholds.giant", defaults.soulIvTierGiant),
        )
        // SoulTierThresholds throws unless medium < large < giant, so the order is checked here.
        reader.ascending("soul_drops.bst_thresholds", snapshot.soulBstTierMedium, snapshot.soulBstTierLarge, snapshot.soulBstTierGiant)
        reader.ascending("soul_drops.iv_thresholds", snapshot.soulIvTierMedium, snapshot.soulIvTierLarge, snapshot.soulIvTierGiant)
        reader.reportUnreadKeys()

        val diagnostics = reader.diagnostics.toList()
        return if (diagnostics.any { it.severity == ConfigDiagnosticSeverity.ERROR }) {
            ConfigOperationResult.Failure(sourcePath, diagnostics)
        } else {
            ConfigOperationResult.Success(snapshot, action, configPath, sourcePath, diagnostics)
        }
    }

    /**
     * The message names the exception type, because some messages are only a path or a byte
     * count.
     */
    private fun ioFailure(path: Path, action: String, cause: IOException): ConfigOperationResult.Failure {
        val reason = when (cause) {
            is NoSuchFileException -> "the file does not exist"
            else -> listOfNotNull(cause::class.java.simpleName, cause.message).joinToString(": ")
        }
        return failure(path, ConfigDiagnosticKind.IO, "$action ($reason)", cause)
    }

    /** A Failure at [path] with one ERROR there. */
    private fun failure(path: Path, kind: ConfigDiagnosticKind, message: String, cause: Throwable) =
        ConfigOperationResult.Failure(
            path,
            listOf(ConfigDiagnostic(ConfigDiagnosticSeverity.ERROR, kind, path.toString(), message)),
            cause,
        )

    private companion object {
        const val LEGACY_FILE_NAME = "config.yml"
    }
}

/**
 * Reads typed settings from one tree of plain maps, collecting a diagnostic for each problem and
 * returning the default in its place, so one pass finds every problem. It remembers the paths it
 * reads; those paths, and the sections above them, are the known layout that
 * [reportUnreadKeys] compares the tree with.
 */
private class SettingsReader(private val root: Map<String, Any?>) {
    val diagnostics = mutableListOf<ConfigDiagnostic>()
    private val readPaths = linkedSetOf<String>()
    private val badSections = mutableSetOf<String>()

    fun boolean(path: String, default: Boolean): Boolean {
        val value = find(path) ?: return default
        if (value is Boolean) return value
        return wrongType(path, "boolean", value, default)
    }

    /**
     * Accepts [unlimited] as well as [range] when given. Without a range any integer fits. A whole
     * number too large for an Int is out of range rather than of the wrong type.
     */
    fun int(path: String, default: Int, range: IntRange? = null, unlimited: Int? = null): Int {
        val value = find(path) ?: return default
        val number = integerValue(value)
            ?: return if (value is Long || value is BigInteger) {
                outOfRange(path, value, range, unlimited, default)
            } else {
                wrongType(path, "integer", value, default)
            }
        if (range == null || number == unlimited || number in range) return number
        return outOfRange(path, number, range, unlimited, default)
    }

    /**
     * Whole numbers are accepted, so base_chance = 1 is 1.0. NaN lies in no range, so nan and inf
     * are out of range.
     */
    fun double(path: String, default: Double, range: ClosedFloatingPointRange<Double>): Double {
        val value = find(path) ?: return default
        if (value !is Number) return wrongType(path, "number", value, default)
        val number = value.toDouble()
        if (number in range) return number
        report(
            ConfigDiagnosticKind.OUT_OF_RANGE,
            path,
            "must be between ${range.start} and ${range.endInclusive}, found $number",
        )
        return default
    }

    /**
     * Returns the matching entry of [allowed] as written there, so a value matched ignoring case
     * comes back in its canonical form.
     */
    fun choice(path: String, default: String, allowed: List<String>, ignoreCase: Boolean = false): String {
        val value = find(path) ?: return default
        if (value !is String) return wrongType(path, "string", value, default)
        allowed.firstOrNull { it.equals(value, ignoreCase) }?.let { return it }
        report(
            ConfigDiagnosticKind.INVALID_VALUE,
            path,
            "must be one of ${allowed.joinToString(", ")}, found \"$value\"",
        )
        return default
    }

    /**
     * Skipped when one of the section's values already has an error: that value was replaced by
     * its default, and its own diagnostic already fails the load.
     */
    fun ascending(section: String, medium: Int, large: Int, giant: Int) {
        val alreadyFailed = diagnostics.any {
            it.severity == ConfigDiagnosticSeverity.ERROR && it.path.startsWith("$section.")
        }
        if (alreadyFailed || (medium < large && large < giant)) return
        report(
            ConfigDiagnosticKind.INVALID_VALUE,
            section,
            "thresholds must be strictly ascending (medium < large < giant), found $medium, $large, $giant",
        )
    }

    /**
     * Reports every key that no read used: a DEPRECATED warning for options older versions had,
     * else an error, MISPLACED_KEY for a known name in another section, UNKNOWN_KEY otherwise.
     * Only known sections are entered, so an unknown section gives one error, not one per key.
     */
    fun reportUnreadKeys() {
        val sectionPaths = readPaths.flatMap { path ->
            path.split('.').dropLast(1).runningReduce { parent, key -> "$parent.$key" }
        }.toSet()
        val knownPaths = readPaths + sectionPaths

        fun visit(section: Map<*, *>, sectionPath: String) {
            for ((rawKey, value) in section) {
                val key = rawKey.toString()
                val path = childPath(sectionPath, key)
                when {
                    path in readPaths -> Unit
                    // A section that is not a mapping was reported as WRONG_TYPE while reading.
                    path in sectionPaths -> if (value is Map<*, *>) visit(value, path)
                    path in DEPRECATED_PATHS || key in DEPRECATED_KEYS -> report(
                        ConfigDiagnosticKind.DEPRECATED,
                        path,
                        "no longer supported; ignored",
                        ConfigDiagnosticSeverity.WARNING,
                    )
                    else -> {
                        val homes = knownPaths.filter { it.substringAfterLast('.') == key }
                        if (homes.isEmpty()) {
                            report(ConfigDiagnosticKind.UNKNOWN_KEY, path, "unknown key")
                        } else {
                            val places = homes.joinToString(" or ") { home ->
                                if ('.' in home) "[${home.substringBeforeLast('.')}]" else "the top level"
                            }
                            report(ConfigDiagnosticKind.MISPLACED_KEY, path, "belongs in $places")
                        }
                    }
                }
            }
        }
        visit(root, "$")
    }

    /**
     * Returns the value at the dotted [path], or null when it or a section above it is absent. A
     * section that is not a mapping is reported once as WRONG_TYPE and its keys read as absent.
     */
    private fun find(path: String): Any? {
        readPaths += path
        val keys = path.split('.')
        var section: Map<*, *> = root
        var sectionPath = "$"
        for (key in keys.dropLast(1)) {
            sectionPath = childPath(sectionPath, key)
            when (val next = section[key]) {
                null -> return null
                is Map<*, *> -> section = next
                else -> {
                    if (badSections.add(sectionPath)) {
                        report(ConfigDiagnosticKind.WRONG_TYPE, sectionPath, "expected a section (mapping), found ${typeName(next)}")
                    }
                    return null
                }
            }
        }
        return section[keys.last()]
    }

    private fun <T> wrongType(path: String, expected: String, value: Any?, default: T): T {
        val found = when (value) {
            is String -> "string \"$value\""
            is Map<*, *>, is Collection<*> -> typeName(value)
            else -> "${typeName(value)} $value"
        }
        report(ConfigDiagnosticKind.WRONG_TYPE, path, "expected $expected, found $found")
        return default
    }

    private fun <T> outOfRange(path: String, value: Any, range: IntRange?, unlimited: Int?, default: T): T {
        val allowed = listOfNotNull(
            unlimited?.toString(),
            range?.let { "between ${it.first} and ${it.last}" } ?: "a 32-bit integer",
        ).joinToString(" or ")
        report(ConfigDiagnosticKind.OUT_OF_RANGE, path, "must be $allowed, found $value")
        return default
    }

    private fun report(
        kind: ConfigDiagnosticKind,
        path: String,
        message: String,
        severity: ConfigDiagnosticSeverity = ConfigDiagnosticSeverity.ERROR,
    ) {
        diagnostics += ConfigDiagnostic(severity, kind, path, message)
    }

    private companion object {
        /**
         * Whole sections of older versions that no current setting replaces.
         * bst_thresholds.small and iv_thresholds.small went because the lowest tier always starts
         * at 0.
         */
        val DEPRECATED_PATHS = setOf(
            "fusion.preservation",
            "catalysts",
            "visuals",
            "performance",
            "soul_drops.bst_thresholds.small",
            "soul_drops.iv_thresholds.small",
        )

        /**
         * Options of older versions, matched by name in any known section, as the YAML loader
         * did.
         */
        val DEPRECATED_KEYS = setOf(
            "require_catalyst",
            "consumed_on_use",
            "preserve_hidden_ability",
            "preserve_nature",
            "transfer_egg_moves",
            "show_pokemon_models",
            "show_iv_bars",
            "play_fusion_sound",
            "show_fusion_particles",
            "max_history",
            "auto_save",
            "same_species_only",
            "allow_evolutionary_line_fusion",
            "respect_breeding_mechanics",
        )
    }
}

/**
 * Converts nested sections to plain maps recursively, including sections inside lists; other
 * values pass through unchanged.
 */
private fun UnmodifiableConfig.toPlainMap(): Map<String, Any?> = entrySet().associate { entry ->
    entry.key to when (val value = entry.getRawValue<Any?>()) {
        is UnmodifiableConfig -> value.toPlainMap()
        is List<*> -> value.map { if (it is UnmodifiableConfig) it.toPlainMap() else it }
        else -> value
    }
}

/**
 * Built from a snapshot so the written file matches the in-code defaults. trimIndent strips the
 * trailing newline, so one is appended.
 */
internal fun defaultConfigText(snapshot: ConfigSnapshot = ConfigSnapshot.DEFAULT): String = """
    # Brecher Cobblemon Fusion Configuration File
    # Configure Pokemon fusion mechanics and restrictions

    [fusion.mechanics]
    # Whether the second Pokemon is consumed during fusion
    consume_second_pokemon = ${snapshot.consumeSecondPokemon}
    # Maximum fusions per Pokemon; -1 means unlimited
    max_fusions_per_pokemon = ${snapshot.maxFusionsPerPokemon}

    [restrictions.types]
    allow_legendary = ${snapshot.allowLegendaryFusion}
    allow_shiny = ${snapshot.allowShinyFusion}
    prevent_starters = ${snapshot.preventFusingStarters}
    prevent_ultra_beasts = ${snapshot.preventFusingUltraBeasts}
    prevent_paradox = ${snapshot.preventFusingParadox}

    [restrictions.requirements]
    min_pokemon_level = ${snapshot.minPokemonLevel}
    # -1 disables the limit; enabled range is 1-99
    max_level_difference = ${snapshot.maxLevelDifference}
    # exact, evolutionary_line, egg_group, or any
    species_compatibility = "${snapshot.speciesCompatibility.configValue}"
    same_type_required = ${snapshot.sameTypeRequired}

    [transactions]
    expiry_minutes = ${snapshot.transactionExpiryMinutes}

    [admin]
    # The reload command remains available when other admin commands are disabled
    enable_commands = ${snapshot.enableFusionCommands}

    [soul_drops]
    enabled = ${snapshot.soulDropsEnabled}
    player_kill_required = ${snapshot.soulDropPlayerKillRequired}
    base_chance = ${snapshot.soulDropBaseChance}
    scale_with_level = ${snapshot.soulDropScaleWithLevel}
    level_multiplier = ${snapshot.soulDropLevelMultiplier}
    looting_bonus = ${snapshot.soulDropLootingBonus}
    # bst, iv, or hybrid
    tier_method = "${snapshot.soulTierMethod}"
    iv_upgrade_threshold = ${snapshot.soulIvUpgradeThreshold}

    [soul_drops.bst_thresholds]
    medium = ${snapshot.soulBstTierMedium}
    large = ${snapshot.soulBstTierLarge}
    giant = ${snapshot.soulBstTierGiant}

    [soul_drops.iv_thresholds]
    medium = ${snapshot.soulIvTierMedium}
    large = ${snapshot.soulIvTierLarge}
    giant = ${snapshot.soulIvTierGiant}
""".trimIndent() + "\n"

/**
 * Describes a value's kind using config terms (mapping, list). Null is matched first because
 * value::class needs a non-null value.
 */
private fun typeName(value: Any?): String = when (value) {
    null -> "null"
    is Map<*, *> -> "mapping"
    is Collection<*> -> "list"
    is String -> "string"
    is Boolean -> "boolean"
    is Number -> "number"
    else -> value::class.java.simpleName
}

/**
 * "$" marks the root, so childPath("$", "admin") is "admin" and childPath("admin",
 * "enable_commands") is "admin.enable_commands".
 */
internal fun childPath(parentPath: String, key: String): String =
    if (parentPath == "$") key else "$parentPath.$key"

/**
 * Returns null for non-integral types and for out-of-range values instead of truncating them. For
 * example, 3_000_000_000L gives null and 2.0 gives null.
 */
internal fun integerValue(value: Any?): Int? = when (value) {
    is Byte -> value.toInt()
    is Short -> value.toInt()
    is Int -> value
    is Long -> value.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
    is BigInteger -> if (value >= BigInteger.valueOf(Int.MIN_VALUE.toLong()) &&
        value <= BigInteger.valueOf(Int.MAX_VALUE.toLong())
    ) {
        value.toInt()
    } else {
        null
    }
    else -> null
}
