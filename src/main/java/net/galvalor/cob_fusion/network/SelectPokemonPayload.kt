/*
 * Carries a client's choice of a Pokemon, by UUID, and a slot index to the server, where it is
 * forwarded to the player's open fusion menu. TYPE identifies the packet, STREAM_CODEC turns it
 * into bytes and back, and handle applies it on the game thread.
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
 * Client -> Server: Player selects a Pokemon slot for fusion.
 */
data class SelectPokemonPayload(
    val pokemonUUID: UUID,
    val slot: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<SelectPokemonPayload>(
            ResourceLocation.fromNamespaceAndPath("cob_fusion", "select_pokemon")
        )

        /**
         * The writer and reader must keep the same field order, UUID and then int, or the reader
         * would take part of the UUID as the slot.
         */
        val STREAM_CODEC = StreamCodec.of<FriendlyByteBuf, SelectPokemonPayload>(
            { buf, payload ->
                buf.writeUUID(payload.pokemonUUID)
                buf.writeInt(payload.slot)
            },
            { buf ->
                SelectPokemonPayload(
                    pokemonUUID = buf.readUUID(),
                    slot = buf.readInt()
                )
            }
        )

        /**
         * Handle this payload on the server side.
         */
        fun handle(payload: SelectPokemonPayload, context: IPayloadContext) {
            // Payloads arriving in the client-bound direction are ignored, so only receipt on the
            // server changes menu state.
            if (context.flow().isServerbound) {
                // Menu access is deferred to the main game thread instead of running on the
                // network thread that decoded the packet.
                context.enqueueWork {
                    val player = context.player()
                    // If the player has closed the menu or has another container open, the cast
                    // yields null and the selection is quietly dropped.
                    val menu = player.containerMenu as? FusionMenu

                    if (menu != null) {
                        menu.selectPokemon(payload.pokemonUUID, payload.slot)
                    }
                }
            }
        }
    }
}
