/*
 * Defines the three custom packets that carry fusion-menu traffic, each with a type id, a stream
 * codec and a handler. The client sends ValidateSelectionPayload for a chosen base and donor, and
 * the server handler passes it to the open FusionMenu. FusionValidationResultPayload carries a
 * result back to the client's menu, and PerformFusionPayload asks the server to run the fusion.
 * Every handler first checks that the player's open container is a FusionMenu with the same
 * containerId, and drops the packet otherwise. In each codec, the reader must read fields in
 * exactly the order the writer writes them.
 */
package net.galvalor.cob_fusion.network

import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionBreedingRestrictions
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.platform.Services

/**
 * Network payloads for fusion menu packets.
 *
 * CLIENT → SERVER:
 *   PerformFusionPayload  — instructs server to execute the actual fusion
 *   ValidateSelectionPayload  — asks the server to validate the selected inputs
 *
 * SERVER → CLIENT:
 *   FusionValidationResultPayload  — result of a selection validation
 */
object FusionPayloads {

    // -------------------------------------------------------------------------
    // CLIENT → SERVER: Perform fusion
    // -------------------------------------------------------------------------

    /**
     * Asks the server to execute the fusion for the open [FusionMenu].
     *
     * [selectedStatOrdinal] is the ordinal of the chosen stat,
     * or -1 when no stat is chosen (Gold catalyst).
     */
    data class PerformFusionPayload(
        val containerId: Int,
        val baseUuid: UUID,
        val donorUuid: UUID,
        val selectedStatOrdinal: Int = -1,
        val catalystMode: CatalystMode = CatalystMode.IRON,
        val expectedConsumeSecondPokemon: Boolean = false,
    ) : CustomPacketPayload {

        /**
         * Holds the packet id, the wire codec and the server-side handler, so registration code
         * can reach them without an instance.
         */
        companion object {
            /**
             * The id "cob_fusion:perform_fusion" links this payload to its registration, and
             * type() returns it for every instance.
             */
            val TYPE = CustomPacketPayload.Type<PerformFusionPayload>(
                ResourceLocation.fromNamespaceAndPath("cob_fusion", "perform_fusion")
            )

            /**
             * Wire layout is int, UUID, UUID, int, enum, boolean. The decoder below reads in the
             * same order, so adding or moving a field means changing both lambdas together.
             */
            val STREAM_CODEC: StreamCodec<FriendlyByteBuf, PerformFusionPayload> = StreamCodec.of(
                { buf, payload ->
                    buf.writeInt(payload.containerId)
                    buf.writeUUID(payload.baseUuid)
                    buf.writeUUID(payload.donorUuid)
                    // Written as a plain signed int so that -1 (no stat) survives the round trip
                    // unchanged.
                    buf.writeInt(payload.selectedStatOrdinal)
                    // writeEnum sends the constant's ordinal, so reordering CatalystMode constants
                    // changes what each number decodes to on the other side.
                    buf.writeEnum(payload.catalystMode)
                    buf.writeBoolean(payload.expectedConsumeSecondPokemon)
                },
                { buf ->
                    PerformFusionPayload(
                        containerId = buf.readInt(),
                        baseUuid = buf.readUUID(),
                        donorUuid = buf.readUUID(),
                        selectedStatOrdinal = buf.readInt(),
                        catalystMode = buf.readEnum(CatalystMode::class.java),
                        expectedConsumeSecondPokemon = buf.readBoolean(),
                    )
                }
            )

            /** Validates the container and packet contents before executing. */
            internal fun handle(payload: PerformFusionPayload, player: Player) {
                // The safe cast gives null when the player has no menu or a different one open,
                // for example after closing the menu while the packet was in flight.
                val menu = player.containerMenu as? FusionMenu
                if (menu == null) {
                    BrecherCobblemonFusion.LOGGER.debug(
                        "Player ${player.name.string} sent fusion packet without open FusionMenu"
                    )
                    return
                }

                // A different containerId means the packet was built for an earlier menu instance.
                // Acting on it could fuse inputs the current menu never showed.
                if (menu.containerId != payload.containerId) {
                    BrecherCobblemonFusion.LOGGER.debug(
                        "Player ${player.name.string} sent fusion packet with stale containerId ${payload.containerId}"
                    )
                    return
                }

                // Validate stat ordinal is in-range
                if (payload.selectedStatOrdinal < -1 || payload.selectedStatOrdinal > 5) {
                    // Only -1 (no stat) and 0 to 5 pass, so a value of 6 or -2 is dropped. These
                    // cases log at warn level, unlike the debug-level container checks above,
                    // because a client using sendPerformFusion with a real choice never produces
                    // them.
                    BrecherCobblemonFusion.LOGGER.warn(
                        "Player ${player.name.string} sent invalid selectedStatOrdinal: ${payload.selectedStatOrdinal}"
                    )
                    return
                }

                // Gold catalyst ignores stat inheritance; Iron and Corrupted require a stat choice.
                if (payload.catalystMode == CatalystMode.GOLD && payload.selectedStatOrdinal != -1) {
                    // Rejects GOLD paired with a real stat, for example GOLD with ordinal 2.
                    BrecherCobblemonFusion.LOGGER.warn(
                        "Player ${player.name.string} sent Gold catalyst with specific stat ordinal: ${payload.selectedStatOrdinal}"
                    )
                    return
                }
                if (payload.catalystMode != CatalystMode.GOLD && payload.selectedStatOrdinal == -1) {
                    // Rejects IRON or CORRUPTED with -1. Together with the check above, this means
                    // selectedStat below is null exactly when the mode is GOLD.
                    BrecherCobblemonFusion.LOGGER.warn(
                        "Player ${player.name.string} sent Iron/Corrupted catalyst without stat selection"
                    )
                    return
                }

                // Resolve the chosen stat; null when no stat was chosen (-1).
                val selectedStat = if (payload.selectedStatOrdinal >= 0) {
                    // Reached only with an ordinal from 0 to 5, because the range check above has
                    // already run.
                    FusionLogic.ordinalToStat(payload.selectedStatOrdinal)
                } else null

                // Execute with server-side validated data
                menu.performFusion(
                    baseUuid = payload.baseUuid,
                    donorUuid = payload.donorUuid,
                    selectedStat = selectedStat,
                    catalystMode = payload.catalystMode,
                    expectedConsumeSecondPokemon = payload.expectedConsumeSecondPokemon,
                )
            }
        }

        /**
         * Returns the shared TYPE so that the platform networking code can find this payload's
         * registration.
         */
        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
    }

    // -------------------------------------------------------------------------
    // CLIENT → SERVER: Selection preview request
    // -------------------------------------------------------------------------

    /**
     * Asks the server to validate the selected base and donor for the open [FusionMenu].
     */
    data class ValidateSelectionPayload(
        val containerId: Int,
        val baseUuid: UUID,
        val donorUuid: UUID,
    ) : CustomPacketPayload {

        /**
         * Same structure as PerformFusionPayload's companion, with a smaller payload.
         */
        companion object {
            val TYPE = CustomPacketPayload.Type<ValidateSelectionPayload>(
                ResourceLocation.fromNamespaceAndPath("cob_fusion", "validate_selection")
            )

            /**
             * Wire layout is int, UUID, UUID. The decoder must keep that order.
             */
            val STREAM_CODEC: StreamCodec<FriendlyByteBuf, ValidateSelectionPayload> = StreamCodec.of(
                { buf, payload ->
                    buf.writeInt(payload.containerId)
                    buf.writeUUID(payload.baseUuid)
                    buf.writeUUID(payload.donorUuid)
                },
                { buf ->
                    ValidateSelectionPayload(
                        containerId = buf.readInt(),
                        baseUuid = buf.readUUID(),
                        donorUuid = buf.readUUID(),
                    )
                }
            )

            /**
             * Runs the same menu and containerId checks as PerformFusionPayload.handle, but drops
             * mismatches without logging.
             */
            internal fun handle(payload: ValidateSelectionPayload, player: Player) {
                val menu = player.containerMenu as? FusionMenu ?: return
                if (menu.containerId != payload.containerId) return
                // The UUIDs are passed on exactly as received. Checking them is left to
                // handleValidationRequest.
                menu.handleValidationRequest(payload.baseUuid, payload.donorUuid)
            }
        }

        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
    }

    // -------------------------------------------------------------------------
    // SERVER → CLIENT: Selection validation result
    // -------------------------------------------------------------------------

    /**
     * Result of a selection-scoped validation request, delivered to the client's [FusionMenu].
     */
    data class FusionValidationResultPayload(
        val containerId: Int,
        val baseUuid: UUID,
        val donorUuid: UUID,
        val valid: Boolean,
        val consumeSecondPokemon: Boolean,
        val message: Component,
        val breedingRestrictions: FusionBreedingRestrictions,
    ) : CustomPacketPayload {

        /**
         * TYPE, codec and client-side handler for the reply packet.
         */
        companion object {
            val TYPE = CustomPacketPayload.Type<FusionValidationResultPayload>(
                ResourceLocation.fromNamespaceAndPath("cob_fusion", "fusion_validation_result")
            )

            /**
             * Typed on RegistryFriendlyByteBuf because ComponentSerialization.STREAM_CODEC needs
             * registry access to encode the chat Component.
             */
            val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, FusionValidationResultPayload> = StreamCodec.of(
                { buf, payload ->
                    buf.writeInt(payload.containerId)
                    buf.writeUUID(payload.baseUuid)
                    buf.writeUUID(payload.donorUuid)
                    buf.writeBoolean(payload.valid)
                    buf.writeBoolean(payload.consumeSecondPokemon)
                    // The message goes after the fixed-size fields, and the restrictions go after
                    // the message. The decoder follows the same sequence.
                    ComponentSerialization.STREAM_CODEC.encode(buf, payload.message)
                    BREEDING_RESTRICTIONS_CODEC.encode(buf, payload.breedingRestrictions)
                },
                { buf ->
                    FusionValidationResultPayload(
                        containerId = buf.readInt(),
                        baseUuid = buf.readUUID(),
                        donorUuid = buf.readUUID(),
                        valid = buf.readBoolean(),
                        consumeSecondPokemon = buf.readBoolean(),
                        message = ComponentSerialization.STREAM_CODEC.decode(buf),
                        breedingRestrictions = BREEDING_RESTRICTIONS_CODEC.decode(buf),
                    )
                }
            )

            /**
             * Handles the packet on the receiving client, using the same menu and containerId
             * checks as the server handlers.
             */
            internal fun handle(payload: FusionValidationResultPayload, player: Player) {
                val menu = player.containerMenu as? FusionMenu ?: return
                if (menu.containerId != payload.containerId) return
                // The base and donor UUIDs are echoed back with the result, so the receiver can
                // compare them with its current selection.
                menu.onValidationResult(
                    baseUuid = payload.baseUuid,
                    donorUuid = payload.donorUuid,
                    valid = payload.valid,
                    consumeSecondPokemon = payload.consumeSecondPokemon,
                    message = payload.message,
                    breedingRestrictions = payload.breedingRestrictions,
                )
            }
        }

        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
    }

    /**
     * Two booleans, sterile then doNotBreed. It is declared on FriendlyByteBuf, so it also accepts
     * the RegistryFriendlyByteBuf used by FusionValidationResultPayload.
     */
    internal val BREEDING_RESTRICTIONS_CODEC: StreamCodec<FriendlyByteBuf, FusionBreedingRestrictions> = StreamCodec.of(
        { buf, restrictions ->
            buf.writeBoolean(restrictions.sterile)
            buf.writeBoolean(restrictions.doNotBreed)
        },
        { buf ->
            FusionBreedingRestrictions(
                sterile = buf.readBoolean(),
                doNotBreed = buf.readBoolean(),
            )
        }
    )

    // -------------------------------------------------------------------------
    // Convenience senders — delegate to the cross-loader Services abstraction.
    // -------------------------------------------------------------------------

    /**
     * Request validation for the currently selected fusion inputs.
     */
    fun sendValidateSelection(containerId: Int, baseUuid: UUID, donorUuid: UUID) {
        // Builds the request from the caller's values and passes it to the platform layer. Nothing
        // is checked here; the server handler does the checking.
        Services.platform.sendToServer(
            ValidateSelectionPayload(containerId, baseUuid, donorUuid)
        )
    }

    /**
     * Send a [PerformFusionPayload] from client → server.
     *
     * @param selectedStatOrdinal  The ordinal of the stat chosen by the player, or -1 when
     *                             no stat is chosen.
     */
    fun sendPerformFusion(
        containerId: Int,
        baseUuid: UUID,
        donorUuid: UUID,
        selectedStatOrdinal: Int,
        catalystMode: CatalystMode,
        expectedConsumeSecondPokemon: Boolean,
    ) {
        // Forwards selectedStatOrdinal unchanged. Callers must pass -1 with GOLD and 0 to 5 with
        // IRON or CORRUPTED, or the server handler drops the packet.
        Services.platform.sendToServer(
            PerformFusionPayload(
                containerId = containerId,
                baseUuid = baseUuid,
                donorUuid = donorUuid,
                selectedStatOrdinal = selectedStatOrdinal,
                catalystMode = catalystMode,
                expectedConsumeSecondPokemon = expectedConsumeSecondPokemon,
            )
        )
    }
}
