/*
 * Registers the mod's payloads under one versioned channel: two requests sent to the server and
 * one result sent to the client. Each server-bound handler checks the flow direction and admission
 * on the network thread. It then passes the handling to enqueueWork, so handle runs on the main
 * game thread. Packets that are refused are dropped without a reply.
 */
package net.galvalor.cob_fusion.network

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import net.neoforged.neoforge.network.registration.HandlerThread

object NeoForgeFusionNetworking {
    fun register(event: RegisterPayloadHandlersEvent) {
        val registrar = event.registrar("cob_fusion")
            .versioned("1.3.0")
        // Running on the network thread lets FusionRequestAdmission refuse packets before they
        // queue any work on the main thread.
        val networkRegistrar = registrar.executesOn(HandlerThread.NETWORK)

        networkRegistrar.playToServer(
            FusionPayloads.ValidateSelectionPayload.TYPE,
            FusionPayloads.ValidateSelectionPayload.STREAM_CODEC
        ) { payload, context ->
            if (context.flow().isServerbound &&
                FusionRequestAdmission.allow(context.connection().channel(), payload)
            ) {
                context.enqueueWork {
                    FusionPayloads.ValidateSelectionPayload.handle(payload, context.player())
                }
            }
        }

        networkRegistrar.playToServer(
            FusionPayloads.PerformFusionPayload.TYPE,
            FusionPayloads.PerformFusionPayload.STREAM_CODEC
        ) { payload, context ->
            if (context.flow().isServerbound &&
                FusionRequestAdmission.allow(context.connection().channel(), payload)
            ) {
                context.enqueueWork {
                    FusionPayloads.PerformFusionPayload.handle(payload, context.player())
                }
            }
        }

        // This is registered on the base registrar without executesOn, so it runs on the
        // registrar's default handler thread.
        registrar.playToClient(
            FusionPayloads.FusionValidationResultPayload.TYPE,
            FusionPayloads.FusionValidationResultPayload.STREAM_CODEC
        ) { payload, context ->
            if (context.flow().isClientbound) {
                FusionPayloads.FusionValidationResultPayload.handle(payload, context.player())
            }
        }
    }
}
