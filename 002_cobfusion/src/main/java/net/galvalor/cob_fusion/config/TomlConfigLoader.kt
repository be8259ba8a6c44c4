package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.UnmodifiableConfig

import java.math.BigInteger

/**
 * Converts nested sections to plain maps recursively, including sections inside lists; other
 * values pass through unchanged.
 */
private fun UnmodifiableConfig.toPlainMap(): Map<String, Any?> = entrySet().associate { entry ->
    entry.key to when (val value = entry.rawValue) {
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
