/*
 * Runs the fusion station menu on both sides. On the client it keeps a ClientValidation record for
 * the chosen base/donor pair. On the server it validates a pair when asked and sends the verdict
 * back as a payload. It also runs performFusion: it re-checks the request, computes the result and
 * snapshots everything a rollback needs. It then hands the work to FusionCommitCoordinator.commit
 * through MenuFusionCommitEffects and reports success or failure. The effects object holds state
 * for one commit, such as the consumed catalyst and whether the donor's item was delivered, and
 * its restore methods depend on it.
 */
package net.galvalor.cob_fusion.menu

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.storage.StoreCoordinates
import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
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
import net.neoforged.neoforge.network.PacketDistributor
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.block.FusionBlockEntity
import net.galvalor.cob_fusion.config.FusionConfig
import net.galvalor.cob_fusion.fusion.CatalystMode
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
import net.galvalor.cob_fusion.fusion.ValidationResult
import net.galvalor.cob_fusion.fusion.requiresRenewedDonorConsent
import net.galvalor.cob_fusion.fusion.withoutReturnedHeldItem
import net.galvalor.cob_fusion.network.FusionPayloads
import java.util.UUID

/**
 * blockEntity is null when built by create, so stillValid then always returns true, and blockPos
 * comes from the opening buffer. The server constructor passes both the entity and its position.
 */
class FusionMenu(windowId: Int, private val playerInventory: Inventory, private val blockEntity: FusionBlockEntity? = null, private val blockPos: BlockPos = BlockPos.ZERO) : AbstractContainerMenu(BrecherCobblemonFusion.FUSION_MENU_TYPE.get(), windowId) {
    companion object {
        /**
         * Builds the menu from the open-screen buffer, which carries only the station position, so
         * this instance has no block entity.
         */
        fun create(windowId: Int, playerInventory: Inventory, buf: FriendlyByteBuf): FusionMenu {
            return FusionMenu(windowId, playerInventory, null, buf.readBlockPos())
        }
    }
    /**
     * Takes the position from the block entity itself, so the two can never disagree.
     */
    constructor(windowId: Int, playerInventory: Inventory, blockEntity: FusionBlockEntity) : this(windowId, playerInventory, blockEntity, blockEntity.blockPos)

    /**
     * Client copy of the last verdict for one base/donor pair. Keying it on both UUIDs lets a late
     * reply for an older selection be told apart from the current one.
     */
    data class ClientValidation(
        val baseUuid: UUID,
        val donorUuid: UUID,
        val status: ClientValidationStatus,
        val message: Component = Component.empty(),
        val consumeSecondPokemon: Boolean? = null,
    ) {
        // A pending entry has consumeSecondPokemon null, so only an entry built by resolved with a
        // VALID status passes.
        val isResolvedValid: Boolean
            get() = status == ClientValidationStatus.VALID && consumeSecondPokemon != null

        // Returns null when the reply's UUIDs differ from this entry's pair, so a reply for
        // another selection cannot overwrite it. A matching reply replaces the entry whatever its
        // current status is.
        fun applyResponse(
            responseBaseUuid: UUID,
            responseDonorUuid: UUID,
            valid: Boolean,
            message: Component,
            consumeSecondPokemon: Boolean,
        ): ClientValidation? =
            if (baseUuid == responseBaseUuid && donorUuid == responseDonorUuid) resolved(
                responseBaseUuid,
                responseDonorUuid,
                valid,
                message,
                consumeSecondPokemon,
            ) else null

        // Only a still-PENDING entry for the same pair is turned into an INVALID one, with
        // consumeSecondPokemon false. A resolved entry or a different pair yields null.
        fun expirePending(expiredBaseUuid: UUID, expiredDonorUuid: UUID, message: Component): ClientValidation? =
            if (baseUuid == expiredBaseUuid && donorUuid == expiredDonorUuid) {
                if (status != ClientValidationStatus.PENDING) null
                else resolved(baseUuid, donorUuid, valid = false, message = message, consumeSecondPokemon = false)
            } else null

        companion object {
            fun pending(baseUuid: UUID, donorUuid: UUID): ClientValidation =
                ClientValidation(baseUuid, donorUuid, ClientValidationStatus.PENDING)

            /**
             * Maps the boolean verdict onto VALID or INVALID and always records the consumption
             * setting, so the result has a non-null consumeSecondPokemon.
             */
            fun resolved(
                baseUuid: UUID,
                donorUuid: UUID,
                valid: Boolean,
                message: Component,
                consumeSecondPokemon: Boolean,
            ): ClientValidation = ClientValidation(
                baseUuid,
                donorUuid,
                if (valid) ClientValidationStatus.VALID else ClientValidationStatus.INVALID,
                message,
                consumeSecondPokemon,
            )
        }
    }

    enum class ClientValidationStatus {
        PENDING,
        VALID,
        INVALID,
    }

    /**
     * Holds the current ClientValidation and an optional listener. The validation methods below
     * only delegate to it.
     */
    private val clientValidationState = FusionClientValidationState()

    val clientValidation: ClientValidation?
        get() = clientValidationState.current

    fun setClientValidationListener(listener: Runnable?) = clientValidationState.setListener(listener)

    fun clearClientValidation() = clientValidationState.clear()

    /**
     * Resolved once per menu, and only for a ServerPlayer. On the client it stays null, so party
     * lookups there find nothing.
     */
    private val partyStore: PlayerPartyStore? by lazy {
        (playerInventory.player as? ServerPlayer)?.let { Cobblemon.storage.getParty(it) }
    }

    /**
     * With no block entity this returns true. A block entity with no level makes the menu invalid.
     * Otherwise the standard container-level check is applied against the fusion station block at
     * the entity's position.
     */
    override fun stillValid(player: Player): Boolean {
        val be = blockEntity ?: return true
        val level = be.level ?: return false
        return stillValid(ContainerLevelAccess.create(level, be.blockPos), player, BrecherCobblemonFusion.FUSION_STATION.get())
    }

    /**
     * Shift-click never moves anything in this menu.
     */
    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    // serverside validation requested by client
    fun handleValidationRequest(baseUuid: UUID, donorUuid: UUID) {
        // Only answers on the server. A client instance ignores the request silently.
        val player = playerInventory.player as? ServerPlayer ?: return
        val result = validateSelection(baseUuid, donorUuid, player)
        sendResult(player, baseUuid, donorUuid, result.isValid, result.message)
    }

    /**
     * Checks run cheapest first: the same UUID twice, then whether both are in the party, and only
     * then the full FusionValidator rules.
     */
    private fun validateSelection(baseUuid: UUID, donorUuid: UUID, player: ServerPlayer): ValidationResult {
        if (baseUuid == donorUuid) {
            return ValidationResult(false, Component.translatable("message.cob_fusion.same_pokemon"))
        }
        val base = partyStore?.get(baseUuid)
        val donor = partyStore?.get(donorUuid)
        if (base == null || donor == null) {
            return ValidationResult(false, Component.translatable("message.cob_fusion.pokemon_not_in_party"))
        }
        return FusionValidator.validate(base, donor, player)
    }

    /**
     * Every verdict carries this menu's containerId and the consumption setting as read at send
     * time. The client can then compare that setting with what performFusion later checks.
     */
    private fun sendResult(
        player: ServerPlayer,
        baseUuid: UUID,
        donorUuid: UUID,
        valid: Boolean,
        message: Component
    ) {
        // The consumeSecondPokemon flag sent here is the value a client later passes back as
        // expectedConsumeSecondPokemon.
        PacketDistributor.sendToPlayer(
            player,
            FusionPayloads.FusionValidationResultPayload(
                containerId,
                baseUuid,
                donorUuid,
                valid,
                FusionConfig.consumeSecondPokemon,
                message,
            )
        )
    }

    /**
     * Client side: marks the pair as pending before the request is answered.
     */
    fun beginValidation(baseUuid: UUID, donorUuid: UUID) {
        clientValidationState.begin(baseUuid, donorUuid)
    }

    /**
     * Client side: only a pending entry for this exact pair is turned invalid, so a verdict that
     * has already arrived is kept.
     */
    fun expireValidation(baseUuid: UUID, donorUuid: UUID, message: Component) {
        clientValidationState.expire(baseUuid, donorUuid, message)
    }

    // client
    fun onValidationResult(
        baseUuid: UUID,
        donorUuid: UUID,
        valid: Boolean,
        consumeSecondPokemon: Boolean,
        message: Component,
    ) {
        clientValidationState.applyResponse(baseUuid, donorUuid, valid, message, consumeSecondPokemon)
    }

    /**
     * Server entry point for a fusion request. Every guard runs before any state changes, and the
     * first failing guard ends the call. The commit itself, with its catalyst use, mutation and
     * donor removal, happens only in FusionCommitCoordinator.commit.
     */
    fun performFusion(
        baseUuid: UUID,
        donorUuid: UUID,
        selectedStat: com.cobblemon.mod.common.api.pokemon.stats.Stats?,
        catalystMode: CatalystMode,
        expectedConsumeSecondPokemon: Boolean,
    ) {
        val player = playerInventory.player as? ServerPlayer ?: return
        // The station is checked first, so a player who walked away or whose station broke is
        // refused before any lookups.
        if (!stillValid(player)) {
            sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.station_unavailable"))
            return
        }

        if (baseUuid == donorUuid) {
            sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.same_pokemon"))
            return
        }

        // Both Pokemon are looked up again by UUID, because the party may have changed since the
        // client validated the pair.
        val p1 = partyStore?.get(baseUuid)
        val p2 = partyStore?.get(donorUuid)
        if (p1 == null || p2 == null) {
            sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.pokemon_not_found"))
            return
        }
        val store = partyStore
        if (store == null) {
            sendResult(player, baseUuid, donorUuid, false, Component.translatable("message.cob_fusion.pokemon_not_found"))
            return
        }

        // Validation is repeated on the server, so a stale or forged client verdict cannot skip
        // the rules.
        val validation = FusionValidator.validate(p1, p2, player)
        if (!validation.isValid) {
            sendResult(player, baseUuid, donorUuid, false, validation.message)
            return
        }

        // The setting is read now, not taken from the client. requiresRenewedDonorConsent compares
        // it with the value the client last saw.
        val donorWillBeConsumed = FusionConfig.consumeSecondPokemon
        if (requiresRenewedDonorConsent(donorWillBeConsumed, expectedConsumeSecondPokemon)) {
            // Sent as valid = true with an explanatory message, so the pair stays selectable but
            // the player must confirm again under the current setting.
            sendResult(
                player,
                baseUuid,
                donorUuid,
                true,
                Component.translatable("message.cob_fusion.consumption_setting_changed", p2.getDisplayName()),
            )
            return
        }

        // A GOLD catalyst takes no stat, while IRON and CORRUPTED need one. These refusals go to
        // chat and not through sendResult, so the client's validation entry is left as it was.
        if (catalystMode == CatalystMode.GOLD && selectedStat != null) {
            player.displayClientMessage(Component.translatable("message.cob_fusion.invalid_gold_with_stat"), false)
            return
        }
        if (catalystMode != CatalystMode.GOLD && selectedStat == null) {
            player.displayClientMessage(Component.translatable("message.cob_fusion.stat_selection_required"), false)
            return
        }

        // A fusion that would change nothing is refused before any snapshot, catalyst use or
        // journal entry.
        if (!checkIfFusionWouldChange(p1, p2, catalystMode, selectedStat)) {
            player.displayClientMessage(Component.translatable("message.cob_fusion.no_changes"), false)
            return
        }

        // Originals are captured before any mutation. The transaction and the restore methods both
        // rely on these values.
        val p1OriginalIVs = IVStore.from(p1.ivs)
        val p2OriginalIVs = IVStore.from(p2.ivs)
        val p1WasShiny = p1.shiny
        val originalTracking = FusionTrackingSnapshot.capture(p1.persistentData)
        // The donor's exact party slot is recorded only when it will be consumed. The coordinates
        // must point at this very store object (identity, not equality), because restoreDonor puts
        // the donor back there.
        val donorPosition = if (donorWillBeConsumed) {
            val coordinates = p2.storeCoordinates.get()
            val position = coordinates?.position as? PartyPosition
            if (coordinates?.store !== store || position == null) {
                BrecherCobblemonFusion.LOGGER.error("Could not capture party position for donor Pokemon {}", p2.uuid)
                sendResult(
                    player,
                    baseUuid,
                    donorUuid,
                    false,
                    Component.translatable("message.cob_fusion.donor_snapshot_failed"),
                )
                return
            }
            position
        } else {
            null
        }

        // previewIVs returning null here throws IllegalStateException and aborts before anything
        // has been changed.
        val calculatedIVs = checkNotNull(
            FusionLogic.previewIVs(
                IVStore.from(p1.ivs),
                IVStore.from(p2.ivs),
                catalystMode,
                selectedStat,
            )
        )
        // Shininess is gained only with GOLD when the donor is shiny and the base is not. A base
        // that is already shiny gains nothing.
        val willBeShiny = catalystMode == CatalystMode.GOLD && p2.shiny && !p1.shiny

        // One timestamp is shared by the journal entry and the tracking data, so the two agree.
        val transactionTimestamp = System.currentTimeMillis()
        // A missing count counts as 0. A first fusion records 1, and a base with count 2 records
        // 3.
        val resultTracking = FusionTrackingSnapshot(
            fusionCount = (originalTracking.fusionCount ?: 0) + 1,
            hasBeenFused = true,
            lastModified = transactionTimestamp,
        )
        // Records the STAT_ORDER indices whose IV actually differs. If only the third stat in
        // STAT_ORDER changes, the set is {2}.
        val mutation = FusionMutation(
            statsChanged = FusionLogic.STAT_ORDER.mapIndexedNotNull { index, stat ->
                index.takeIf { p1OriginalIVs.get(stat) != calculatedIVs.get(stat) }
            }.toSet(),
            gainedShiny = willBeShiny,
        )

        // A full NBT snapshot of the donor, held item included, taken only when the donor will be
        // consumed. A failure here aborts while nothing has been touched.
        val donorRecoveryData = if (donorWillBeConsumed) {
            try {
                p2.saveToNBT(player.server.registryAccess(), CompoundTag())
            } catch (failure: Exception) {
                BrecherCobblemonFusion.LOGGER.error(
                    "Could not snapshot donor Pokemon ${p2.uuid} for a safe rollback",
                    failure,
                )
                sendResult(
                    player,
                    baseUuid,
                    donorUuid,
                    false,
                    Component.translatable("message.cob_fusion.donor_snapshot_failed"),
                )
                return
            }
        } else {
            null
        }
        // The journal keeps the copy without the held item. The full copy stays in the effects, so
        // a rollback can choose between them depending on whether the item was handed out.
        val retainedRecoveryData = donorRecoveryData?.withoutReturnedHeldItem()

        // A copy of the donor's item is taken, so later changes to the donor's own stack cannot
        // alter what is owed. A donor that is kept yields EMPTY.
        val p2Item = if (donorWillBeConsumed) p2.heldItem().copy() else ItemStack.EMPTY
        if (!SingleItemDelivery.hasValidSourceCount(p2Item.count)) {
            BrecherCobblemonFusion.LOGGER.error(
                "Refusing fusion with invalid donor held-item count {} for Pokemon {}",
                p2Item.count,
                p2.uuid,
            )
            sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.invalid_donor_held_item"),
            )
            return
        }

        val transactionId = UUID.randomUUID()
        // The journal entry holds both originals, the result and the stripped donor snapshot, so
        // the fusion can be identified and examined from the journal.
        val transaction = FusionTransaction(
            id = transactionId,
            playerUuid = player.uuid,
            pokemon1Uuid = p1.uuid,
            pokemon2Uuid = p2.uuid,
            pokemon1OriginalIVs = p1OriginalIVs,
            pokemon2OriginalIVs = p2OriginalIVs,
            resultIVs = calculatedIVs,
            timestamp = transactionTimestamp,
            consumedPokemon2 = donorWillBeConsumed,
            wasShiny1 = p1WasShiny,
            mutation = mutation,
            originalTracking = originalTracking,
            resultTracking = resultTracking,
            resultShiny = p1WasShiny || willBeShiny,
            pokemon2Data = retainedRecoveryData,
        )

        // Bundles everything the commit steps and their rollbacks need. One instance is built for
        // each request, so its progress fields start fresh.
        val effects = MenuFusionCommitEffects(
            player = player,
            party = store,
            base = p1,
            donor = p2,
            donorPosition = donorPosition,
            catalystMode = catalystMode,
            selectedStat = selectedStat,
            calculatedIVs = calculatedIVs,
            willBeShiny = willBeShiny,
            originalIVs = p1OriginalIVs,
            originalShiny = p1WasShiny,
            originalTracking = originalTracking,
            resultTracking = resultTracking,
            donorHeldItem = p2Item,
            donorRecoveryData = donorRecoveryData,
            transaction = transaction,
            consumesDonor = donorWillBeConsumed,
        )

        // On success the menu is closed first, then the player is told. The sound plays at the
        // station; a null player argument sends it to everyone nearby.
        when (val result = FusionCommitCoordinator.commit(effects)) {
            FusionCommitResult.Success -> {
                player.closeContainer()
                player.displayClientMessage(
                    Component.translatable("message.cob_fusion.success", p1.getDisplayName()),
                    false
                )
                player.level().playSound(
                    null,
                    blockPos,
                    SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.BLOCKS,
                    1.0f,
                    1.0f
                )
            }
            is FusionCommitResult.Failure -> reportCommitFailure(
                player = player,
                baseUuid = baseUuid,
                donorUuid = donorUuid,
                catalystMode = catalystMode,
                transaction = transaction,
                failure = result,
            )
        }
    }

    /**
     * GOLD writes all stats from the result. IRON and CORRUPTED write only the selected stat, and
     * nothing at all when none is given.
     */
    private fun applyCalculatedIVs(
        pokemon: com.cobblemon.mod.common.pokemon.Pokemon,
        ivs: IVStore,
        catalystMode: CatalystMode,
        selectedStat: com.cobblemon.mod.common.api.pokemon.stats.Stats?,
    ) {
        when (catalystMode) {
            CatalystMode.GOLD -> FusionLogic.STAT_ORDER.forEach { stat ->
                pokemon.setIV(stat, ivs.get(stat))
            }
            CatalystMode.IRON, CatalystMode.CORRUPTED -> if (selectedStat != null) {
                pokemon.setIV(selectedStat, ivs.get(selectedStat))
            }
        }
    }

    /**
     * Inventory.add shrinks item by what it inserted, so an empty item means it all fit. Any
     * remainder is dropped as a copy at the player's feet. Only on a successful spawn is item
     * zeroed, so the caller can read the count as what is still owed. A failed spawn leaves the
     * count and returns false.
     */
    private fun giveOrDropItem(player: ServerPlayer, item: ItemStack): Boolean {
        player.inventory.add(item)
        if (item.isEmpty) {
            return true
        }

        val dropped = item.copy()
        val itemEntity = ItemEntity(player.level(), player.x, player.y, player.z, dropped)
        if (!player.level().addFreshEntity(itemEntity)) {
            return false
        }
        item.count = 0
        player.displayClientMessage(
            Component.translatable("message.cob_fusion.item_dropped", dropped.displayName),
            false
        )
        return true
    }

    /**
     * Sums the counts of every stack of the same item with the same components. A template of 1
     * sitting beside a matching stack of 15 yields 16.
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
     * Matches on the item alone, not its components. Exactly one item is taken from the first
     * matching slot that CatalystInventorySlots yields. The slot is returned with the stack so
     * restoreCatalyst can put it back there.
     */
    private fun consumeSpecificCatalyst(catalystMode: CatalystMode): ConsumedCatalyst? {
        val requiredItem = when (catalystMode) {
            CatalystMode.GOLD -> BrecherCobblemonFusion.GOLD_FUSION_CATALYST.get()
            CatalystMode.IRON -> BrecherCobblemonFusion.IRON_FUSION_CATALYST.get()
            CatalystMode.CORRUPTED -> BrecherCobblemonFusion.CORRUPTED_FUSION_CATALYST.get()
        }

        val slot = CatalystInventorySlots.firstMatching { index ->
            val stack = playerInventory.getItem(index)
            !stack.isEmpty && stack.item == requiredItem
        } ?: return null

        // A removal that produced nothing counts as no catalyst, so consumeCatalyst reports
        // failure and nothing needs restoring.
        val removed = playerInventory.removeItem(slot, 1)
        return if (removed.isEmpty) null else ConsumedCatalyst(slot, removed)
    }

    /**
     * stack starts as the single removed item. restoreCatalyst shrinks it as it hands the item
     * back, so its count is whatever is still owed.
     */
    private data class ConsumedCatalyst(val slot: Int, val stack: ItemStack)

    /**
     * Every cause and recovery failure is logged with the transaction id. A failed recovery
     * outranks the commit failure reason, and the id is shown to the player so the journal entry
     * can be found.
     */
    private fun reportCommitFailure(
        player: ServerPlayer,
        baseUuid: UUID,
        donorUuid: UUID,
        catalystMode: CatalystMode,
        transaction: FusionTransaction,
        failure: FusionCommitResult.Failure,
    ) {
        failure.cause?.let {
            BrecherCobblemonFusion.LOGGER.error("Fusion {} failed during commit for player {}", transaction.id, player.uuid, it)
        }
        failure.recoveryFailures.forEach { recoveryFailure ->
            BrecherCobblemonFusion.LOGGER.error(
                "Fusion {} recovery failed during {} for player {}",
                transaction.id,
                recoveryFailure.phase,
                player.uuid,
                recoveryFailure.cause,
            )
        }

        if (failure.recoveryFailures.isNotEmpty()) {
            sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.recovery_failed", transaction.id.toString()),
            )
            return
        }

        /**
         * CATALYST_UNAVAILABLE goes only to chat and leaves the client's verdict alone. The other
         * reasons go through sendResult and mark the pair invalid on the client.
         */
        when (failure.reason) {
            FusionCommitFailure.CATALYST_UNAVAILABLE -> {
                val key = when (catalystMode) {
                    CatalystMode.GOLD -> "message.cob_fusion.gold_catalyst_required"
                    CatalystMode.IRON -> "message.cob_fusion.iron_catalyst_required"
                    CatalystMode.CORRUPTED -> "message.cob_fusion.corrupted_catalyst_required"
                }
                player.displayClientMessage(Component.translatable(key), false)
            }
            FusionCommitFailure.DONOR_REMOVAL_FAILED -> sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.removal_failed"),
            )
            FusionCommitFailure.HELD_ITEM_RETURN_FAILED -> sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.held_item_return_failed"),
            )
            FusionCommitFailure.EFFECT_EXCEPTION -> sendResult(
                player,
                baseUuid,
                donorUuid,
                false,
                Component.translatable("message.cob_fusion.commit_failed"),
            )
        }
    }

    /**
     * Works on IVStore copies, so asking whether anything would change never touches either
     * Pokemon.
     */
    private fun checkIfFusionWouldChange(
        p1: com.cobblemon.mod.common.pokemon.Pokemon,
        p2: com.cobblemon.mod.common.pokemon.Pokemon,
        catalystMode: CatalystMode,
        selectedStat: com.cobblemon.mod.common.api.pokemon.stats.Stats?
    ): Boolean = FusionLogic.wouldChange(
        IVStore.from(p1.ivs),
        p1.shiny,
        IVStore.from(p2.ivs),
        p2.shiny,
        catalystMode,
        selectedStat,
    )

    /**
     * The steps FusionCommitCoordinator calls to do and undo a fusion. As an inner class it uses
     * the menu's helpers and playerInventory. Its mutable fields record how far the commit got,
     * which the restore methods read.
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
        override val consumesDonor: Boolean,
    ) : FusionCommitEffects {
        // Stays null until a catalyst is actually removed. restoreCatalyst clears it once the item
        // is fully back, so a second restore does nothing.
        private var consumedCatalyst: ConsumedCatalyst? = null
        // Set only on a DELIVERED result. It tells recovery that the donor must come back without
        // its item, so the item is not duplicated.
        private var donorHeldItemDelivered = false
        // Decoded snapshots are cached so a repeated restore reuses the same Pokemon instance,
        // which isExpectedInstance can then recognise in the party.
        private var decodedFullDonor: Pokemon? = null
        private var decodedStrippedDonor: Pokemon? = null

        override fun consumeCatalyst(): Boolean {
            consumedCatalyst = consumeSpecificCatalyst(catalystMode)
            return consumedCatalyst != null
        }

        override fun applyBaseMutation() {
            applyCalculatedIVs(base, calculatedIVs, catalystMode, selectedStat)
            if (willBeShiny) {
                base.shiny = true
            }
            resultTracking.applyTo(base.persistentData)
        }

        // party.remove returning true is not enough on its own: no party member may still carry
        // the donor's UUID.
        override fun removeDonor(): Boolean = party.remove(donor) && party.none { it.uuid == donor.uuid }

        // Refuses to deliver when the donor's item no longer matches the captured copy, since the
        // item might otherwise be handed out twice or wrongly. An empty capture counts as success
        // with nothing to give.
        override fun returnDonorHeldItem(): Boolean {
            val currentHeldItem = donor.heldItem()
            if (!heldItemMatchesCapture(currentHeldItem)) {
                BrecherCobblemonFusion.LOGGER.error(
                    "Donor held item changed before delivery for fusion {} and Pokemon {}",
                    transaction.id,
                    donor.uuid,
                )
                return false
            }
            if (donorHeldItem.isEmpty) {
                return true
            }

            var deliveryEntity: ItemEntity? = null
            var deliveredByDrop = false
            // Each insert or spawn uses a fresh copy, so the captured stack stays intact for later
            // checks. spawnFallback and fallbackIsPresent both update deliveredByDrop, which
            // decides whether the player is told the item was dropped.
            val result = SingleItemDelivery.deliver(
                countMatchingItems = { countMatchingItems(player, donorHeldItem) },
                addToInventory = { player.inventory.add(donorHeldItem.copy()) },
                spawnFallback = {
                    val entity = ItemEntity(
                        player.level(),
                        player.x,
                        player.y,
                        player.z,
                        donorHeldItem.copy(),
                    )
                    deliveryEntity = entity
                    deliveredByDrop = player.level().addFreshEntity(entity) || entity.isAddedToLevel
                    deliveredByDrop
                },
                fallbackIsPresent = {
                    val entity = deliveryEntity
                    deliveredByDrop = entity != null && !entity.isRemoved &&
                        (entity.isAddedToLevel || player.serverLevel().getEntity(entity.uuid) === entity)
                    deliveredByDrop
                },
            )
            return when (result) {
                SingleItemDeliveryResult.DELIVERED -> {
                    donorHeldItemDelivered = true
                    if (deliveredByDrop) {
                        player.displayClientMessage(
                            Component.translatable("message.cob_fusion.item_dropped", donorHeldItem.displayName),
                            false,
                        )
                    }
                    true
                }
                SingleItemDeliveryResult.NOT_DELIVERED -> false
            }
        }

        // Throws unless the journal still holds the entry after recording, so a commit never goes
        // ahead unjournaled.
        override fun recordJournal() {
            FusionTransactionManager.recordTransaction(transaction, player.server)
            check(FusionTransactionManager.hasTransaction(transaction.id, player.server)) {
                "Transaction ${transaction.id} was not retained by the fusion journal"
            }
        }

        // A missing entry is a no-op, so discarding twice is harmless. An entry that exists but
        // fails to discard throws.
        override fun discardJournal() {
            if (FusionTransactionManager.hasTransaction(transaction.id, player.server)) {
                check(FusionTransactionManager.discardTransaction(transaction.id, player.server)) {
                    "Transaction ${transaction.id} remained in the fusion journal"
                }
            }
        }

        // Writes back every stat, even when only one was changed, so the base ends up exactly as
        // captured.
        override fun restoreBaseIVs() {
            FusionLogic.STAT_ORDER.forEach { stat -> base.setIV(stat, originalIVs.get(stat)) }
        }

        override fun restoreBaseShiny() {
            base.shiny = originalShiny
        }

        override fun restoreBaseTracking() {
            originalTracking.applyTo(base.persistentData)
        }

        // Puts a consumed donor back in its captured slot, in this order. If the slot still holds
        // the original, only its coordinates are fixed. If it holds the recovery instance already
        // placed, the same happens. Otherwise the donor's UUID must be absent elsewhere and the
        // slot empty before the decoded copy is set. A failed set is accepted only if the copy
        // landed anyway, and the end state is always checked.
        override fun restoreDonor() {
            if (!consumesDonor) {
                return
            }

            val position = donorPosition ?: error("Consumed donor has no captured party position")

            val currentAtPosition = party.get(position)
            if (
                currentAtPosition != null &&
                DonorRecoverySelector.isRetainedOriginal(
                    currentAtPosition,
                    donor,
                    donorHeldItemDelivered,
                ) { heldItemMatchesCapture(currentAtPosition.heldItem()) }
            ) {
                ensureStoreCoordinates(currentAtPosition, position)
                return
            }

            val restoredDonor = donorForRecovery()
            if (
                currentAtPosition != null &&
                DonorRecoverySelector.isExpectedInstance(currentAtPosition, restoredDonor)
            ) {
                ensureStoreCoordinates(currentAtPosition, position)
                return
            }

            check(party.none { it.uuid == restoredDonor.uuid }) {
                "Donor ${restoredDonor.uuid} reappeared in a different party position"
            }
            check(party.get(position) == null) {
                "Original donor position $position is occupied"
            }

            // set may throw after partly placing the donor, so the slot is re-read before the
            // failure is treated as real.
            try {
                party.set(position, restoredDonor)
            } catch (failure: Exception) {
                val current = party.get(position)
                if (
                    current != null &&
                    DonorRecoverySelector.isExpectedInstance(current, restoredDonor)
                ) {
                    ensureStoreCoordinates(current, position)
                    return
                }
                throw failure
            }

            val current = party.get(position)
            check(
                current != null &&
                    DonorRecoverySelector.isExpectedInstance(current, restoredDonor)
            ) {
                "Donor ${restoredDonor.uuid} was not restored to $position"
            }
            ensureStoreCoordinates(current, position)
        }

        // DonorRecoverySelector.select receives the delivery flag and two decoders. The full
        // decoder reads the effects' own snapshot, and the stripped decoder reads the journal's
        // copy. Each decodes at most once and caches its result.
        private fun donorForRecovery(): Pokemon =
            DonorRecoverySelector.select(
                heldItemDelivered = donorHeldItemDelivered,
                decodeFullDonor = {
                    decodedFullDonor ?: run {
                        val data = donorRecoveryData
                            ?: error("Consumed donor has no full recovery snapshot")
                        val decoded = decodeRecoveryDonor(data, retainHeldItem = true)
                        decodedFullDonor = decoded
                        decoded
                    }
                },
                decodeStrippedDonor = {
                    decodedStrippedDonor ?: run {
                        val data = transaction.pokemon2Data
                            ?: error("Delivered donor held item has no stripped recovery snapshot")
                        val decoded = decodeRecoveryDonor(data, retainHeldItem = false)
                        decodedStrippedDonor = decoded
                        decoded
                    }
                },
            )

        // A snapshot must carry the donor's UUID. The full one must hold exactly the captured
        // item, and the stripped one must hold none. Any mismatch throws instead of returning a
        // wrong donor.
        private fun decodeRecoveryDonor(data: CompoundTag, retainHeldItem: Boolean): Pokemon {
            val decoded = Pokemon().loadFromNBT(player.server.registryAccess(), data)
            check(decoded.uuid == donor.uuid) {
                "Donor recovery snapshot UUID does not match ${donor.uuid}"
            }
            val restoredHeldItem = decoded.heldItem()
            if (retainHeldItem) {
                check(heldItemMatchesCapture(restoredHeldItem)) {
                    "Full donor recovery snapshot does not contain the captured held item"
                }
            } else {
                check(restoredHeldItem.isEmpty) {
                    "Stripped donor recovery snapshot unexpectedly retained a held item"
                }
            }
            return decoded
        }

        // Two empty stacks match, and one empty against one filled does not. Otherwise counts and
        // components must agree: a capture of 3 matches 3 of the same item but not 2.
        private fun heldItemMatchesCapture(candidate: ItemStack): Boolean =
            if (candidate.isEmpty || donorHeldItem.isEmpty) {
                candidate.isEmpty && donorHeldItem.isEmpty
            } else {
                candidate.count == donorHeldItem.count &&
                    ItemStack.isSameItemSameComponents(candidate, donorHeldItem)
            }

        // Coordinates must name this very party object and the captured slot. A failing set is
        // tolerated only if the coordinates are correct anyway. The final check throws if they are
        // still wrong.
        private fun ensureStoreCoordinates(pokemon: Pokemon, position: PartyPosition) {
            fun coordinatesMatch(): Boolean {
                val coordinates = pokemon.storeCoordinates.get()
                return coordinates != null &&
                    coordinates.store === party &&
                    coordinates.position == position
            }

            if (!coordinatesMatch()) {
                try {
                    pokemon.storeCoordinates.set(
                        StoreCoordinates(party, position)
                    )
                } catch (failure: Exception) {
                    if (!coordinatesMatch()) {
                        throw failure
                    }
                }
            }
            check(coordinatesMatch()) {
                "Donor ${pokemon.uuid} has stale store coordinates after recovery"
            }
        }

        // Safe to call again: with no catalyst recorded, or an already emptied stack, it returns
        // at once.
        override fun restoreCatalyst() {
            val consumed = consumedCatalyst ?: return
            if (consumed.stack.isEmpty) {
                consumedCatalyst = null
                return
            }

            try {
                // Inventory.add shrinks the passed stack by the amount it inserts, so the stack's
                // count is the part still owed to the player.
                // A slot-specific add grows whatever stack is there, so the original slot is used
                // only while it is empty or still holds the catalyst.
                val target = playerInventory.getItem(consumed.slot)
                // -1 lets the inventory choose a slot itself.
                val slot = if (target.isEmpty || ItemStack.isSameItemSameComponents(target, consumed.stack)) consumed.slot else -1
                playerInventory.add(slot, consumed.stack)
            } catch (failure: Exception) {
                // If the add threw after inserting everything, the catalyst is back and the
                // failure is ignored.
                if (consumed.stack.isEmpty) {
                    consumedCatalyst = null
                    return
                }
                throw failure
            }
            // Whatever did not fit in the inventory is given to or dropped at the player. Only
            // a drop that could not be spawned fails the restore.
            if (!consumed.stack.isEmpty && !giveOrDropItem(player, consumed.stack)) {
                error("Catalyst remainder could not be restored to inventory or dropped")
            }
            // The record is cleared only once the whole stack has been handed back.
            if (consumed.stack.isEmpty) {
                consumedCatalyst = null
            }
        }
    }

}
