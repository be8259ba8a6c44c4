/*
 * Reads a YAML settings file from the mod loader's config directory and exposes its values as
 * typed public fields that the rest of the program reads. init() first moves the OLD_CONFIG_DIR
 * directory to CONFIG_DIR when only the former exists. It then either writes a commented default
 * file and loads it, or loads the file already present. Loading parses the text into the raw map
 * config, and parseConfig walks its sections through getSection and the typed getters,
 * range-checks numbers, warns about retired keys and assigns each field. Until init or reload has
 * run, every field holds its declared initial value.
 */
package net.galvalor.cob_fusion.config

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import net.neoforged.fml.loading.FMLPaths
import net.galvalor.cob_fusion.fusion.SpeciesCompatibility
import org.apache.logging.log4j.LogManager
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.representer.Representer

/**
 * A singleton, so the raw map and every cached field are shared by all callers, and each load
 * assigns those same fields in place.
 */
object YamlConfig {
    private val LOGGER = LogManager.getLogger()
    private val OLD_CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("cob_fusion") // Old naming
    private val CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("brecher_cobblemon_fusion") // New naming
    private val CONFIG_PATH = CONFIG_DIR.resolve("config.yml")
    /**
     * Assigned in the init block below, which runs when the object is first initialized, so it is
     * set before init(), loadConfig or reload can use it.
     */
    private lateinit var yaml: Yaml

    /**
     * The dumper options shape output produced by yaml.dump; within this object yaml is only used
     * to load, and the default file is written as literal text instead.
     */
    init {
        val options = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isPrettyFlow = true
            indent = 2
        }
        val representer = Representer(options).apply {
            propertyUtils.apply {
                isSkipMissingProperties = true
            }
        }
        yaml = Yaml(representer, options)
    }
    
    /**
     * Holds the last successfully parsed document as a map from top-level keys to section values;
     * getSection and parseConfig read only from here.
     */
    private var config: Map<String, Any> = mutableMapOf()
    
    /**
     * Migration must come before createDirectories: migrateFromOldConfigDir only moves when
     * CONFIG_DIR does not exist yet, so creating the directory first would stop the move. An
     * IOException from createDirectories is logged and leaves every field at its current value.
     */
    fun init() {
        try {
            // Migrate from old config directory if it exists
            migrateFromOldConfigDir()

            Files.createDirectories(CONFIG_DIR)

            // A missing file produces the default text on disk followed by a load of that same
            // file, so both branches end in loadConfig and parseConfig.
            if (!Files.exists(CONFIG_PATH)) {
                createDefaultConfig()
            } else {
                loadConfig()
            }
        } catch (e: IOException) {
            LOGGER.error("Failed to initialize YAML configuration", e)
        }
    }
    
    /**
     * Acts only when the source exists and the target does not, so it never merges into or
     * overwrites an existing CONFIG_DIR; after a successful move, later calls find no source and
     * do nothing.
     */
    private fun migrateFromOldConfigDir() {
        // Check if old config directory exists and new one doesn't
        if (Files.exists(OLD_CONFIG_DIR) && !Files.exists(CONFIG_DIR)) {
            // A failed move is only logged as a warning; init then creates CONFIG_DIR if it is
            // still absent and writes the default file when no config.yml is there.
            try {
                // Move old directory to new location
                Files.move(OLD_CONFIG_DIR, CONFIG_DIR)
                LOGGER.info("Migrated config from {} to {}", OLD_CONFIG_DIR, CONFIG_DIR)
            } catch (e: IOException) {
                LOGGER.warn("Failed to migrate config from old location, will create new config", e)
            }
        }
    }
    
    /**
     * YAML Configuration Template
     * =========================
     * This template defines the structure and default values for all configuration options.
     * 
     * Main sections:
     * - fusion: Core mechanics and behavior
     * - restrictions: Limitations on which Pokemon can be fused
     * - transactions: Expiry settings for revertible operations (in-memory only)
     * - admin: Administrative tools
     * - soul_drops: Soul drop chances and tiers
     */
    private fun createDefaultConfig() {
        // Built as literal text, which keeps the explanatory comment lines in the written file.
        // Every value here equals the fallback passed to the matching getter in parseConfig and
        // the field's initial value, so removing a key from the file gives the same result as
        // leaving it at its default.
        val defaultContent = buildString {
            appendLine("# Brecher Cobblemon Fusion Configuration File")
            appendLine("# Version: 1.1.0")
            appendLine("# Configure Pokemon fusion mechanics and restrictions")
            appendLine()
            appendLine("fusion:")
            appendLine("  # Core fusion mechanics")
            appendLine("  mechanics:")
            appendLine("    # Whether the second Pokemon is consumed during fusion")
            appendLine("    # If false, only IVs are transferred (Pokemon remains in party)")
            appendLine("    consume_second_pokemon: true")
            appendLine("    # Maximum number of times a Pokemon can be fused")
            appendLine("    # Set to -1 for unlimited fusions")
            appendLine("    max_fusions_per_pokemon: -1")
            appendLine()
            appendLine("restrictions:")
            appendLine("  # Pokemon type restrictions")
            appendLine("  types:")
            appendLine("    # Allow fusion with legendary Pokemon")
            appendLine("    allow_legendary: true")
            appendLine("    # Allow fusion with shiny Pokemon")
            appendLine("    allow_shiny: true")
            appendLine("    # Prevent fusing starter Pokemon")
            appendLine("    prevent_starters: false")
            appendLine("    # Prevent fusing Ultra Beasts")
            appendLine("    prevent_ultra_beasts: false")
            appendLine("    # Prevent fusing Paradox Pokemon")
            appendLine("    prevent_paradox: false")
            appendLine("  ")
            appendLine("  # Level and species restrictions")
            appendLine("  requirements:")
            appendLine("    # Minimum level required for Pokemon to be fused")
            appendLine("    min_pokemon_level: 1")
            appendLine("    # Maximum level difference between Pokemon (-1 for no limit)")
            appendLine("    max_level_difference: -1")
            appendLine("    ")
            appendLine("    # ===== SPECIES COMPATIBILITY =====")
            appendLine("    # Controls which Pokemon can be fused together based on species.")
            appendLine("    # Options (from most to least restrictive):")
            appendLine("    #")
            appendLine("    #   \"exact\" - Only the exact same species can fuse")
            appendLine("    #             Example: Bulbasaur + Bulbasaur = OK")
            appendLine("    #                      Bulbasaur + Ivysaur = REJECTED")
            appendLine("    #")
            appendLine("    #   \"evolutionary_line\" - Pokemon in the same evolution family can fuse")
            appendLine("    #             Example: Bulbasaur + Ivysaur = OK (both from Bulbasaur line)")
            appendLine("    #                      Eevee + Vaporeon = OK (both from Eevee line)")
            appendLine("    #                      Pikachu + Charmander = REJECTED (different families)")
            appendLine("    #")
            appendLine("    #   \"egg_group\" - Pokemon that can breed together can fuse")
            appendLine("    #             Example: Pikachu + Marill = OK (both in Fairy egg group)")
            appendLine("    #                      Charizard + Dragonite = OK (both in Dragon egg group)")
            appendLine("    #")
            appendLine("    #   \"any\" - Any Pokemon can fuse with any other (no species restriction)")
            appendLine("    #")
            // parseConfig passes this string to SpeciesCompatibility.fromConfig and warns when its
            // lowercase form differs from the configValue of the mode it gets back.
            appendLine("    species_compatibility: \"exact\"")
            appendLine("    ")
            appendLine("    # Require at least one matching type (additional restriction)")
            appendLine("    same_type_required: false")
            appendLine()
            appendLine("transactions:")
            appendLine("  # Time in minutes before a transaction expires and cannot be reverted")
            appendLine("  # Note: Transactions are stored in memory only and lost on server restart")
            appendLine("  expiry_minutes: 60")
            appendLine()
            appendLine("admin:")
            appendLine("  # Enable admin commands for fusion management")
            appendLine("  # Commands include: /cob_fusion reload, /cob_fusion rollback")
            appendLine("  enable_commands: true")
            appendLine()
            appendLine("soul_drops:")
            appendLine("  # Enable Pokemon Soul drops from wild Pokemon")
            appendLine("  enabled: true")
            appendLine("  # Require direct player damage to drop souls (any weapon, arrows, bare hands)")
            appendLine("  # Pokemon battle victories do NOT count - only direct player attacks")
            appendLine("  # Also blocks FakePlayer from automation mods (Create deployers, etc.)")
            appendLine("  player_kill_required: true")
            appendLine("  # Base drop chance (0.05 = 5%)")
            appendLine("  base_chance: 0.05")
            appendLine("  # Level scaling - higher level Pokemon have better drop chances")
            appendLine("  scale_with_level: true")
            appendLine("  # Chance added per Pokemon level (0.001 = +0.1% per level)")
            appendLine("  # Example: Level 50 = +5% extra chance")
            appendLine("  level_multiplier: 0.001")
            appendLine("  # Chance added per Looting enchantment level (0.02 = +2% per level)")
            appendLine("  looting_bonus: 0.02")
            appendLine()
            appendLine("  # ===== SOUL TIERS =====")
            appendLine("  # Tier calculation method: \"bst\", \"iv\", or \"hybrid\"")
            appendLine("  # - bst: Based on Pokemon species Base Stat Total (predictable by species)")
            appendLine("  # - iv: Based on individual Pokemon's IV total (hidden quality)")
            appendLine("  # - hybrid: BST determines base tier, high IVs can upgrade by 1 tier")
            appendLine("  tier_method: \"hybrid\"")
            appendLine()
            appendLine("  # BST (Base Stat Total) thresholds - sum of species base stats")
            appendLine("  # Examples: Caterpie ~195, Pikachu ~320, Dragonite ~600")
            // parseConfig only requires these four to be strictly ascending; no other range check
            // is applied to them.
            appendLine("  bst_thresholds:")
            appendLine("    small: 0       # BST < 350 -> Dim Soul")
            appendLine("    medium: 350    # BST 350-479 -> Pokemon Soul")
            appendLine("    large: 480     # BST 480-579 -> Radiant Soul")
            appendLine("    giant: 580     # BST >= 580 -> Legendary Soul")
            appendLine()
            appendLine("  # IV thresholds - sum of all 6 IVs (max 186)")
            appendLine("  # Random spawns average ~93 IV total")
            appendLine("  iv_thresholds:")
            appendLine("    small: 0       # IV < 70 (~16% of spawns)")
            appendLine("    medium: 70     # IV 70-119 (~68% of spawns)")
            appendLine("    large: 120     # IV 120-150 (~15% of spawns)")
            appendLine("    giant: 151     # IV >= 151 (~1% of spawns)")
            appendLine()
            appendLine("  # In hybrid mode, IVs >= this value upgrade tier by 1")
            appendLine("  # A Caterpie with 155 IVs would drop Medium instead of Small")
            // parseConfig accepts 0 to 186 here and falls back to 150 with a warning outside that
            // range.
            appendLine("  iv_upgrade_threshold: 150")
        }
        
        try {
            // With no open options given, writeString creates the file or truncates an existing
            // one.
            Files.writeString(
                CONFIG_PATH,
                defaultContent,
                StandardCharsets.UTF_8
            )
            
            // Loading the file just written, rather than setting fields directly, makes the
            // written text the source of the values; if the write throws, this line is skipped and
            // the fields keep their current values.
            loadConfig()
            LOGGER.info("Created default YAML configuration at: {}", CONFIG_PATH)
        } catch (e: IOException) {
            LOGGER.error("Failed to create default configuration", e)
        }
    }
    
    /**
     * Matched by bare key name, not by full path, so a listed name is reported in whichever
     * checked section it appears; keys that are neither listed here nor read by parseConfig are
     * ignored without any message.
     */
    private val DEPRECATED_KEYS = setOf(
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
        "respect_breeding_mechanics"
    )
    
    private fun loadConfig() {
        try {
            val content = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8)
            // An empty or comment-only document makes load return null, which becomes an empty map
            // so every section falls back to its defaults. A read or parse failure is caught below
            // and leaves config and all fields as they were.
            @Suppress("UNCHECKED_CAST")
            config = yaml.load<Map<String, Any>>(content) ?: mutableMapOf()
            // Runs only after config has been replaced, since parseConfig reads nothing but that
            // map.
            parseConfig()
            LOGGER.info("Loaded YAML configuration from: {}", CONFIG_PATH)
        } catch (e: Exception) {
            LOGGER.error("Failed to load configuration", e)
        }
    }
    
    /**
     * Fields are assigned one by one as their sections are read. A value of the wrong YAML type,
     * such as a quoted number, silently gets its default through the getters, while an
     * out-of-range number gets its default with a warning.
     */
    private fun parseConfig() {
        try {
            // Fusion mechanics
            val fusion = getSection("fusion")
            // A missing section, or one that is not a mapping, becomes an empty map, so every key
            // under it takes its default.
            val mechanics = fusion["mechanics"] as? Map<String, Any> ?: emptyMap()
            consumeSecondPokemon = getBoolean(mechanics, "consume_second_pokemon", true)
            // Accepted range is -1 to 100, with -1 meaning unlimited; 250 or -3 is replaced by -1
            // with a warning.
            maxFusionsPerPokemon = validateInt(getInt(mechanics, "max_fusions_per_pokemon", -1), -1, 100, "max_fusions_per_pokemon", -1, allowNegativeOne = true)

            // Deprecated keys are only reported and never read, so they have no effect on any
            // field.
            logDeprecatedKeys(mechanics, "fusion.mechanics")

            // Check deprecated fusion.preservation
            val preservation = fusion["preservation"] as? Map<String, Any>
            // preservation and catalysts are inspected only for logging; nothing from them reaches
            // a field.
            if (preservation != null) logDeprecatedKeys(preservation, "fusion.preservation")

            // Check deprecated catalysts section
            val catalysts = getSection("catalysts")
            if (catalysts.isNotEmpty()) logDeprecatedKeys(catalysts, "catalysts")
            
            // Restrictions
            val restrictions = getSection("restrictions")
            
            val types = restrictions["types"] as? Map<String, Any> ?: emptyMap()
            allowLegendaryFusion = getBoolean(types, "allow_legendary", true)
            allowShinyFusion = getBoolean(types, "allow_shiny", true)
            preventFusingStarters = getBoolean(types, "prevent_starters", false)
            preventFusingUltraBeasts = getBoolean(types, "prevent_ultra_beasts", false)
            preventFusingParadox = getBoolean(types, "prevent_paradox", false)
            
            val requirements = restrictions["requirements"] as? Map<String, Any> ?: emptyMap()
            // Range 1 to 100; a value of 0 is below the minimum and becomes 1 with a warning.
            minPokemonLevel = validateInt(getInt(requirements, "min_pokemon_level", 1), 1, 100, "min_pokemon_level", 1)
            // Range -1 to 99, with -1 meaning no limit; 120, for example, becomes -1 with a
            // warning.
            maxLevelDifference = validateInt(getInt(requirements, "max_level_difference", -1), -1, 99, "max_level_difference", -1, allowNegativeOne = true)

            // Parse species compatibility
            val compatibilityStr = getString(requirements, "species_compatibility", "exact")
            // A non-string value such as a bare number falls back to "exact" before reaching
            // fromConfig.
            speciesCompatibility = SpeciesCompatibility.fromConfig(compatibilityStr)

            LOGGER.info("Species compatibility mode: {} (config value: '{}')",
                speciesCompatibility.name, compatibilityStr)

            // Validate that config value was recognized
            if (speciesCompatibility.configValue != compatibilityStr.lowercase()) {
                // Because the input is lowercased before the comparison, input that differs only
                // in letter case raises no warning when fromConfig resolves it to the mode with
                // that configValue.
                LOGGER.warn("Invalid species_compatibility '{}', using '{}'. Valid values: {}",
                    compatibilityStr, speciesCompatibility.configValue, SpeciesCompatibility.validValues())
            }

            sameTypeRequired = getBoolean(requirements, "same_type_required", false)

            logDeprecatedKeys(requirements, "restrictions.requirements")

            // Check deprecated visuals section
            val visuals = getSection("visuals")
            // Retired sections are scanned only when present and non-empty, and only their gui,
            // effects and transactions subsections are checked.
            if (visuals.isNotEmpty()) {
                val gui = visuals["gui"] as? Map<String, Any>
                if (gui != null) logDeprecatedKeys(gui, "visuals.gui")
                val effects = visuals["effects"] as? Map<String, Any>
                if (effects != null) logDeprecatedKeys(effects, "visuals.effects")
            }

            // Check deprecated performance section
            val performance = getSection("performance")
            if (performance.isNotEmpty()) {
                val perfTransactions = performance["transactions"] as? Map<String, Any>
                if (perfTransactions != null) logDeprecatedKeys(perfTransactions, "performance.transactions")
            }
            
            // Transactions
            val transactions = getSection("transactions")
            // Range 1 to 1440 minutes; 0 or 2000 becomes 60 with a warning.
            transactionExpiryMinutes = validateInt(getInt(transactions, "expiry_minutes", 60), 1, 1440, "expiry_minutes", 60)
            
            // Admin
            val admin = getSection("admin")
            enableFusionCommands = getBoolean(admin, "enable_commands", true)

            // Soul drops (using @Volatile properties directly for thread safety)
            val soulDrops = getSection("soul_drops")
            soulDropsEnabled = getBoolean(soulDrops, "enabled", true)
            soulDropPlayerKillRequired = getBoolean(soulDrops, "player_kill_required", true)
            // Bounds are inclusive: 0.5 is kept, while 1.2 becomes 0.05 with a warning.
            // level_multiplier below is capped at 0.1 and looting_bonus at 0.5 in the same way.
            soulDropBaseChance = validateDouble(getDouble(soulDrops, "base_chance", 0.05), 0.0, 1.0, "soul_drops.base_chance", 0.05)
            soulDropScaleWithLevel = getBoolean(soulDrops, "scale_with_level", true)
            soulDropLevelMultiplier = validateDouble(getDouble(soulDrops, "level_multiplier", 0.001), 0.0, 0.1, "soul_drops.level_multiplier", 0.001)
            soulDropLootingBonus = validateDouble(getDouble(soulDrops, "looting_bonus", 0.02), 0.0, 0.5, "soul_drops.looting_bonus", 0.02)

            // Soul tier configuration (using @Volatile properties directly for thread safety)
            val tierMethodStr = getString(soulDrops, "tier_method", "hybrid")
            // Matching is exact and case-sensitive, so "BST" or "Hybrid" is rejected and replaced
            // by "hybrid".
            soulTierMethod = if (tierMethodStr in listOf("bst", "iv", "hybrid")) {
                tierMethodStr
            } else {
                LOGGER.warn("Invalid tier_method '{}', defaulting to 'hybrid'", tierMethodStr)
                "hybrid"
            }

            // BST thresholds
            val bstThresholds = soulDrops["bst_thresholds"] as? Map<String, Any> ?: emptyMap()
            // Read without a range check; only their order is validated below.
            soulBstTierSmall = getInt(bstThresholds, "small", 0)
            soulBstTierMedium = getInt(bstThresholds, "medium", 350)
            soulBstTierLarge = getInt(bstThresholds, "large", 480)
            soulBstTierGiant = getInt(bstThresholds, "giant", 580)

            // Validate BST thresholds are ascending
            if (soulBstTierSmall >= soulBstTierMedium || soulBstTierMedium >= soulBstTierLarge || soulBstTierLarge >= soulBstTierGiant) {
                // Any single out-of-order pair resets all four values, not only the offending one.
                // For example, medium 500 with large 480 fails the second comparison and restores
                // 0, 350, 480 and 580; equal neighbors also fail because every comparison is
                // strict.
                LOGGER.warn("BST thresholds must be ascending (small < medium < large < giant), using defaults")
                soulBstTierSmall = 0; soulBstTierMedium = 350; soulBstTierLarge = 480; soulBstTierGiant = 580
            }

            // IV thresholds
            val ivThresholds = soulDrops["iv_thresholds"] as? Map<String, Any> ?: emptyMap()
            soulIvTierSmall = getInt(ivThresholds, "small", 0)
            soulIvTierMedium = getInt(ivThresholds, "medium", 70)
            soulIvTierLarge = getInt(ivThresholds, "large", 120)
            soulIvTierGiant = getInt(ivThresholds, "giant", 151)

            // Validate IV thresholds are ascending
            if (soulIvTierSmall >= soulIvTierMedium || soulIvTierMedium >= soulIvTierLarge || soulIvTierLarge >= soulIvTierGiant) {
                // Same rule as the BST block: large 160 with giant 151 resets all four IV values.
                // The upgrade threshold read next is range-checked against 0 to 186 but never
                // compared with these tiers.
                LOGGER.warn("IV thresholds must be ascending (small < medium < large < giant), using defaults")
                soulIvTierSmall = 0; soulIvTierMedium = 70; soulIvTierLarge = 120; soulIvTierGiant = 151
            }

            // Hybrid mode settings
            soulIvUpgradeThreshold = validateInt(getInt(soulDrops, "iv_upgrade_threshold", 150), 0, 186, "soul_drops.iv_upgrade_threshold", 150, allowNegativeOne = false)

        } catch (e: Exception) {
            // An exception stops parsing midway: fields assigned before it keep their new values,
            // and the rest keep whatever they held before this load.
            LOGGER.error("Error parsing YAML configuration, using defaults", e)
        }
    }
    
    /**
     * Checks only the direct keys of the given map, not nested maps, and warns once per matching
     * key.
     */
    private fun logDeprecatedKeys(section: Map<String, Any>, sectionPath: String) {
        for (key in section.keys) {
            if (key in DEPRECATED_KEYS) {
                LOGGER.warn("Deprecated config key '${sectionPath}.${key}' found and ignored. This option is no longer supported.")
            }
        }
    }

    /**
     * Reads from config, so it reflects the last successful load; a non-mapping value is treated
     * like an absent section.
     */
    private fun getSection(key: String): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return config[key] as? Map<String, Any> ?: emptyMap()
    }
    
    /**
     * Any YAML number is accepted and narrowed with toInt, so 2.9 becomes 2; strings, booleans,
     * nulls and missing keys give the default with no warning.
     */
    private fun getInt(map: Map<String, Any>, key: String, default: Int): Int {
        return when (val value = map[key]) {
            is Number -> value.toInt()
            else -> default
        }
    }
    
    /**
     * Only real YAML booleans count; a quoted "true" is a String and yields the default.
     */
    private fun getBoolean(map: Map<String, Any>, key: String, default: Boolean): Boolean {
        return when (val value = map[key]) {
            is Boolean -> value
            else -> default
        }
    }
    
    /**
     * Non-string scalars such as numbers yield the default rather than being converted.
     */
    private fun getString(map: Map<String, Any>, key: String, default: String): String {
        return when (val value = map[key]) {
            is String -> value
            else -> default
        }
    }

    /**
     * Integers written without a decimal point are Numbers too, so base_chance: 1 is read as 1.0
     * and then range-checked.
     */
    private fun getDouble(map: Map<String, Any>, key: String, default: Double): Double {
        return when (val value = map[key]) {
            is Number -> value.toDouble()
            else -> default
        }
    }

    /**
     * Works on the Int already narrowed by getInt; when allowNegativeOne is set, -1 passes even if
     * min is above -1.
     */
    private fun validateInt(
        value: Int,
        min: Int,
        max: Int,
        key: String,
        default: Int,
        allowNegativeOne: Boolean = false
    ): Int {
        return when {
            allowNegativeOne && value == -1 -> value  // -1 means unlimited/no limit
            // Both bounds are inclusive: with range [1, 1440], 1440 is kept and 1441 becomes the
            // default.
            value < min || value > max -> {
                LOGGER.warn("Config '$key' value $value out of range [$min, $max], using default $default")
                default
            }
            else -> value
        }
    }

    private fun validateDouble(value: Double, min: Double, max: Double, key: String, default: Double): Double {
        // Written as a negated range check so that NaN also falls back to the default
        return if (!(min <= value && value <= max)) {
            LOGGER.warn("Config '$key' value $value out of range [$min, $max], using default $default")
            default
        } else value
    }
    
    // Cached values
    var consumeSecondPokemon = true
    /**
     * Plain public vars that parseConfig overwrites on each load, so a value assigned from
     * elsewhere lasts only until the next load or reload.
     */
    var maxFusionsPerPokemon = -1
    var enableFusionCommands = true
    var allowLegendaryFusion = true
    var allowShinyFusion = true
    var minPokemonLevel = 1
    var maxLevelDifference = -1
    var speciesCompatibility = SpeciesCompatibility.EXACT
    var sameTypeRequired = false
    var preventFusingStarters = false
    var preventFusingUltraBeasts = false
    var preventFusingParadox = false
    var transactionExpiryMinutes = 60

    // Soul drop configuration (thread-safe)
    @Volatile var soulDropsEnabled = true
    @Volatile var soulDropPlayerKillRequired = true
    @Volatile var soulDropBaseChance = 0.05
    @Volatile var soulDropScaleWithLevel = true
    @Volatile var soulDropLevelMultiplier = 0.001
    @Volatile var soulDropLootingBonus = 0.02

    // Soul tier configuration
    @Volatile var soulTierMethod: String = "hybrid"
    /**
     * Each group of four is ascending once parseConfig has finished writing it, but while a load
     * or reset is in progress a reader can see an intermediate mix.
     */
    @Volatile var soulBstTierSmall: Int = 0
    @Volatile var soulBstTierMedium: Int = 350
    @Volatile var soulBstTierLarge: Int = 480
    @Volatile var soulBstTierGiant: Int = 580
    @Volatile var soulIvTierSmall: Int = 0
    @Volatile var soulIvTierMedium: Int = 70
    @Volatile var soulIvTierLarge: Int = 120
    @Volatile var soulIvTierGiant: Int = 151
    @Volatile var soulIvUpgradeThreshold: Int = 150
    
    /**
     * With the file present, only loadConfig runs, so migration and directory creation are
     * skipped.
     */
    fun reload() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                loadConfig()
            } else {
                // Without the file, the full init path runs: migration, directory creation and a
                // freshly written default file that is then loaded.
                init()
            }
            LOGGER.info("Reloaded YAML configuration")
        } catch (e: IOException) {
            LOGGER.error("Failed to reload YAML configuration", e)
        }
    }
}
