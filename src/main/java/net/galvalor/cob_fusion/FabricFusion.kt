/*
 * Wires the mod into Fabric at startup, beginning with game content and config. It then registers
 * the three fusion payload types with their codecs and adds server receivers that pass each client
 * payload, with the sending player, to its FusionPayloads handler. It also hooks command
 * registration and defers BrecherCobblemonFusion.initialize to the first server start.
 */
package net.galvalor.cob_fusion

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.galvalor.cob_fusion.command.FusionCommands
import net.galvalor.cob_fusion.config.FabricFusionConfig
import net.galvalor.cob_fusion.network.FusionPayloads

class FabricFusion : ModInitializer {
    /**
     * Guards the server-start hook so core initialization runs once per game process, even when
     * several servers start in one session, such as reopening a singleplayer world.
     */
    private var initialized = false

    override fun onInitialize() {
        FusionRegistries.initialize()
        FabricFusionConfig.install()

        // The payload types are registered before the receivers below, which refer to them.
        PayloadTypeRegistry.playC2S().register(
            FusionPayloads.ValidateSelectionPayload.TYPE,
            FusionPayloads.ValidateSelectionPayload.STREAM_CODEC
        )
        PayloadTypeRegistry.playC2S().register(
            FusionPayloads.PerformFusionPayload.TYPE,
            FusionPayloads.PerformFusionPayload.STREAM_CODEC
        )
        // Only the validation result travels from server to client; the other two payloads go from
        // client to server.
        PayloadTypeRegistry.playS2C().register(
            FusionPayloads.FusionValidationResultPayload.TYPE,
            FusionPayloads.FusionValidationResultPayload.STREAM_CODEC
        )

        ServerPlayNetworking.registerGlobalReceiver(FusionPayloads.ValidateSelectionPayload.TYPE) { payload, context ->
            FusionPayloads.ValidateSelectionPayload.handle(payload, context.player())
        }
        ServerPlayNetworking.registerGlobalReceiver(FusionPayloads.PerformFusionPayload.TYPE) { payload, context ->
            FusionPayloads.PerformFusionPayload.handle(payload, context.player())
        }

        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            FusionCommands.register(dispatcher)
        }
        // Registered during mod init but fired at each server start, so the flag above stops
        // repeated initialization.
        ServerLifecycleEvents.SERVER_STARTING.register {
            if (!initialized) {
                BrecherCobblemonFusion.initialize()
                initialized = true
            }
        }
    }
}
