/*
 * Exposes the fusion settings as read-only properties, each reading the snapshot the store holds
 * at that moment, so a value can change after a successful reload. The loader and store are built
 * lazily on first use, and the loader's directory comes from the platform service. loadOrCreate
 * and reload pass the store's results to report, which logs them and returns them unchanged.
 */
package net.galvalor.cob_fusion.config

import net.galvalor.cob_fusion.fusion.SpeciesCompatibility
import net.galvalor.cob_fusion.platform.Services
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object FusionConfig {
    internal const val CONFIG_FILE_NAME = "brecher_cobblemon_fusion/config.toml"

    private val LOGGER: Logger = LogManager.getLogger()
    /**
     * Lazy, so the platform's config directory is only asked for when the configuration is first
     * touched.
     */
    internal val loader by lazy { TomlConfigLoader(Services.platform.configDirectory) }
    /**
     * The store starts from ConfigSnapshot.DEFAULT, so these getters return defaults until a load
     * succeeds.
     */
    internal val store by lazy { FusionConfigStore(loader) }
    private val snapshot: ConfigSnapshot get() = store.snapshot

    /**
     * Returns one snapshot object, so values read from it are consistent with each other. Reading
     * two of the properties below can span a reload and mix old and new values.
     */
    internal fun currentSnapshot(): ConfigSnapshot = snapshot

    val consumeSecondPokemon: Boolean get() = snapshot.consumeSecondPokemon
    val maxFusionsPerPokemon: Int get() = snapshot.maxFusionsPerPokemon
    val enableFusionCommands: Boolean get() = snapshot.enableFusionCommands
    val allowLegendaryFusion: Boolean get() = snapshot.allowLegendaryFusion
    val allowShinyFusion: Boolean get() = snapshot.allowShinyFusion
    val minPokemonLevel: Int get() = snapshot.minPokemonLevel
    val maxLevelDifference: Int get() = snapshot.maxLevelDifference

    val speciesCompatibility: SpeciesCompatibility get() = snapshot.speciesCompatibility
    val sameTypeRequired: Boolean get() = snapshot.sameTypeRequired

    val preventFusingStarters: Boolean get() = snapshot.preventFusingStarters
    val preventFusingUltraBeasts: Boolean get() = snapshot.preventFusingUltraBeasts
    val preventFusingParadox: Boolean get() = snapshot.preventFusingParadox

    val transactionExpiryMinutes: Int get() = snapshot.transactionExpiryMinutes

    val soulDropsEnabled: Boolean get() = snapshot.soulDropsEnabled
    val soulDropPlayerKillRequired: Boolean get() = snapshot.soulDropPlayerKillRequired
    val soulDropBaseChance: Double get() = snapshot.soulDropBaseChance
    val soulDropScaleWithLevel: Boolean get() = snapshot.soulDropScaleWithLevel
    val soulDropLevelMultiplier: Double get() = snapshot.soulDropLevelMultiplier
    val soulDropLootingBonus: Double get() = snapshot.soulDropLootingBonus

    val soulTierMethod: String get() = snapshot.soulTierMethod
    val soulBstTierMedium: Int get() = snapshot.soulBstTierMedium
    val soulBstTierLarge: Int get() = snapshot.soulBstTierLarge
    val soulBstTierGiant: Int get() = snapshot.soulBstTierGiant
    val soulIvTierMedium: Int get() = snapshot.soulIvTierMedium
    val soulIvTierLarge: Int get() = snapshot.soulIvTierLarge
    val soulIvTierGiant: Int get() = snapshot.soulIvTierGiant
    val soulIvUpgradeThreshold: Int get() = snapshot.soulIvUpgradeThreshold

    internal fun loadOrCreate(): ConfigOperationResult = report(store.loadOrCreate(), "load")

    internal fun reload(): ConfigOperationResult = report(store.reload(), "reload")

    /**
     * On success it logs the summary plus one warning line per warning. On failure it logs one
     * error per diagnostic, and the exception only at debug level.
     */
    internal fun report(result: ConfigOperationResult, operation: String): ConfigOperationResult {
        when (result) {
            is ConfigOperationResult.Success -> {
                LOGGER.info(result.summary())
                result.warnings.forEach { warning -> LOGGER.warn("Configuration warning: {}", warning.render()) }
            }
            is ConfigOperationResult.Failure -> {
                // The store replaces its snapshot only on Success, so after a failure the values
                // read through this object are the last good ones.
                LOGGER.error("Failed to {} TOML configuration; previous settings retained", operation)
                result.diagnostics.forEach { diagnostic -> LOGGER.error("Configuration error: {}", diagnostic.render()) }
                result.cause?.let { LOGGER.debug("Configuration failure details", it) }
            }
        }
        return result
    }
}
