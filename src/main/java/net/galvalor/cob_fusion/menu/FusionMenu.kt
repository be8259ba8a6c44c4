/*
 * Server-side container for the fusion station, with client-side bookkeeping for validation
 * answers. The client asks for a base/donor pair to be checked, and handleValidationRequest
 * replies with a result payload. ClientValidation records are keyed by that UUID pair, so answers
 * or timeouts for an older pair are ignored. performFusion repeats every check on the server and
 * captures the base's IVs, shininess, tracking and breeding data, plus donor snapshots. It then
 * builds a FusionTransaction and passes a MenuFusionCommitEffects object to
 * FusionCommitCoordinator.commit. That object's mutable fields record which forward steps actually
 * happened, so its restore hooks undo only those.
 */
package net.galvalor.cob_fusion.menu

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.storage.StoreCoordinates
import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.item.ItemStack
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.FusionRegistries
import net.galvalor.cob_fusion.block.FusionBlockEntity
import net.galvalor.cob_fusion.config.FusionConfig
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionBreedingRestrictions
import net.galvalor.cob_fusion.fusion.FusionCommitCoordinator
import net.galvalor.cob_fusion.fusion.FusionCommitEffects
import net.galvalor.cob_fusion.fusion.FusionCommitFailure
import net.galvalor.cob_fusion.fusion.FusionCommitResult
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.fusion.FusionMutation
import net.galvalor.cob_fusion.fusion.FusionTrackingSnapshot
import net.galvalor.cob_fusion.fusion.FusionTransaction
import net.galvalor.cob_fusion.fusion.FusionTransactionManager
import net.galvalor.cob_fusion.fusion.FusionValidator
import net.galvalor.cob_fusion.fusion.IVStore
import net.galvalor.cob_fusion.fusion.requiresRenewedDonorConsent
import net.galvalor.cob_fusion.fusion.withoutReturnedHeldItem
import net.galvalor.cob_fusion.network.FusionPayloads
import net.galvalor.cob_fusion.platform.Services

/**
 * Container menu for the fusion station GUI.
 * Handles server-side validation and fusion execution.
 *
 * Modes: GOLD (all IVs, no stat selection, shiny transfer), IRON and CORRUPTED (single selected stat).
 */
class FusionMenu(
    windowId: Int,
    private val playerInventory: Inventory,
    private val blockEntity: FusionBlockEntity? = null,
    private val blockPos: BlockPos = BlockPos.ZERO
) : AbstractContainerMenu(FusionRegistries.FUSION_MENU_TYPE.get(), windowId) {

    /**
     * Client-side holder of the current ClientValidation record and its listener; the public
     * getter, begin, expire, apply and clear methods below all go through it.
     */
    private val clientValidationState = FusionClientValidationState()

    /**
     * Immutable record of one validation round for a base/donor pair. A change of status produces
     * a new copy rather than changing this one, and the pair of UUIDs identifies which request an
     * answer belongs to.
     */
    data class ClientValidation(
        val baseUuid: UUID,
        val donorUuid: UUID,
        val status: ClientValidationStatus,
        val message: Component = Component.empty(),
        val consumeSecondPokemon: Boolean? = null,
        val breedingRestrictions: FusionBreedingRestrictions = FusionBreedingRestrictions.NONE
    ) {
        // A PENDING record built by pending() leaves consumeSecondPokemon null, so only a record
        // that has received an actual VALID answer counts here.
        fun isResolvedValid(): Boolean =
            status == ClientValidationStatus.VALID && consumeSecondPokemon != null

        // Returns the resolved record, or null when the answer is for another pair. For example,
        // if the player switched donor after asking, the old response's donor UUID no longer
        // matches and the current record stays as it is.
        fun applyResponse(
            responseBaseUuid: UUID,
            responseDonorUuid: UUID,
            valid: Boolean,
            message: Component,
            consumeSecondPokemon: Boolean,
            breedingRestrictions: FusionBreedingRestrictions = FusionBreedingRestrictions.NONE
        ): ClientValidation? {
            if (baseUuid != responseBaseUuid || donorUuid != responseDonorUuid) {
                return null
            }
            return resolved(
                responseBaseUuid,
                responseDonorUuid,
                valid,
                message,
                consumeSecondPokemon,
                breedingRestrictions
            )
        }

        // Turns a timed-out request into INVALID only while it is still PENDING for the same pair.
        // It returns null if the pair differs or an answer has already arrived, so a late timeout
        // cannot overwrite a real result.
        fun expirePending(
            expiredBaseUuid: UUID,
            expiredDonorUuid: UUID,
            message: Component
        ): ClientValidation? {
            if (baseUuid != expiredBaseUuid || donorUuid != expiredDonorUuid) {
                return null
            }
            if (status != ClientValidationStatus.PENDING) {
                return null
            }
            // Because valid is false here, resolved() also resets the breeding restrictions to
            // NONE.
            return resolved(baseUuid, donorUuid, false, message, false)
        }

        companion object {
            fun pending(baseUuid: UUID, donorUuid: UUID): ClientValidation {
                return ClientValidation(baseUuid, donorUuid, ClientValidationStatus.PENDING)
            }

            /**
             * Picks VALID or INVALID from the flag and discards breeding restrictions when
             * invalid, so an INVALID record always carries NONE whatever argument is passed.
             */
            fun resolved(
                baseUuid: UUID,
                donorUuid: UUID,
                valid: Boolean,
                message: Component,
                consumeSecondPokemon: Boolean,
                breedingRestrictions: FusionBreedingRestrictions = FusionBreedingRestrictions.NONE
            ): ClientValidation {
                return ClientValidation(
                    baseUuid,
                    donorUuid,
                    if (valid) {
                        ClientValidationStatus.VALID
                    } else {
                        ClientValidationStatus.INVALID
                    },
                    message,
                    consumeSecondPokemon,
                    if (valid) breedingRestrictions else FusionBreedingRestrictions.NONE
                )
            }
        }
    }

    /**
     * PENDING between request and answer; VALID and INVALID only come from resolved().
     */
    enum class ClientValidationStatus {
        PENDING,
        VALID,
        INVALID
    }

    /**
     * Tracks which specific catalyst item was consumed, so it can be restored on rollback.
     */
    private data class ConsumedCatalyst(val slot: Int, val stack: ItemStack)

    /**
     * Null when the menu's player is not a ServerPlayer, as on the client. It is looked up once on
     * first use and then reused for the life of the menu, and server paths treat null like a
     * missing Pokemon.
     */
    private val partyStore: PlayerPartyStore? by lazy {
        (playerInventory.player as? ServerPlayer)?.let { player ->
            Cobblemon.storage.getParty(player)
        }
    }

    /**
     * Server-side constructor — position taken from the BlockEntity.
     */
    constructor(windowId: Int, playerInventory: Inventory, blockEntity: FusionBlockEntity) :
        this(windowId, playerInventory, blockEntity, blockEntity.blockPos)

    val clientValidation: ClientValidation? get() = clientValidationState.current

    fun setClientValidationListener(listener: Runnable?) {
        clientValidationState.setListener(listener)
    }

    fun clearClientValidation() {
        clientValidationState.clear()
    }

    /**
     * Answers a client's validation request. Past the ServerPlayer check, every path sends exactly
     * one payload, echoing both UUIDs and the current consumeSecondPokemon setting. A client-side
     * menu returns without sending anything.
     */
    fun handleValidationRequest(baseUuid: UUID, donorUuid: UUID) {
        val player = playerInventory.player as? ServerPlayer ?: return
        fun send(valid: Boolean, message: Component, breedingRestrictions: FusionBreedingRestrictions = FusionBreedingRestrictions.NONE) {
            Services.platform.sendToPlayer(
                player,
                FusionPayloads.FusionValidationResultPayload(
                    containerId,
                    baseUuid,
                    donorUuid,
                    valid,
                    FusionConfig.consumeSecondPokemon,
                    message,
                    breedingRestrictions
                )
            )
        }
        // The same Pokemon cannot be both base and donor; this is rejected before any party
        // lookup.
        if (baseUuid == donorUuid) {
            send(false, Component.translatable("message.cob_fusion.same_pokemon"))
            return
        }
        val store = partyStore
        // Both Pokemon must be in this player's party; a UUID not found there gets the
        // not-in-party message.
        val base = store?.get(baseUuid)
        val donor = store?.get(donorUuid)
        if (base == null || donor == null) {
            send(false, Component.translatable("message.cob_fusion.pokemon_not_in_party"))
            return
        }
        val validation = FusionValidator.validate(base, donor, player)
        // Restrictions are inherited only for a valid pair, matching resolved(), which drops them
        // on invalid answers anyway.
        val breedingRestrictions = if (validation.isValid) {
            FusionBreedingRestrictions.inherit(base.persistentData, donor.persistentData)
        } else {
            FusionBreedingRestrictions.NONE
        }
        send(
            validation.isValid,
            validation.message,
            breedingRestrictions
        )
    }

    /**
     * Same payload shape as the local send() in handleValidationRequest. Every call in this file
     * passes valid = false, so it carries performFusion's and reportCommitFailure's rejections
     * back to the client for that pair.
     */
    private fun sendResult(
        player: ServerPlayer,
        baseUuid: UUID,
        donorUuid: UUID,
        valid: Boolean,
        message: Component,
        breedingRestrictions: FusionBreedingRestrictions = FusionBreedingRestrictions.NONE
    ) {
        Services.platform.sendToPlayer(
            player,
            FusionPayloads.FusionValidationResultPayload(
                containerId,
                baseUuid,
                donorUuid,
                valid,
                FusionConfig.consumeSecondPokemon,
                message,
                breedingRestrictions
            )
        )
    }

    /**
     * Client-side hooks that forward to clientValidationState; the matching rules in
     * ClientValidation decide whether a late answer or a timeout changes the stored record.
     */
    fun beginValidation(baseUuid: UUID, donorUuid: UUID) {
        clientValidationState.begin(baseUuid, donorUuid)
    }

    fun expireValidation(baseUuid: UUID, donorUuid: UUID, message: Component) {
        clientValidationState.expire(baseUuid, donorUuid, message)
    }

    fun onValidationResult(
        baseUuid: UUID,
        donorUuid: UUID,
        valid: Boolean,
        consumeSecondPokemon: Boolean,
        message: Component,
        breedingRestrictions: FusionBreedingRestrictions
    ) {
        clientValidationState.applyResponse(
            baseUuid,
            donorUuid,
            valid,
            message,
            consumeSecondPokemon,
            breedingRestrictions
        )
    }

    /**
     * Performs the fusion operation on the server.
     * Re-validates the request, captures rollback snapshots and commits the changes
     * through FusionCommitCoordinator, which journals the transaction and rolls back on failure.
     */
    fun performFusion(
        baseUuid: UUID,
        donorUuid: UUID,
        selectedStat: Stats?,
        catalystMode: CatalystMode,
        expectedConsumeSecondPokemon: Boolean
    ) {
        // Only the server instance acts; on the client this method does nothing.
        val player = playerInventory.player as? ServerPlayer ?: return

        // The station must still be present and in reach before anything is looked up or changed.
        if (!stillValid(player)) {
            sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.station_unavailable")
            )
            return
        }

        // Sends an INVALID result for this exact pair, so the client can match it to its record.
        fun reject(message: Component) {
            sendResult(player, baseUuid, donorUuid, false, message)
        }

        if (baseUuid == donorUuid) {
            reject(Component.translatable("message.cob_fusion.same_pokemon"))
            return
        }

        val store = partyStore
        val pokemonA = store?.get(baseUuid)
        val pokemonB = store?.get(donorUuid)

        // The store == null test also lets Kotlin treat store as non-null for the commit below.
        if (pokemonA == null || pokemonB == null || store == null) {
            reject(Component.translatable("message.cob_fusion.pokemon_not_found"))
            return
        }

        // Validation runs again here, because the party may have changed since the client's
        // earlier check.
        val validation = FusionValidator.validate(pokemonA, pokemonB, player)
        if (!validation.isValid) {
            reject(validation.message)
            return
        }

        // The setting is read once; this value decides donor snapshots, the held-item return and
        // the transaction for the rest of the call.
        val consumeSecondPokemon = FusionConfig.consumeSecondPokemon
        // When requiresRenewedDonorConsent reports that the current setting and the client's
        // expectation call for fresh consent, nothing is changed. Instead, a VALID payload with
        // the current flag, a message naming the donor and the inherited restrictions goes back,
        // so the player can confirm again.
        if (requiresRenewedDonorConsent(consumeSecondPokemon, expectedConsumeSecondPokemon)) {
            Services.platform.sendToPlayer(
                player,
                FusionPayloads.FusionValidationResultPayload(
                    containerId,
                    baseUuid,
                    donorUuid,
                    true,
                    consumeSecondPokemon,
                    Component.translatable(
                        "message.cob_fusion.consumption_setting_changed",
                        pokemonB.getDisplayName()
                    ),
                    FusionBreedingRestrictions.inherit(pokemonA.persistentData, pokemonB.persistentData)
                )
            )
            return
        }

        // GOLD takes every IV, so a stat must not be given, while IRON and CORRUPTED need exactly
        // one. These rejections go to chat, not through a result payload.
        if (catalystMode == CatalystMode.GOLD && selectedStat != null) {
            player.displayClientMessage(Component.translatable("message.cob_fusion.invalid_gold_with_stat"), false)
            return
        }
        if (catalystMode != CatalystMode.GOLD && selectedStat == null) {
            player.displayClientMessage(Component.translatable("message.cob_fusion.stat_selection_required"), false)
            return
        }

        // A fusion that changes nothing is refused before any catalyst is spent.
        if (!checkIfFusionWouldChange(pokemonA, pokemonB, catalystMode, selectedStat)) {
            player.displayClientMessage(Component.translatable("message.cob_fusion.no_changes"), false)
            return
        }

        // === 1. Capture pre-mutation data ===
        val originalIVs = IVStore.from(pokemonA.ivs)
        // The donor's IVs are captured before any mutation and are kept in the transaction next to
        // the base's originals.
        val originalDonorIVs = IVStore.from(pokemonB.ivs)
        val originalAShiny = pokemonA.shiny
        // The base's current tracking data; restoreBaseTracking writes it back on rollback.
        val originalTrackingSnapshot = FusionTrackingSnapshot.capture(pokemonA.persistentData)
        // The difference between the inherited restrictions and the base's current data. When it
        // is null, both applyBaseMutation and restoreBaseTracking skip the breeding step.
        val breedingUpdate = FusionBreedingRestrictions
            .inherit(pokemonA.persistentData, pokemonB.persistentData)
            .changesTo(pokemonA.persistentData)
        // Only a consumed donor needs its slot. The coordinates must point at this very store
        // object (identity check) and hold a PartyPosition, because restoreDonor puts the donor
        // back into exactly this slot. Otherwise the call stops while nothing has changed yet.
        val donorPartyPosition = if (consumeSecondPokemon) {
            val coordinates = pokemonB.storeCoordinates.get()
            val position = coordinates?.position as? PartyPosition
            if (coordinates?.store !== store || position == null) {
                BrecherCobblemonFusion.LOGGER.error(
                    "Could not capture party position for donor Pokemon {}",
                    pokemonB.uuid
                )
                reject(Component.translatable("message.cob_fusion.donor_snapshot_failed"))
                return
            }
            position
        } else {
            null
        }

        // === 2. Calculate new IVs ===
        val calculatedIVs = checkNotNull(
            FusionLogic.previewIVs(
                IVStore.from(pokemonA.ivs),
                IVStore.from(pokemonB.ivs),
                catalystMode,
                selectedStat
            )
        )

        // Shiny transfer: GOLD mode with shiny B and non-shiny A → A becomes shiny
        val shouldBecomeShiny = catalystMode == CatalystMode.GOLD && pokemonB.shiny && !pokemonA.shiny
        // One timestamp serves both the transaction and the result tracking snapshot.
        val fusionTime = System.currentTimeMillis()
        // A missing count counts as 0, so a first fusion records 1; a stored 2 becomes 3.
        val originalFusionCount = originalTrackingSnapshot.fusionCount ?: 0
        // The tracking data the base will carry after success: the incremented count, the true
        // flag and the fusion time.
        val resultTrackingSnapshot = FusionTrackingSnapshot(
            originalFusionCount + 1,
            true,
            fusionTime
        )

        // Indices (in STAT_ORDER) of the stats whose IVs change
        val changedStats = FusionLogic.STAT_ORDER.mapIndexedNotNull { index, stat ->
            if (originalIVs.get(stat) != calculatedIVs.get(stat)) index else null
        }.toSet()

        // Full donor NBT, held item included, taken only when the donor will be removed from the
        // party.
        val fullDonorData: CompoundTag?
        if (consumeSecondPokemon) {
            // === 3. Snapshot for rollback before making irreversible changes. ===
            try {
                // Serialization uses the server's registries. If it fails, the call stops before
                // commit, so nothing has changed.
                val registryAccess = player.server.registryAccess()
                fullDonorData = pokemonB.saveToNBT(registryAccess, CompoundTag())
            } catch (e: Exception) {
                BrecherCobblemonFusion.LOGGER.error("Could not snapshot donor Pokemon ${pokemonB.uuid} for a safe rollback", e)
                reject(Component.translatable("message.cob_fusion.donor_snapshot_failed"))
                return
            }
        } else {
            fullDonorData = null
        }
        // The same snapshot with the held item removed. It is stored in the transaction and used
        // for recovery once the held item has already reached the player, so a restored donor does
        // not bring a second copy.
        val strippedDonorData = fullDonorData?.let { withoutReturnedHeldItem(it) }

        // The copy freezes the captured item, so later changes to the donor's own stack do not
        // alter what is delivered or compared. A donor that is kept yields EMPTY.
        val returnedDonorHeldItem = if (consumeSecondPokemon) pokemonB.heldItem().copy() else ItemStack.EMPTY
        // The captured count has to pass SingleItemDelivery.hasValidSourceCount before commit;
        // rejecting here leaves everything unchanged.
        if (!SingleItemDelivery.hasValidSourceCount(returnedDonorHeldItem.count)) {
            BrecherCobblemonFusion.LOGGER.error(
                "Refusing fusion with invalid donor held-item count {} for Pokemon {}",
                returnedDonorHeldItem.count,
                pokemonB.uuid
            )
            reject(Component.translatable("message.cob_fusion.invalid_donor_held_item"))
            return
        }

        // A fresh random ID keys the journal entry and is shown to the player if recovery fails.
        val transactionId = UUID.randomUUID()
        // Holds both the before and after state: IVs, shininess, tracking, breeding change and the
        // stripped donor snapshot.
        val transaction = FusionTransaction(
            transactionId,
            player.uuid,
            pokemonA.uuid,
            pokemonB.uuid,
            originalIVs,
            originalDonorIVs,
            calculatedIVs,
            fusionTime,
            consumeSecondPokemon,
            originalAShiny,
            mutation = FusionMutation(changedStats, shouldBecomeShiny),
            originalTracking = originalTrackingSnapshot,
            resultTracking = resultTrackingSnapshot,
            resultShiny = originalAShiny || shouldBecomeShiny,
            pokemon2Data = strippedDonorData,
            breedingChange = breedingUpdate
        )

        // All state-changing work happens inside these hooks, which the coordinator calls.
        val commitResult = FusionCommitCoordinator.commit(
            MenuFusionCommitEffects(
                player = player,
                party = store,
                base = pokemonA,
                donor = pokemonB,
                donorPosition = donorPartyPosition,
                catalystMode = catalystMode,
                selectedStat = selectedStat,
                calculatedIVs = calculatedIVs,
                willBeShiny = shouldBecomeShiny,
                originalIVs = originalIVs,
                originalShiny = originalAShiny,
                originalTracking = originalTrackingSnapshot,
                resultTracking = resultTrackingSnapshot,
                donorHeldItem = returnedDonorHeldItem,
                donorRecoveryData = fullDonorData,
                transaction = transaction,
                consumesDonor = consumeSecondPokemon
            )
        )
        // On failure, the outcome is reported and the menu stays open; the closing steps below run
        // only on Success.
        when (commitResult) {
            FusionCommitResult.Success -> Unit
            is FusionCommitResult.Failure -> {
                reportCommitFailure(player, baseUuid, donorUuid, catalystMode, transaction, commitResult)
                return
            }
        }

        // The sound plays at the station's position for everyone nearby, since the excluded player
        // argument is null.
        player.closeContainer()
        player.displayClientMessage(Component.translatable("message.cob_fusion.success", pokemonA.getDisplayName()), false)
        player.level().playSound(
            null, blockPos,
            SoundEvents.ENCHANTMENT_TABLE_USE,
            SoundSource.BLOCKS, 1.0f, 1.0f
        )
    }

    /**
     * Applies fused IVs according to the mode's target behavior.
     * GOLD: applies all 6 calculated IVs. IRON/CORRUPTED: applies only the selected stat.
     */
    private fun applyCalculatedIVs(pokemon: Pokemon, ivs: IVStore, catalystMode: CatalystMode, selectedStat: Stats?) {
        // For IRON or CORRUPTED with a null stat nothing is written; performFusion rejects that
        // combination before commit.
        when (catalystMode) {
            CatalystMode.GOLD -> {
                for (stat in FusionLogic.STAT_ORDER) {
                    pokemon.setIV(stat, ivs.get(stat))
                }
            }
            CatalystMode.IRON, CatalystMode.CORRUPTED -> {
                if (selectedStat != null) {
                    pokemon.setIV(selectedStat, ivs.get(selectedStat))
                }
            }
        }
    }

    /**
     * Inserts the stack into the player's inventory and drops any remainder.
     * A failed spawn deliberately leaves the stack untouched for caller rollback.
     */
    private fun giveOrDropItem(player: ServerPlayer, item: ItemStack): Boolean {
        // Inventory.add shrinks the given stack by what it stored, so an empty stack afterwards
        // means everything fit.
        player.inventory.add(item)

        if (item.isEmpty) return true

        // Drop whatever could not fit in the player's inventory.
        val droppedItem = item.copy()
        // A copy of the remainder is dropped at the player's position. The original keeps its
        // count until the spawn succeeds, so on false the caller still sees what was not
        // delivered.
        val droppedEntity = ItemEntity(
            player.level(),
            player.x,
            player.y,
            player.z,
            droppedItem
        )

        if (!player.level().addFreshEntity(droppedEntity)) return false

        // The stack is zeroed only after the entity exists, so the caller can tell from isEmpty
        // that everything was delivered.
        item.count = 0
        player.displayClientMessage(Component.translatable("message.cob_fusion.item_dropped", droppedItem.displayName), false)
        return true
    }

    /**
     * Sums the counts in every inventory slot whose stack has the same item and components as the
     * template. It gives the delivery helper the player's current total of the donor's held item.
     */
    private fun countMatchingItems(player: ServerPlayer, template: ItemStack): Int {
        var count = 0
        for (slot in 0 until player.inventory.containerSize) {
            val stack = player.inventory.getItem(slot)
            if (!stack.isEmpty && ItemStack.isSameItemSameComponents(stack, template)) {
                count += stack.count
            }
        }
        return count
    }

    /**
     * Removes one catalyst item and preserves its stack returned by Minecraft.
     */
    private fun consumeSpecificCatalyst(catalystMode: CatalystMode): ConsumedCatalyst? {
        // Each mode needs its own catalyst; slots are matched by item only, not by components.
        val requiredItem = when (catalystMode) {
            CatalystMode.GOLD -> FusionRegistries.GOLD_FUSION_CATALYST.get()
            CatalystMode.IRON -> FusionRegistries.IRON_FUSION_CATALYST.get()
            CatalystMode.CORRUPTED -> FusionRegistries.CORRUPTED_FUSION_CATALYST.get()
        }

        // Slots are searched in CatalystInventorySlots order, and the first slot holding the item
        // is used.
        val slot = CatalystInventorySlots.firstMatching { slotNumber ->
            val stack = playerInventory.getItem(slotNumber)
            !stack.isEmpty && stack.item == requiredItem
        } ?: return null

        // removeItem takes one item and returns it; an empty result means nothing was taken and
        // the catalyst counts as unavailable. Keeping both the slot and the stack lets
        // restoreCatalyst put that exact item back where it came from.
        val extracted = playerInventory.removeItem(slot, 1)
        if (extracted.isEmpty) return null
        return ConsumedCatalyst(slot, extracted)
    }

    private fun reportCommitFailure(
        player: ServerPlayer,
        baseUuid: UUID,
        donorUuid: UUID,
        catalystMode: CatalystMode,
        transaction: FusionTransaction,
        failure: FusionCommitResult.Failure,
    ) {
        // Logs the commit cause, then each recovery failure with its phase, all under the
        // transaction ID.
        failure.cause?.let { cause ->
            BrecherCobblemonFusion.LOGGER.error("Fusion {} failed during commit for player {}", transaction.id, player.uuid, cause)
        }
        failure.recoveryFailures.forEach { recoveryFailure ->
            BrecherCobblemonFusion.LOGGER.error(
                "Fusion {} recovery failed during {} for player {}",
                transaction.id,
                recoveryFailure.phase,
                player.uuid,
                recoveryFailure.cause
            )
        }

        // If any recovery failed, the player gets the transaction ID and the specific failure
        // reason is not reported.
        if (failure.recoveryFailures.isNotEmpty()) {
            sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.recovery_failed", transaction.id.toString())
            )
            return
        }

        when (failure.reason) {
            // A missing catalyst is reported in chat with a mode-specific message; the other
            // reasons go back as INVALID result payloads.
            FusionCommitFailure.CATALYST_UNAVAILABLE -> {
                val messageKey = when (catalystMode) {
                    CatalystMode.GOLD -> "message.cob_fusion.gold_catalyst_required"
                    CatalystMode.IRON -> "message.cob_fusion.iron_catalyst_required"
                    CatalystMode.CORRUPTED -> "message.cob_fusion.corrupted_catalyst_required"
                }
                player.displayClientMessage(Component.translatable(messageKey), false)
            }
            FusionCommitFailure.DONOR_REMOVAL_FAILED -> {
                sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.removal_failed"))
            }
            FusionCommitFailure.HELD_ITEM_RETURN_FAILED -> {
                sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.held_item_return_failed"))
            }
            FusionCommitFailure.EFFECT_EXCEPTION -> {
                sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.commit_failed"))
            }
        }
    }

    /**
     * One instance is built per performFusion call. It closes over the menu's inventory and helper
     * methods, and its constructor fields capture the before and after state. The four vars below
     * record progress, so restore hooks undo only what actually happened.
     */
    private inner class MenuFusionCommitEffects(
        private val player: ServerPlayer,
        private val party: PlayerPartyStore,
        private val base: Pokemon,
        private val donor: Pokemon,
        private val donorPosition: PartyPosition?,
        private val catalystMode: CatalystMode,
        private val selectedStat: Stats?,
        private val calculatedIVs: IVStore,
        private val willBeShiny: Boolean,
        private val originalIVs: IVStore,
        private val originalShiny: Boolean,
        private val originalTracking: FusionTrackingSnapshot,
        private val resultTracking: FusionTrackingSnapshot,
        private val donorHeldItem: ItemStack,
        private val donorRecoveryData: CompoundTag?,
        private val transaction: FusionTransaction,
        override val consumesDonor: Boolean
    ) : FusionCommitEffects {
        /**
         * Null means no catalyst was taken, or it has been fully returned.
         */
        private var consumedCatalyst: ConsumedCatalyst? = null
        /**
         * Set only when delivery succeeds; this selects the stripped rather than the full recovery
         * snapshot.
         */
        private var donorHeldItemDelivered = false
        /**
         * Cached decodes, so repeated recovery attempts decode each snapshot at most once.
         */
        private var decodedFullDonor: Pokemon? = null
        private var decodedStrippedDonor: Pokemon? = null

        override fun consumeCatalyst(): Boolean {
            consumedCatalyst = consumeSpecificCatalyst(catalystMode)
            return consumedCatalyst != null
        }

        /**
         * Sets the calculated IVs and the result tracking data. Shininess is only ever set to true
         * here, never cleared. The breeding change, when present, is followed by onChange(null).
         */
        override fun applyBaseMutation() {
            applyCalculatedIVs(base, calculatedIVs, catalystMode, selectedStat)
            if (willBeShiny) {
                base.shiny = true
            }
            resultTracking.applyTo(base.persistentData)
            transaction.breedingChange?.let { change ->
                change.applyResult(base.persistentData)
                base.onChange(null)
            }
        }

        override fun removeDonor(): Boolean {
            // Success needs both remove() to report true and no Pokemon with the donor's UUID left
            // in the party.
            return party.remove(donor) && party.none { it.uuid == donor.uuid }
        }

        override fun returnDonorHeldItem(): Boolean {
            // Delivery is refused if the donor's current held item no longer equals the captured
            // copy in item, components and count.
            val currentHeldItem = donor.heldItem()
            if (!heldItemMatchesCapture(currentHeldItem)) {
                BrecherCobblemonFusion.LOGGER.error(
                    "Donor held item changed before delivery for fusion {} and Pokemon {}",
                    transaction.id,
                    donor.uuid
                )
                return false
            }

            // Nothing was held, so there is nothing to hand over, and this counts as success.
            if (donorHeldItem.isEmpty) return true

            // These are written inside the lambdas below; the final value of fallbackSpawned
            // decides whether the drop message is shown.
            var fallbackEntity: ItemEntity? = null
            var fallbackSpawned = false
            // Every insert or spawn uses a fresh copy, so donorHeldItem is never changed. A spawn
            // counts as done if addFreshEntity returns true or the platform reports the entity as
            // added. entityCommitted checks again that the same entity is still present and not
            // removed.
            val result = SingleItemDelivery.deliver(
                countMatchingItems = { countMatchingItems(player, donorHeldItem) },
                addToInventory = { player.inventory.add(donorHeldItem.copy()) },
                spawnFallback = {
                    val entity = ItemEntity(
                        player.level(),
                        player.x,
                        player.y,
                        player.z,
                        donorHeldItem.copy()
                    )
                    fallbackEntity = entity
                    fallbackSpawned = player.serverLevel().addFreshEntity(entity) ||
                        Services.platform.isEntityAdded(player.serverLevel(), entity)
                    fallbackSpawned
                },
                fallbackIsPresent = {
                    val entity = fallbackEntity
                    fallbackSpawned = entity != null && !entity.isRemoved &&
                        Services.platform.isEntityAdded(this.player.serverLevel(), entity)
                    fallbackSpawned
                }
            )

            // DELIVERED marks the item as returned, which switches recovery to the stripped
            // snapshot; NOT_DELIVERED leaves the flag false.
            return when (result) {
                SingleItemDeliveryResult.DELIVERED -> {
                    donorHeldItemDelivered = true
                    if (fallbackSpawned) {
                        player.displayClientMessage(
                            Component.translatable("message.cob_fusion.item_dropped", donorHeldItem.displayName),
                            false
                        )
                    }
                    true
                }
                SingleItemDeliveryResult.NOT_DELIVERED -> false
            }
        }

        /**
         * After recording, the journal must actually hold the entry, or an IllegalStateException
         * is thrown.
         */
        override fun recordJournal() {
            FusionTransactionManager.recordTransaction(transaction, player.server)
            check(FusionTransactionManager.hasTransaction(transaction.id, player.server)) {
                "Transaction ${transaction.id} was not retained by the fusion journal"
            }
        }

        /**
         * An entry that is already absent is not an error; one that is present and cannot be
         * discarded throws.
         */
        override fun discardJournal() {
            if (FusionTransactionManager.hasTransaction(transaction.id, player.server) &&
                !FusionTransactionManager.discardTransaction(transaction.id, player.server)
            ) {
                error("Transaction ${transaction.id} remained in the fusion journal")
            }
        }

        /**
         * All six original values are written back whatever the mode, so every stat the fusion
         * touched is reverted.
         */
        override fun restoreBaseIVs() {
            for (stat in FusionLogic.STAT_ORDER) {
                base.setIV(stat, originalIVs.get(stat))
            }
        }

        override fun restoreBaseShiny() {
            base.shiny = originalShiny
        }

        /**
         * Writes back the original tracking data, then reverses the breeding change when there is
         * one, followed by onChange(null).
         */
        override fun restoreBaseTracking() {
            originalTracking.applyTo(base.persistentData)
            transaction.breedingChange?.let { change ->
                change.restoreOriginal(base.persistentData)
                base.onChange(null)
            }
        }

        /**
         * Puts a consumed donor back into its captured slot. If the slot still holds the original
         * donor, as isRetainedOriginal reports, or an instance matching the recovery candidate,
         * only the store coordinates are corrected. Otherwise the candidate is written into the
         * slot, which must be empty and the UUID absent from the party.
         */
        override fun restoreDonor() {
            if (!consumesDonor) return

            val position = donorPosition ?: error("Consumed donor has no captured party position")
            val currentAtPosition = party.get(position)
            if (currentAtPosition != null && DonorRecoverySelector.isRetainedOriginal(
                    currentAtPosition,
                    donor,
                    donorHeldItemDelivered
                ) { heldItemMatchesCapture(currentAtPosition.heldItem()) }
            ) {
                ensureStoreCoordinates(currentAtPosition, position)
                return
            }

            // The candidate comes from the full snapshot, or from the stripped one if the held
            // item was already delivered.
            val candidate = donorForRecovery()
            if (currentAtPosition != null && DonorRecoverySelector.isExpectedInstance(currentAtPosition, candidate)) {
                ensureStoreCoordinates(currentAtPosition, position)
                return
            }

            // Rather than duplicate the donor or overwrite another Pokemon, recovery throws when
            // the UUID sits in another slot or the slot is taken.
            check(party.none { it.uuid == candidate.uuid }) {
                "Donor ${candidate.uuid} reappeared in a different party position"
            }
            check(party.get(position) == null) {
                "Original donor position $position is occupied"
            }

            // If set throws but the slot nonetheless ends up holding the expected instance, the
            // donor counts as restored; otherwise the exception propagates.
            try {
                party.set(position, candidate)
            } catch (exception: Exception) {
                val committedAfterFailure = party.get(position)
                if (committedAfterFailure != null &&
                    DonorRecoverySelector.isExpectedInstance(committedAfterFailure, candidate)
                ) {
                    ensureStoreCoordinates(committedAfterFailure, position)
                    return
                }
                throw exception
            }
            // The write is checked by reading the slot back, then the coordinates are made to
            // match.
            val committed = party.get(position)
            check(committed != null && DonorRecoverySelector.isExpectedInstance(committed, candidate)) {
                "Donor ${candidate.uuid} was not restored to $position"
            }
            ensureStoreCoordinates(committed, position)
        }

        /**
         * Decodes lazily: the full snapshot when the item was not delivered, so the donor keeps
         * it, and the stripped one when it was, so no duplicate appears.
         */
        private fun donorForRecovery(): Pokemon {
            return DonorRecoverySelector.select(
                heldItemDelivered = donorHeldItemDelivered,
                decodeFullDonor = {
                    decodedFullDonor ?: checkNotNull(donorRecoveryData) {
                        "Consumed donor has no full recovery snapshot"
                    }.decodeRecoveryDonor(shouldRetainHeldItem = true).also { decodedFullDonor = it }
                },
                decodeStrippedDonor = {
                    decodedStrippedDonor ?: checkNotNull(transaction.pokemon2Data) {
                        "Delivered donor held item has no stripped recovery snapshot"
                    }.decodeRecoveryDonor(shouldRetainHeldItem = false).also { decodedStrippedDonor = it }
                }
            )
        }

        /**
         * Loads the snapshot into a new Pokemon using the server's registries. The UUID must match
         * the donor; a full snapshot must hold exactly the captured item, and a stripped one must
         * hold none.
         */
        private fun CompoundTag.decodeRecoveryDonor(shouldRetainHeldItem: Boolean): Pokemon {
            val recovered = Pokemon().loadFromNBT(player.server.registryAccess(), this)
            check(recovered.uuid == donor.uuid) {
                "Donor recovery snapshot UUID does not match ${donor.uuid}"
            }
            val recoveredHeldItem = recovered.heldItem()
            if (shouldRetainHeldItem) {
                check(heldItemMatchesCapture(recoveredHeldItem)) {
                    "Full donor recovery snapshot does not contain the captured held item"
                }
            } else {
                check(recoveredHeldItem.isEmpty) {
                    "Stripped donor recovery snapshot unexpectedly retained a held item"
                }
            }
            return recovered
        }

        /**
         * Both empty counts as a match and exactly one empty does not. Otherwise count, item and
         * components must all be equal; for example, a captured single berry does not match a
         * stack of two.
         */
        private fun heldItemMatchesCapture(candidate: ItemStack): Boolean {
            return if (candidate.isEmpty || donorHeldItem.isEmpty) {
                candidate.isEmpty && donorHeldItem.isEmpty
            } else {
                candidate.count == donorHeldItem.count &&
                    ItemStack.isSameItemSameComponents(candidate, donorHeldItem)
            }
        }

        /**
         * The store is compared by identity, so an equal but different store object does not
         * count.
         */
        private fun coordinatesAreCorrect(pokemon: Pokemon, position: PartyPosition): Boolean {
            val coordinates = pokemon.storeCoordinates.get()
            return coordinates != null && coordinates.store === party && coordinates.position == position
        }

        /**
         * Writes coordinates only when they are wrong. An exception from the write is swallowed if
         * the coordinates came out right anyway, and a final check throws if they are still stale.
         */
        private fun ensureStoreCoordinates(pokemon: Pokemon, position: PartyPosition) {
            if (coordinatesAreCorrect(pokemon, position)) return
            try {
                pokemon.storeCoordinates.set(StoreCoordinates(party, position))
            } catch (exception: Exception) {
                if (!coordinatesAreCorrect(pokemon, position)) {
                    throw exception
                }
            }
            check(coordinatesAreCorrect(pokemon, position)) {
                "Donor ${pokemon.uuid} has stale store coordinates after recovery"
            }
        }

        /**
         * Adds the consumed stack back into its original slot while that is empty or holds the
         * catalyst, else anywhere in the inventory; Inventory.add shrinks that same stack object
         * by what it stored. Any remainder goes through giveOrDropItem. The record is
         * cleared only once the stack is empty, so a repeated call retries only what is left.
         */
        override fun restoreCatalyst() {
            val catalyst = consumedCatalyst ?: return
            if (catalyst.stack.isEmpty) {
                consumedCatalyst = null
                return
            }

            try {
                // A slot-specific add grows whatever stack is there, so the original slot is used
                // only while it is empty or still holds the catalyst.
                val target = playerInventory.getItem(catalyst.slot)
                val slot = if (target.isEmpty || ItemStack.isSameItemSameComponents(target, catalyst.stack)) catalyst.slot else -1
                playerInventory.add(slot, catalyst.stack)
            } catch (exception: Exception) {
                // If the add threw but had already stored everything, the catalyst counts as
                // restored.
                if (catalyst.stack.isEmpty) {
                    consumedCatalyst = null
                    return
                }
                throw exception
            }
            if (!catalyst.stack.isEmpty && !giveOrDropItem(player, catalyst.stack)) {
                error("Catalyst remainder could not be restored to inventory or dropped")
            }
            if (catalyst.stack.isEmpty) {
                consumedCatalyst = null
            }
        }
    }

    /**
     * Returns whether the fusion would change anything on the base Pokemon.
     */
    private fun checkIfFusionWouldChange(pokemonA: Pokemon, pokemonB: Pokemon, catalystMode: CatalystMode, selectedStat: Stats?): Boolean {
        // Passes copies of both Pokemon's IVs and shiny flags, plus the mode and stat, to
        // FusionLogic.wouldChange and returns its answer unchanged.
        return FusionLogic.wouldChange(
            IVStore.from(pokemonA.ivs),
            pokemonA.shiny,
            IVStore.from(pokemonB.ivs),
            pokemonB.shiny,
            catalystMode,
            selectedStat
        )
    }

    /**
     * Shift-clicking moves nothing; this always returns EMPTY.
     */
    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    /**
     * A menu with no block entity always stays valid, and one whose block entity has no level
     * never does. Otherwise, the standard check requires the block at that position to still be
     * the fusion station and the player to be close enough.
     */
    override fun stillValid(player: Player): Boolean {
        val be = blockEntity ?: return true
        val level = be.level ?: return false
        return AbstractContainerMenu.stillValid(
            ContainerLevelAccess.create(level, be.blockPos),
            player,
            FusionRegistries.FUSION_STATION.get()
        )
    }

    companion object {
        /**
         * Factory method for menu creation without a BlockEntity.
         */
        fun create(windowId: Int, playerInventory: Inventory, blockPos: BlockPos): FusionMenu {
            // The block entity is null here, so stillValid always returns true for a menu built
            // this way.
            return FusionMenu(windowId, playerInventory, null, blockPos)
        }
    }
}
