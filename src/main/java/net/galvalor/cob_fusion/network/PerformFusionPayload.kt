/*
 * Carries two Pokemon UUIDs from client to server and, on the server, puts them into the player's
 * open FusionMenu as slots 1 and 2 before starting the fusion. The codec writes and reads the two
 * UUIDs in the same left-then-right order.
 */
package net.galvalor.cob_fusion.network

import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.galvalor.cob_fusion.menu.FusionMenu

/**
 * Packet sent from client to server to perform fusion
 */
data class PerformFusionPayload(
    val leftPokemonUUID: UUID,
    val rightPokemonUUID: UUID
) : CustomPacketPayload {
    
    companion object {
        val TYPE: CustomPacketPayload.Type<PerformFusionPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("cob_fusion", "perform_fusion")
        )
        
        /**
         * The encoder and decoder must keep the same order, left UUID first, so that the decoded
         * payload keeps each Pokemon on its side.
         */
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, PerformFusionPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeUUID(payload.leftPokemonUUID)
                buf.writeUUID(payload.rightPokemonUUID)
            },
            { buf ->
                PerformFusionPayload(buf.readUUID(), buf.readUUID())
            }
        )
        
        fun handle(payload: PerformFusionPayload, context: IPayloadContext) {
            // Packets in any other direction are ignored.
            if (context.flow().isServerbound()) {
                // The work is deferred from the network thread to the main game thread.
                context.enqueueWork {
                    val player = context.player()
                    // If the player's open container is not a FusionMenu, the packet does nothing.
                    val menu = player.containerMenu as? FusionMenu ?: return@enqueueWork
                    
                    // Select the Pokemon in the menu
                    menu.selectPokemon(payload.leftPokemonUUID, 1)
                    // Both slots are filled before performFusion runs, so the fusion uses these
                    // two selections.
                    menu.selectPokemon(payload.rightPokemonUUID, 2)
                    
                    // Perform the fusion
                    menu.performFusion()
                }
            }
        }
    }
    
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
