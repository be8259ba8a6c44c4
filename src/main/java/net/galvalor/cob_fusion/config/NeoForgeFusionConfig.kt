/*
 * Registers the mod's common TOML config with NeoForge and passes each load or reload of that file
 * into FusionConfig's store. Any legacy YAML migration result is logged before registration. The
 * loading and reloading listeners only act on this mod's config file. A reload that finds a
 * generated default reports an error and keeps the previous settings. After a successful reload
 * that toggles fusion commands, every online player is sent a fresh command tree on the server
 * thread.
 */
package net.galvalor.cob_fusion.config

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.config.ModConfigEvent
import net.neoforged.neoforge.server.ServerLifecycleHooks
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import org.apache.logging.log4j.Logger

object NeoForgeFusionConfig {
    internal fun register(modBus: IEventBus, modContainer: ModContainer) {
        // Runs before registerConfig, so the migration outcome is logged before NeoForge reads the
        // TOML file.
        reportLegacyMigration(FusionConfig.loader.migrateLegacyIfPresent())
        modContainer.registerConfig(
            ModConfig.Type.COMMON,
            FusionConfigSpec,
            FusionConfig.CONFIG_FILE_NAME,
        )
        modBus.addListener(::onConfigLoading)
        modBus.addListener(::onConfigReloading)
    }

    private val LOGGER: Logger = BrecherCobblemonFusion.LOGGER

    /**
     * A default written on first start is accepted as the initial settings and reported as
     * created, instead of being reported as rejected input.
     */
    private fun onConfigLoading(event: ModConfigEvent.Loading) {
        val created = event.config.modId == "cob_fusion" &&
            event.config.fileName == FusionConfig.CONFIG_FILE_NAME &&
            FusionConfigSpec.takeGeneratedDefault()
        acceptNeoForgeConfig(event.config, "load", created)
    }

    private fun onConfigReloading(event: ModConfigEvent.Reloading) {
        // A freshly generated default means NeoForge discarded invalid TOML; keep the current settings.
        if (event.config.modId == "cob_fusion" &&
            event.config.fileName == FusionConfig.CONFIG_FILE_NAME &&
            FusionConfigSpec.takeGeneratedDefault()
        ) {
            // The failure is reported without calling store.accept, so FusionConfig keeps its
            // previous snapshot.
            FusionConfig.report(
                ConfigOperationResult.Failure(
                    path = FusionConfig.loader.configPath,
                    diagnostics = listOf(
                        ConfigDiagnostic(
                            severity = ConfigDiagnosticSeverity.ERROR,
                            kind = ConfigDiagnosticKind.TOML_SYNTAX,
                            path = FusionConfig.loader.configPath.toString(),
                            message = "NeoForge rejected invalid TOML and regenerated the file; " +
                                "previous settings were retained (the invalid input is in config-1.toml)",
                        ),
                    ),
                ),
                operation = "reload",
            )
            // Skips acceptNeoForgeConfig so the regenerated defaults never replace the current
            // settings.
            return
        }
        acceptNeoForgeConfig(event.config, "reload")
    }

    private fun acceptNeoForgeConfig(config: ModConfig, operation: String, created: Boolean = false) {
        // Events for other mods or other config files of this mod are ignored.
        if (config.modId != "cob_fusion" ||
            config.fileName != FusionConfig.CONFIG_FILE_NAME
        ) {
            return
        }
        // A config that has not been loaded yet is neither accepted nor reported.
        val loaded = config.loadedConfig ?: return
        // Captured before accept, so the old flag can be compared with the newly accepted
        // snapshot.
        val commandsWereEnabled = FusionConfig.enableFusionCommands
        val result = FusionConfig.report(
            FusionConfig.store.accept(loaded.config()).let {
                if (created && it is ConfigOperationResult.Success) it.copy(action = ConfigAction.CREATED_DEFAULT) else it
            },
            operation = operation,
        )
        // For example, enabled true before a reload and false after it triggers a resend, while an
        // unchanged flag or a failed reload does not.
        if (operation == "reload" &&
            result is ConfigOperationResult.Success &&
            commandsWereEnabled != result.snapshot.enableFusionCommands
        ) {
            // No server means no players to update, so nothing is sent; execute queues the resend
            // on the server thread.
            ServerLifecycleHooks.getCurrentServer()?.let { server ->
                server.execute {
                    // Each player gets a rebuilt command tree, so their client shows the commands
                    // that were added or removed.
                    server.playerList.players.forEach(server.commands::sendCommands)
                }
            }
        }
    }

    private fun reportLegacyMigration(result: ConfigOperationResult?) {
        when (result) {
            // Null means nothing was migrated, so nothing is logged.
            null -> Unit
            is ConfigOperationResult.Success -> {
                LOGGER.info(result.summary())
                result.warnings.forEach { LOGGER.warn("Configuration migration warning: {}", it.render()) }
            }
            is ConfigOperationResult.Failure -> {
                LOGGER.error(
                    "Could not migrate legacy YAML configuration; the source was retained and NeoForge will generate default TOML at {}",
                    FusionConfig.loader.configPath,
                )
                result.diagnostics.forEach { LOGGER.error("Configuration migration error: {}", it.render()) }
                // The exception is logged only at debug level, while its rendered diagnostics are
                // already logged as errors.
                result.cause?.let { LOGGER.debug("Configuration migration failure details", it) }
            }
        }
    }
}
