/*
 * Defines the three custom network messages behind the fusion menu and the byte layout of each.
 * The client asks the server to validate a Base and Donor pair, the server answers with a result,
 * and the client then requests the fusion itself. Each server-bound handler checks the packet's
 * direction and a per-connection request gate held as a Netty channel attribute, then queues its
 * work onto the main thread. There it finds the player's open FusionMenu and drops the packet if
 * the container id no longer matches. The two send helpers at the bottom are the client-side entry
 * points, and each codec must read fields in exactly the order it writes them.
 */
package net.galvalor.cob_fusion.network

import io.netty.util.AttributeKey
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.menu.FusionMenu

object FusionPayloads {
    /**
     * The attribute lives on the connection's channel, so there is one gate per connection, shared
     * by every menu the player opens over that connection.
     */
    private val REQUEST_GATE_KEY: AttributeKey<FusionRequestGate> =
        AttributeKey.valueOf("cob_fusion:fusion_request_gate")

    /**
     * Returns the connection's gate, creating it lazily on first use; both the validate and the
     * perform handlers call this before queueing any work.
     */
    private fun requestGate(context: IPayloadContext): FusionRequestGate {
        val attr = context.connection().channel().attr(REQUEST_GATE_KEY)
        var gate = attr.get()
        if (gate != null) {
            return gate
        }
        val newGate = FusionRequestGate()
        // setIfAbsent returns the value already stored, or null when newGate was stored. If two
        // packets race here, both therefore end up returning the same single gate.
        gate = attr.setIfAbsent(newGate)
        if (gate != null) {
            return gate
        }
        return newGate
    }

    /**
     * Client -> Server. Asks the server to validate a Base + Donor pair and report
     * back the resulting decision (will-the-second-mon-be-consumed and any error
     * text).
     */
    data class ValidateSelectionPayload(
        val containerId: Int,
        val baseUuid: UUID,
        val donorUuid: UUID
    ) : CustomPacketPayload {
        /**
         * Returns the shared TYPE, whose id "cob_fusion:validate_selection" is what pairs this
         * payload with its codec and handler.
         */
        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

        companion object {
            val TYPE = CustomPacketPayload.Type<ValidateSelectionPayload>(
                ResourceLocation.fromNamespaceAndPath("cob_fusion", "validate_selection")
            )

            /**
             * The wire layout is an int container id followed by two UUIDs, each written as two
             * longs, for 4 + 16 + 16 = 36 bytes.
             */
            val STREAM_CODEC: StreamCodec<FriendlyByteBuf, ValidateSelectionPayload> = StreamCodec.of(
                { buf: FriendlyByteBuf, payload: ValidateSelectionPayload ->
                    buf.writeInt(payload.containerId)
                    buf.writeUUID(payload.baseUuid)
                    buf.writeUUID(payload.donorUuid)
                },
                { buf: FriendlyByteBuf ->
                    ValidateSelectionPayload(buf.readInt(), buf.readUUID(), buf.readUUID())
                }
            )

            /**
             * The gate is checked on the network thread before enqueueWork, so a refused request
             * is dropped silently with no reply and never reaches the main thread.
             */
            fun handle(payload: ValidateSelectionPayload, context: IPayloadContext) {
                if (!context.flow().isServerbound) return
                if (!requestGate(context).tryAcquireValidation()) return
                context.enqueueWork {
                    // containerMenu is read inside the queued task, so it reflects the menu open
                    // at processing time; if the player has closed it or switched to another menu,
                    // nothing happens.
                    val menu = context.player().containerMenu as? FusionMenu ?: return@enqueueWork
                    // A packet sent for an earlier menu carries that menu's id, so after a reopen
                    // the old request is ignored rather than applied to the new menu.
                    if (menu.containerId != payload.containerId) return@enqueueWork
                    menu.handleValidationRequest(payload.baseUuid, payload.donorUuid)
                }
            }
        }
    }

    /**
     * Server -> Client. Carries the result of [ValidateSelectionPayload] back to
     * the open menu.
     */
    data class FusionValidationResultPayload(
        val containerId: Int,
        val baseUuid: UUID,
        val donorUuid: UUID,
        val valid: Boolean,
        val consumeSecondPokemon: Boolean,
        val message: Component
    ) : CustomPacketPayload {
        /**
         * Returns TYPE so the client dispatches this payload to the handle method below.
         */
        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

        companion object {
            val TYPE = CustomPacketPayload.Type<FusionValidationResultPayload>(
                ResourceLocation.fromNamespaceAndPath("cob_fusion", "fusion_validation_result")
            )

            /**
             * Uses RegistryFriendlyByteBuf because ComponentSerialization.STREAM_CODEC is typed on
             * that buffer. The text component is written last, after the two booleans.
             */
            val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, FusionValidationResultPayload> = StreamCodec.of(
                { buf: RegistryFriendlyByteBuf, payload: FusionValidationResultPayload ->
                    buf.writeInt(payload.containerId)
                    buf.writeUUID(payload.baseUuid)
                    buf.writeUUID(payload.donorUuid)
                    buf.writeBoolean(payload.valid)
                    buf.writeBoolean(payload.consumeSecondPokemon)
                    ComponentSerialization.STREAM_CODEC.encode(buf, payload.message)
                },
                { buf: RegistryFriendlyByteBuf ->
                    FusionValidationResultPayload(
                        containerId = buf.readInt(),
                        baseUuid = buf.readUUID(),
                        donorUuid = buf.readUUID(),
                        valid = buf.readBoolean(),
                        consumeSecondPokemon = buf.readBoolean(),
                        message = ComponentSerialization.STREAM_CODEC.decode(buf)
                    )
                }
            )

            /**
             * Client-side only, and there is no gate. The UUIDs are passed back together with the
             * verdict so the menu receives exactly which pair the result belongs to.
             */
            fun handle(payload: FusionValidationResultPayload, context: IPayloadContext) {
                if (!context.flow().isClientbound) return
                context.enqueueWork {
                    val menu = context.player().containerMenu as? FusionMenu ?: return@enqueueWork
                    if (menu.containerId != payload.containerId) return@enqueueWork
                    menu.onValidationResult(
                        payload.baseUuid,
                        payload.donorUuid,
                        payload.valid,
                        payload.consumeSecondPokemon,
                        payload.message
                    )
                }
            }
        }
    }

    /**
     * Client -> Server. The fusion request, handled by the open FusionMenu.
     */
    data class PerformFusionPayload(
        val containerId: Int,
        val baseUuid: UUID,
        val donorUuid: UUID,
        val selectedStatOrdinal: Int = -1, // -1 for random, or 0-5 for specific stat
        val catalystMode: CatalystMode = CatalystMode.IRON,
        /** Whether the client expects the second Pokémon to be consumed. */
        val expectedConsumeSecondPokemon: Boolean = false
    ) : CustomPacketPayload {
        /**
         * Returns TYPE, id "cob_fusion:perform_fusion".
         */
        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

        companion object {
            val TYPE = CustomPacketPayload.Type<PerformFusionPayload>(
                ResourceLocation.fromNamespaceAndPath("cob_fusion", "perform_fusion")
            )

            /**
             * The layout is int, UUID, UUID, int ordinal, enum, boolean. writeEnum sends the
             * constant's ordinal, so reordering CatalystMode constants changes what a given number
             * means on the wire.
             */
            val STREAM_CODEC: StreamCodec<FriendlyByteBuf, PerformFusionPayload> = StreamCodec.of(
                { buf: FriendlyByteBuf, payload: PerformFusionPayload ->
                    buf.writeInt(payload.containerId)
                    buf.writeUUID(payload.baseUuid)
                    buf.writeUUID(payload.donorUuid)
                    buf.writeInt(payload.selectedStatOrdinal)
                    buf.writeEnum(payload.catalystMode)
                    buf.writeBoolean(payload.expectedConsumeSecondPokemon)
                },
                { buf: FriendlyByteBuf ->
                    PerformFusionPayload(
                        containerId = buf.readInt(),
                        baseUuid = buf.readUUID(),
                        donorUuid = buf.readUUID(),
                        selectedStatOrdinal = buf.readInt(),
                        catalystMode = buf.readEnum<CatalystMode>(CatalystMode::class.java),
                        expectedConsumeSecondPokemon = buf.readBoolean()
                    )
                }
            )

            /**
             * Checks run in a fixed order: direction, gate, open menu, container id, ordinal
             * range, then the pairing of catalyst mode and ordinal. Only a packet that passes all
             * of them reaches performFusion.
             */
            fun handle(payload: PerformFusionPayload, context: IPayloadContext) {
                if (!context.flow().isServerbound) return
                if (!requestGate(context).tryAcquirePerform()) return
                context.enqueueWork {
                    val player = context.player()
                    val menu = player.containerMenu as? FusionMenu
                    if (menu == null) {
                        // A missing menu or a stale id is logged at debug level, while the
                        // malformed values further down are logged at warn.
                        BrecherCobblemonFusion.LOGGER.debug(
                            "Player ${player.name.string} sent fusion packet " +
                            "without open FusionMenu"
                        )
                        return@enqueueWork
                    }
                    if (menu.containerId != payload.containerId) {
                        BrecherCobblemonFusion.LOGGER.debug(
                            "Player ${player.name.string} sent fusion packet " +
                            "with stale containerId ${payload.containerId}"
                        )
                        return@enqueueWork
                    }
                    // The accepted range is -1 through 5. For example, 6 or -2 is logged and
                    // dropped before any catalyst check runs.
                    if (payload.selectedStatOrdinal < -1 || payload.selectedStatOrdinal > 5) {
                        BrecherCobblemonFusion.LOGGER.warn(
                            "Player ${player.name.string} sent invalid " +
                            "selectedStatOrdinal: ${payload.selectedStatOrdinal}"
                        )
                        return@enqueueWork
                    }

                    // Gold catalyst should always be random (-1)
                    if (payload.catalystMode == CatalystMode.GOLD && payload.selectedStatOrdinal != -1) {
                        BrecherCobblemonFusion.LOGGER.warn(
                            "Player ${player.name.string} sent Gold " +
                            "catalyst with specific stat ordinal: ${payload.selectedStatOrdinal}"
                        )
                        return@enqueueWork
                    }

                    // Iron and Corrupted modes require a selected stat (0-5), not random (-1)
                    if (payload.catalystMode != CatalystMode.GOLD && payload.selectedStatOrdinal == -1) {
                        BrecherCobblemonFusion.LOGGER.warn(
                            "Player ${player.name.string} sent " +
                            "Iron/Corrupted catalyst without stat selection"
                        )
                        return@enqueueWork
                    }

                    // After the checks above, null can only occur with GOLD. For example, IRON
                    // with 2 becomes ordinalToStat(2), while GOLD with -1 becomes null.
                    val selectedStat = if (payload.selectedStatOrdinal >= 0) {
                        FusionLogic.ordinalToStat(payload.selectedStatOrdinal)
                    } else null

                    // The expected-consumption flag is forwarded unchanged; this handler does not
                    // compare it with anything.
                    menu.performFusion(
                        payload.baseUuid,
                        payload.donorUuid,
                        selectedStat,
                        payload.catalystMode,
                        payload.expectedConsumeSecondPokemon
                    )
                }
            }
        }
    }

    /**
     * Sends without any local checks; the server validates the selection and replies with a
     * FusionValidationResultPayload.
     */
    fun sendValidateSelection(containerId: Int, baseUuid: UUID, donorUuid: UUID) {
        PacketDistributor.sendToServer(ValidateSelectionPayload(containerId, baseUuid, donorUuid))
    }

    /**
     * Nothing here checks the ordinal or the mode. A call such as GOLD with ordinal 3 is still
     * sent and is then rejected by the server handler's checks.
     */
    fun sendPerformFusion(
        containerId: Int,
        baseUuid: UUID,
        donorUuid: UUID,
        selectedStatOrdinal: Int,
        catalystMode: CatalystMode,
        expectedConsumeSecondPokemon: Boolean
    ) {
        PacketDistributor.sendToServer(
            PerformFusionPayload(
                containerId,
                baseUuid,
                donorUuid,
                selectedStatOrdinal,
                catalystMode,
                expectedConsumeSecondPokemon
            )
        )
    }
}
