/*
 * The NeoForge entry of the mod. Its constructor registers the content and attaches the deferred
 * registers to the mod bus, registers the TOML config and the payloads, installs the client screen
 * on the client, and on the game bus adds the commands and the one-time core initialization at
 * server start. The companion holds the shared logger and initialize, which Fabric calls too.
 */
package net.galvalor.cob_fusion

import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.server.ServerStartingEvent
import net.galvalor.cob_fusion.command.FusionCommands
import net.galvalor.cob_fusion.config.NeoForgeFusionConfig
import net.galvalor.cob_fusion.drops.SoulDropHandler
import net.galvalor.cob_fusion.fusion.FusionTransactionManager
import net.galvalor.cob_fusion.network.NeoForgeFusionNetworking
import net.galvalor.cob_fusion.platform.NeoForgeFusionPlatform
import net.galvalor.cob_fusion.platform.Services
import net.galvalor.cob_fusion.screen.core.FusionClientModEvents
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

// Returns null cast to an arbitrary type T.
@Suppress("UNCHECKED_CAST")
private fun <T> typedNull(): T = null as T

@Mod("cob_fusion")
class BrecherCobblemonFusion(modBus: IEventBus, modContainer: ModContainer, dist: Dist) {
    /**
     * Guards the server-start hook, as on Fabric, so core initialization runs once per game
     * process even when several servers start in one session.
     */
    private var initialized = false

    init {
        // The registrations create the deferred registers, so they run before attaching them.
        FusionRegistries.initialize()
        (Services.platform as NeoForgeFusionPlatform).attachRegistries(modBus)
        NeoForgeFusionConfig.register(modBus, modContainer)
        modBus.addListener(NeoForgeFusionNetworking::register)
        if (dist == Dist.CLIENT) {
            FusionClientModEvents.install(modBus)
        }
        NeoForge.EVENT_BUS.addListener { event: RegisterCommandsEvent -> FusionCommands.register(event.dispatcher) }
        NeoForge.EVENT_BUS.addListener { _: ServerStartingEvent ->
            if (!initialized) {
                initialize()
                initialized = true
            }
        }
    }

    companion object {
        val LOGGER: Logger = LogManager.getLogger("cob_fusion")

        fun initialize() {
            FusionTransactionManager.init()
            SoulDropHandler.register()
        }
    }
}
