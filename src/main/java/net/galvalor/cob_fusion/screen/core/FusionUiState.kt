/*
 * Drives the client side of the fusion screen: it mirrors the player's party and catalyst stacks,
 * keeps which members are chosen as base and donor, and rebuilds a declarative UI tree whenever
 * its controller is invalidated. open fills the live data, picks defaults, registers with
 * FusionUiClientTicker and validates the first pair, while tick, which does nothing before open or
 * after dispose, refreshes live data and resends or expires the pending validation. Choosing a
 * pair sends a validation request, and the menu's validation listener then redraws the screen.
 * Only a resolved valid validation unlocks the preview, the stats table and the perform button.
 * Performing snapshots the request, asks for confirmation when the donor is consumed, and sends it
 * to the server.
 */
package net.galvalor.cob_fusion.screen.core

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.Pokemon

import java.util.UUID

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.item.Item
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.galvalor.brecher_core.compat.cobblemon.CobblemonNodes
import net.galvalor.brecher_core.compat.cobblemon.PokemonModelOptions
import net.galvalor.brecher_core.compat.cobblemon.PokemonPresentation
import net.galvalor.brecher_core.ui.Ui
import net.galvalor.brecher_core.ui.UiAlignment
import net.galvalor.brecher_core.ui.UiKey
import net.galvalor.brecher_core.ui.UiModifier
import net.galvalor.brecher_core.ui.UiNode
import net.galvalor.brecher_core.ui.UiSizeConstraints
import net.galvalor.brecher_core.ui.UiSpacing
import net.galvalor.brecher_core.ui.UiTableColumn
import net.galvalor.brecher_core.ui.UiTone
import net.galvalor.brecher_core.ui.screen.ModalDismissPolicy
import net.galvalor.brecher_core.ui.screen.UiController
import net.galvalor.brecher_core.ui.screen.UiModalSpec
import net.galvalor.brecher_core.ui.screen.UiWindowSize
import net.galvalor.brecher_core.ui.screen.UiWindowSpec
import net.galvalor.cob_fusion.FusionRegistries
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.fusion.FusionPreview
import net.galvalor.cob_fusion.fusion.IVStore
import net.galvalor.cob_fusion.menu.CatalystInventorySlots
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.network.FusionPayloads
import net.galvalor.cob_fusion.network.ValidationRetryAction
import net.galvalor.cob_fusion.network.ValidationRetryPolicy

/**
 * Client-only state for one FusionMenu that reads catalyst stacks from the given inventory; open,
 * build, tick and dispose are its only non-private methods, and everything else is reached from
 * them or from UI callbacks.
 */
@OnlyIn(Dist.CLIENT)
internal class FusionUiState(
    private val menu: FusionMenu,
    private val inventory: Inventory,
) {
    /**
     * Holds base, donor, catalyst mode and chosen stat; callers treat a false result from its
     * select methods as nothing to do and skip revalidation and redraws.
     */
    private val selection = FusionSelectionState()
    /**
     * Tracks the outstanding validation for one base/donor pair against validationTick and tells
     * tick whether to resend it, expire it or wait.
     */
    private val retryPolicy = ValidationRetryPolicy()

    /**
     * Clock for retryPolicy; it only advances inside tick after all guards pass, so ticks spent
     * outside this open menu never count toward a retry or timeout.
     */
    private var validationTick = 0L
    /**
     * Last controller passed to build; every redraw goes through it, and invalidate calls are
     * no-ops while it is null, before the first build and after dispose.
     */
    private var controller: UiController? = null
    /**
     * Makes sure the menu's validation listener is installed once, on the first build, and removed
     * again in dispose.
     */
    private var listenerAttached = false
    /**
     * opened and disposed let open and dispose each run at most once and keep tick inert outside
     * that window; open also refuses a disposed state, so it cannot be reopened.
     */
    private var opened = false
    private var disposed = false

    /**
     * Party snapshot in list order with empty slots dropped; it is replaced only when the
     * fingerprint changes, so all panels of one build read the same copy.
     */
    private var party: List<PartyView> = emptyList()
    /**
     * Seeded with zero for every CatalystMode so getValue in catalystButton and currentActionState
     * always finds a key, even before the first refresh.
     */
    private var catalystCounts: Map<CatalystMode, Int> = CatalystMode.entries.associateWith { 0 }
    /**
     * Null until the first refresh, so the first comparison always differs; afterwards an equal
     * fingerprint lets a tick skip the rebuild.
     */
    private var fingerprint: LiveFingerprint? = null

    /**
     * Selects the stats tab over the model tab in the result panel; it survives redraws, but both
     * tabs are disabled unless a valid preview exists.
     */
    private var showResultStats = false
    /**
     * True while a perform is pending or awaiting confirmation and keeps the perform button
     * blocked; selection changes, a refresh with new live data, a resolved matching validation, or
     * a declined confirmation clear it.
     */
    private var requestInFlight = false

    fun open() {
        if (opened || disposed) return
        opened = true
        // Forced so party is filled before initializeDefaults reads its uuids below; an unforced
        // call could match an equal fingerprint only after the first fill, but here it guarantees
        // the assignment.
        refreshLiveData(force = true)
        // Default base/donor are picked only on the first open.
        selection.initializeDefaults(party.map { it.rules.uuid })
        FusionUiClientTicker.attach(this)
        // Validates the default pair at once; if the defaults leave a role empty or pick the same
        // uuid, this only clears any stale validation.
        requestValidationIfComplete()
    }

    /**
     * Called by the UI controller to rebuild the whole tree; it keeps the controller for later
     * invalidations and builds fresh nodes each time, so all shown values come from the current
     * fields.
     */
    fun build(nextController: UiController): UiNode {
        controller = nextController
        if (!listenerAttached) {
            menu.setClientValidationListener(::onValidationChanged)
            listenerAttached = true
        }

        // Stable keys for the three panels let FusionUiLayout.adaptiveSpec place base, result and
        // donor by identity; the same keys are reapplied on every build.
        val baseKey = UiKey.of("fusion:panel:base")
        val resultKey = UiKey.of("fusion:panel:result")
        val donorKey = UiKey.of("fusion:panel:donor")
        return Ui.column(
            Ui.adaptive(
                FusionUiLayout.adaptiveSpec(baseKey, resultKey, donorKey),
                candidatePanel(FusionRole.BASE).toBuilder().key(baseKey).build(),
                resultColumn().toBuilder().key(resultKey).build(),
                candidatePanel(FusionRole.DONOR).toBuilder().key(donorKey).build(),
            ).withModifier(UiModifier.builder().gap(UiSpacing.XS).build()),
        ).withModifier(
            UiModifier.builder()
                .padding(FusionUiLayout.ROOT_PADDING)
                .size(FusionUiLayout.rootSize())
                .build(),
        )
    }

    /**
     * Returns early before open, after dispose, without a local player, or when the player's open
     * container is no longer this menu, checked both by identity and by container id.
     */
    fun tick() {
        if (!opened || disposed) return
        val player = Minecraft.getInstance().player ?: return
        if (player.containerMenu != menu || player.containerMenu.containerId != menu.containerId) return

        // Incremented only past the guards above, so retry timing measures ticks actually spent on
        // this menu.
        validationTick++
        val base = selection.baseUuid
        val donor = selection.donorUuid
        if (base != null && donor != null) {
            val current = matchingValidation(menu.clientValidation, base, donor)
            // The pending flag comes from the validation matching the current pair; a missing
            // validation, or one for another pair, passes false.
            when (retryPolicy.tick(
                base, donor, validationTick,
                current?.status == FusionMenu.ClientValidationStatus.PENDING,
            )) {
                // Resends the same pair without calling beginValidation again, so the menu's
                // pending entry and the retry start time are left as they were.
                ValidationRetryAction.RETRY -> FusionPayloads.sendValidateSelection(menu.containerId, base, donor)
                // Marks this pair's validation as failed with the timeout key; isTimeoutMessage
                // later recognizes that key and adds the timed-out badge.
                ValidationRetryAction.EXPIRE -> menu.expireValidation(
                    base, donor, Component.translatable("screen.cob_fusion.validation.timeout"),
                )
                ValidationRetryAction.NONE -> Unit
            }
        } else {
            // With either role empty there is nothing to retry, so any tracked request is dropped.
            retryPolicy.clear()
        }
        // Runs unforced and last, so a tick with unchanged party and catalysts costs no redraw.
        refreshLiveData(force = false)
    }

    /**
     * Teardown that runs at most once: removes the listener and ticker registration and drops the
     * controller, so any late invalidate through it becomes a no-op.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        retryPolicy.clear()
        if (listenerAttached) menu.setClientValidationListener(null)
        listenerAttached = false
        FusionUiClientTicker.detach(this)
        controller = null
    }

    /**
     * Menu callback for validation updates; it always redraws but only releases the in-flight flag
     * when the update matches the current pair and is no longer pending, so a result for an older
     * pair leaves the flag alone.
     */
    private fun onValidationChanged() {
        val current = matchingValidation(menu.clientValidation, selection.baseUuid, selection.donorUuid)
        if (current != null && current.status != FusionMenu.ClientValidationStatus.PENDING) {
            requestInFlight = false
        }
        controller?.invalidate()
    }

    /**
     * Snapshots party and catalysts and compares them with the stored fingerprint; returns false
     * without touching state when unforced and unchanged, otherwise adopts the data, reconciles
     * the selection, redraws and returns true.
     */
    private fun refreshLiveData(force: Boolean): Boolean {
        // Null slots are dropped, so indices here are positions among present members, and the
        // 1-based numbers in party tooltips follow this list rather than storage slots.
        val currentParty = CobblemonClient.storage.party
            .mapNotNull { it }
            .map { pokemon -> snapshot(pokemon) }
        val currentCatalysts = CatalystMode.entries.associateWith(::countCatalysts)
        // Only uuid, IVs, shininess, level, species text, aspects and display name per member,
        // plus catalyst counts, are compared; any other change to a Pokémon does not trigger a
        // refresh.
        val nextFingerprint = LiveFingerprint(
            party = currentParty.map {
                PartyFingerprint(
                    uuid = it.rules.uuid,
                    ivs = it.rules.ivs,
                    shiny = it.rules.shiny,
                    level = it.presentation.level(),
                    species = it.presentation.modelData().species().toString(),
                    aspects = it.presentation.modelData().aspects(),
                    name = it.presentation.displayName().string,
                )
            },
            catalystCounts = currentCatalysts,
        )
        // Example: on a tick where no member or catalyst stack changed, the new fingerprint equals
        // the stored one and the method returns before any assignment.
        if (!force && fingerprint == nextFingerprint) return false

        party = currentParty
        catalystCounts = currentCatalysts
        fingerprint = nextFingerprint
        // Any new live data clears the in-flight flag, so a perform that changes the party or
        // catalyst counts re-enables the button when that change arrives here.
        requestInFlight = false
        // reconcile checks the selection against the new uuid list; when it reports an
        // invalidation, retry tracking and the menu's validation are cleared so no verdict is
        // shown for an outdated pair.
        val invalidated = selection.reconcile(party.map { it.rules.uuid })
        if (invalidated) {
            retryPolicy.clear()
            menu.clearClientValidation()
        }
        controller?.invalidate()
        return true
    }

    /**
     * Turns a live Pokémon into a fixed view: rules keep uuid, IVs and shiny for fusion logic, and
     * the presentation's stat map is overwritten with the IVs, so the displayed stats are IV
     * values.
     */
    private fun snapshot(pokemon: Pokemon): PartyView {
        val ivs = IVStore.from(pokemon.ivs)
        val presentation = PokemonPresentation.from(pokemon).toBuilder()
            .stats(presentationStats(ivs))
            .build()
        return PartyView(
            FusionPokemonSnapshot(pokemon.uuid, ivs, pokemon.shiny),
            presentation,
        )
    }

    /**
     * Maps the six IVStore fields onto presentation stats; used for party members and for the
     * preview result alike.
     */
    private fun presentationStats(ivs: IVStore): Map<PokemonPresentation.Stat, Int> = mapOf(
        PokemonPresentation.Stat.HP to ivs.hp,
        PokemonPresentation.Stat.ATTACK to ivs.attack,
        PokemonPresentation.Stat.DEFENCE to ivs.defence,
        PokemonPresentation.Stat.SPECIAL_ATTACK to ivs.specialAttack,
        PokemonPresentation.Stat.SPECIAL_DEFENCE to ivs.specialDefence,
        PokemonPresentation.Stat.SPEED to ivs.speed,
    )

    /**
     * Hands CatalystInventorySlots.count a per-slot amount: the stack size when the slot holds
     * this mode's item, zero when it is empty or holds anything else.
     */
    private fun countCatalysts(mode: CatalystMode): Int {
        val item = catalystItem(mode)
        return CatalystInventorySlots.count { slot ->
            inventory.getItem(slot).takeIf { !it.isEmpty && it.item == item }?.count ?: 0
        }
    }

    /**
     * Resolves the registered item for a mode; the when names every CatalystMode, as do the name,
     * key and tone helpers further down.
     */
    private fun catalystItem(mode: CatalystMode): Item = when (mode) {
        CatalystMode.GOLD -> FusionRegistries.GOLD_FUSION_CATALYST.get()
        CatalystMode.IRON -> FusionRegistries.IRON_FUSION_CATALYST.get()
        CatalystMode.CORRUPTED -> FusionRegistries.CORRUPTED_FUSION_CATALYST.get()
    }

    /**
     * Starts validation only for two distinct uuids: the menu is marked pending, retry tracking
     * starts at the current tick and the request is sent; an incomplete or identical pair clears
     * validation and retry state instead.
     */
    private fun requestValidationIfComplete() {
        val base = selection.baseUuid
        val donor = selection.donorUuid
        if (base == null || donor == null || base == donor) {
            retryPolicy.clear()
            menu.clearClientValidation()
            controller?.invalidate()
            return
        }
        requestInFlight = false
        // beginValidation runs before the send, so the menu already holds a pending entry for this
        // pair when the request leaves.
        menu.beginValidation(base, donor)
        retryPolicy.begin(base, donor, validationTick)
        FusionPayloads.sendValidateSelection(menu.containerId, base, donor)
        controller?.invalidate()
    }

    /**
     * Builds the base or donor column: heading, animated model or placeholder, identity and IV
     * tables, a prompt and the party grid; BASE is toned INFORMATION and DONOR WARNING.
     */
    private fun candidatePanel(role: FusionRole): UiNode {
        val selectedUuid = if (role == FusionRole.BASE) selection.baseUuid else selection.donorUuid
        // A selected uuid that is not found in party renders exactly like no selection.
        val selected = party.firstOrNull { it.rules.uuid == selectedUuid }
        val accent = if (role == FusionRole.BASE) UiTone.INFORMATION else UiTone.WARNING
        val roleName = roleName(role)

        // Without a selection a spacer 24 high stands in for the identity row and IV tables.
        return Ui.section(
            Ui.heading(roleName).withModifier(
                UiModifier.builder()
                    .tone(accent)
                    .narration(Component.translatable("screen.cob_fusion.narration.role", roleName))
                    .build(),
            ),
            selected?.let { party ->
                CobblemonNodes.animatedPokemon(
                    UiKey.of(FusionUiKeys.model(role.id)),
                    party.presentation,
                    PokemonModelOptions(
                        -32f, 7f, FusionUiLayout.CANDIDATE_MODEL_SCALE, false, false, false, 0.28f,
                        FusionUiLayout.CANDIDATE_MODEL_VERTICAL_OFFSET,
                    ),
                ).withModifier(UiModifier.builder().size(candidateModelSize()).build())
            } ?: modelPlaceholder(
                Component.translatable("screen.cob_fusion.selection.none"),
                UiTone.DISABLED,
                result = false,
            ),
            *(selected?.let { arrayOf(pokemonIdentity(it.presentation), individualIvTable(it.rules.ivs, accent)) }
                ?: arrayOf(Ui.spacer(0, 24))),
            Ui.text(Component.translatable("screen.cob_fusion.party.choose", roleName))
                .withModifier(UiModifier.builder().textScale(0.7).build()),
            partyGrid(role),
        ).withModifier(
            UiModifier.builder()
                .padding(UiSpacing.XS)
                .gap(1)
                .size(UiSizeConstraints.grow(1f))
                .build(),
        )
    }

    /**
     * One button per member in a three-column grid; a member already chosen for the other role is
     * disabled here, so this grid never assigns one Pokémon to both roles.
     */
    private fun partyGrid(role: FusionRole): UiNode {
        val selectedUuid = if (role == FusionRole.BASE) selection.baseUuid else selection.donorUuid
        val otherUuid = if (role == FusionRole.BASE) selection.donorUuid else selection.baseUuid
        val accent = if (role == FusionRole.BASE) UiTone.INFORMATION else UiTone.WARNING
        // Tab order is 0+index for base buttons and 10+index for donor buttons, so with fewer than
        // ten members every base button comes before every donor button.
        val buttons = party.mapIndexed { index, view ->
            val isSelected = view.rules.uuid == selectedUuid
            // Example: with base A and donor B, B's button in the base grid and A's button in the
            // donor grid are unavailable, while each is the selected button in its own grid.
            val unavailable = view.rules.uuid == otherUuid
            val roleName = roleName(role)
            val otherRoleName = roleName(if (role == FusionRole.BASE) FusionRole.DONOR else FusionRole.BASE)
            // Feeds narration only: selected, already taken by the other role, or available.
            val state = when {
                isSelected -> Component.translatable("screen.cob_fusion.accessibility.state.selected")
                unavailable -> Component.translatable(
                    "screen.cob_fusion.party.already_selected",
                    view.presentation.displayName(),
                    otherRoleName,
                )
                else -> Component.translatable("screen.cob_fusion.accessibility.state.available")
            }
            Ui.button(
                UiKey.of(FusionUiKeys.party(role, view.rules.uuid)),
                view.presentation.displayName(),
            ) { selectParty(role, view.rules.uuid) }.withModifier(
                UiModifier.builder()
                    .enabled(!unavailable)
                    .tone(if (isSelected) accent else if (unavailable) UiTone.DISABLED else UiTone.DEFAULT)
                    .controlHeight(FusionUiLayout.PARTY_BUTTON_HEIGHT)
                    .textPadding(2)
                    .textScale(0.75)
                    .tabOrder((if (role == FusionRole.BASE) 0 else 10) + index)
                    .tooltip(
                        if (unavailable) {
                            // Positions are 1-based here; the first listed member reads as 1.
                            Component.translatable(
                                "screen.cob_fusion.party.conflict_tooltip",
                                index + 1,
                                view.presentation.displayName(),
                                otherRoleName,
                            )
                        } else {
                            Component.translatable(
                                "screen.cob_fusion.party.tooltip",
                                index + 1,
                                view.presentation.displayName(),
                                view.presentation.level(),
                                roleName,
                            )
                        },
                    )
                    .narration(Component.translatable(
                        "screen.cob_fusion.accessibility.party_candidate",
                        roleName,
                        index + 1,
                        view.presentation.displayName(),
                        view.presentation.level(),
                        state,
                    ))
                    .build(),
            )
        }
        // An empty party yields a fixed 42-high placeholder instead of an empty grid.
        return if (buttons.isEmpty()) {
            modelPlaceholder(Component.translatable("screen.cob_fusion.party.empty"), UiTone.DISABLED, result = false, height = 42)
        } else {
            Ui.grid(3, *buttons.toTypedArray()).withModifier(
                UiModifier.builder().gap(2).align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.STRETCH).build(),
            )
        }
    }

    /**
     * Ignores a choice that selection.select rejects; an accepted change clears the in-flight flag
     * and revalidates, which clears or replaces the previous verdict.
     */
    private fun selectParty(role: FusionRole, uuid: UUID) {
        if (!selection.select(role, uuid, party.map { it.rules.uuid })) return
        requestInFlight = false
        requestValidationIfComplete()
    }

    private fun resultColumn(): UiNode = Ui.column(
        resultPanel(),
        actionControls(),
    ).withModifier(UiModifier.builder().gap(UiSpacing.XS).margin(FusionUiLayout.RESULT_COLUMN_MARGIN).size(UiSizeConstraints.grow(1f)).build())

    /**
     * The heading tone and body both come from the validation matching the current pair; body
     * cases are checked in order, so a missing role wins over any validation and a pending or
     * absent validation wins over a preview.
     */
    private fun resultPanel(): UiNode {
        val validation = currentMatchingValidation()
        val preview = currentPreview(validation)
        // Tabs unlock only when validation resolved valid and a preview could also be computed.
        val resultValid = validation?.isResolvedValid() == true && preview != null
        val headingTone = when {
            validation?.isResolvedValid() == true -> UiTone.SUCCESS
            validation?.status == FusionMenu.ClientValidationStatus.INVALID -> UiTone.DANGER
            validation?.status == FusionMenu.ClientValidationStatus.PENDING -> UiTone.WARNING
            else -> UiTone.DEFAULT
        }

        val content = when {
            selection.baseUuid == null || selection.donorUuid == null -> modelPlaceholder(
                Component.translatable("screen.cob_fusion.selection.two_required"),
                UiTone.DISABLED,
                result = true,
            )
            // A null validation, which includes one recorded for a different pair, reads as
            // pending here.
            validation == null || validation.status == FusionMenu.ClientValidationStatus.PENDING -> resultFeedback(
                Component.translatable("screen.cob_fusion.validation.pending"),
                UiTone.WARNING,
            )
            // A finished but not valid validation shows its own message; a timeout produced by
            // tick also gets the timed-out badge.
            !validation.isResolvedValid() -> resultFeedback(
                validation.message,
                UiTone.DANGER,
                isTimeoutMessage(validation.message),
            )
            // Validation passed but currentPreview returned null, which this panel reports as a
            // missing stat choice.
            preview == null -> resultFeedback(
                Component.translatable("screen.cob_fusion.perform.unavailable.select_stat"),
                UiTone.WARNING,
            )
            showResultStats -> comparisonTable(preview)
            else -> resultModel(preview)
        }

        return Ui.section(
            Ui.row(
                Ui.heading(Component.translatable("screen.cob_fusion.column.result"))
                    .withModifier(UiModifier.builder().size(UiSizeConstraints.grow(1f)).tone(headingTone).build()),
                resultTabs(resultValid),
            ).withModifier(UiModifier.builder().gap(UiSpacing.XS).build()),
            content,
        ).withModifier(
            UiModifier.builder()
                .padding(UiSpacing.SM)
                .gap(UiSpacing.XS)
                .size(UiSizeConstraints.range(100, 120, Int.MAX_VALUE, FusionUiLayout.RESULT_PANEL_MINIMUM_HEIGHT, 104, Int.MAX_VALUE).withGrow(1f))
                .build(),
        )
    }

    /**
     * Two toggles over showResultStats; tab orders 20 and 21 fall after the party grids and before
     * the stat buttons at 30 and up.
     */
    private fun resultTabs(enabled: Boolean): UiNode = Ui.row(
        resultTab(enabled, "model", !showResultStats, 20) {
            showResultStats = false
            controller?.invalidate()
        },
        resultTab(enabled, "stats", showResultStats, 21) {
            showResultStats = true
            controller?.invalidate()
        },
    ).withModifier(UiModifier.builder().gap(1).build())

    /**
     * Shows the predicted result as an animated model with its identity aligned to the bottom
     * centre of the same box; falls back to a placeholder when the base member is no longer in
     * party.
     */
    private fun resultModel(preview: FusionPreview): UiNode {
        val presentation = resultPresentation(preview)
            ?: return modelPlaceholder(
                Component.translatable("screen.cob_fusion.selection.two_required"),
                UiTone.DISABLED,
                result = true,
            )
        return Ui.stack(
            CobblemonNodes.animatedPokemon(
                UiKey.of(FusionUiKeys.model("result")),
                presentation,
                PokemonModelOptions(
                    -32f, 7f, FusionUiLayout.RESULT_MODEL_SCALE, false, false, false, 0.28f,
                    FusionUiLayout.RESULT_MODEL_VERTICAL_OFFSET,
                ),
            ).withModifier(UiModifier.builder().size(resultModelSize()).build()),
            pokemonIdentity(presentation).let { identity ->
                identity.withModifier(identity.modifier().toBuilder()
                    .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.END)
                    .build())
            },
        ).withModifier(UiModifier.builder().size(resultModelSize()).build())
    }

    /**
     * Builds the preview from the base member: species, name, level, sex, types, health and status
     * are copied from it, while shininess, aspects and stat values come from the preview.
     */
    private fun resultPresentation(preview: FusionPreview): PokemonPresentation? {
        val base = party.firstOrNull { it.rules.uuid == selection.baseUuid } ?: return null
        val donor = selection.donorUuid ?: return null
        // The preview uuid is derived by resultPreviewIdentity from base, donor, catalyst mode,
        // selected stat and the preview's shiny flag.
        val previewUuid = resultPreviewIdentity(
            base.rules.uuid,
            donor,
            selection.catalystMode,
            selection.selectedStat,
            preview.shiny,
        )
        // Starts from the base's aspects and passes them through resultModelAspects with the
        // preview's shiny flag.
        val aspects = resultModelAspects(base.presentation.modelData().aspects(), preview.shiny)
        val modelData = PokemonPresentation.ModelData(base.presentation.modelData().species(), aspects)
        return PokemonPresentation.builder(previewUuid, modelData, base.presentation.displayName())
            .level(base.presentation.level())
            .sex(base.presentation.sex())
            .shiny(preview.shiny)
            .types(base.presentation.types())
            .health(base.presentation.currentHealth(), base.presentation.maximumHealth())
            .stats(presentationStats(preview.ivs))
            .also { builder -> base.presentation.status().ifPresent(builder::status) }
            .build()
    }

    private fun resultModelSize(): UiSizeConstraints = FusionUiLayout.resultModelSize()

    /**
     * Table of stat, base IV, predicted IV and donor IV; returns an empty spacer when either
     * member is missing from party.
     */
    private fun comparisonTable(preview: FusionPreview): UiNode {
        val base = party.firstOrNull { it.rules.uuid == selection.baseUuid } ?: return Ui.spacer(0, 0)
        val donor = party.firstOrNull { it.rules.uuid == selection.donorUuid } ?: return Ui.spacer(0, 0)
        val rows = mutableListOf<UiNode>()
        rows += Ui.tableRow(
            tableHeading(Component.translatable("screen.cob_fusion.table.stat"), UiTone.DEFAULT),
            tableHeading(Component.translatable("screen.cob_fusion.table.base"), UiTone.INFORMATION),
            tableHeading(Component.translatable("screen.cob_fusion.table.output"), UiTone.SUCCESS),
            tableHeading(Component.translatable("screen.cob_fusion.table.donor"), UiTone.WARNING),
        )

        FusionLogic.STAT_ORDER.forEachIndexed { index, stat ->
            val selected = selection.selectedStat == stat
            // In GOLD mode the stat column is plain text; in every other mode each stat is a
            // button that sets the selected stat, tabbed from 30.
            val statCell = if (selection.catalystMode == CatalystMode.GOLD) {
                tableText(statName(stat), UiTone.DEFAULT)
            } else {
                Ui.button(
                    UiKey.of("fusion:stat:${statKey(stat)}"),
                    Component.translatable(
                        if (selected) "screen.cob_fusion.stat.selected" else "screen.cob_fusion.stat.available",
                        statName(stat),
                    ),
                ) { selectStat(stat) }.withModifier(
                    UiModifier.builder()
                        .controlHeight(9)
                        .textPadding(1)
                        .textScale(0.7)
                        .tone(if (selected) UiTone.ACCENT else UiTone.DEFAULT)
                        .tabOrder(30 + index)
                        .tooltip(Component.translatable(
                            "screen.cob_fusion.stat.tooltip",
                            statName(stat),
                            catalystName(selection.catalystMode),
                        ))
                        .narration(Component.translatable(
                            "screen.cob_fusion.accessibility.stat",
                            statName(stat),
                            Component.translatable(
                                if (selected) "screen.cob_fusion.accessibility.state.selected"
                                else "screen.cob_fusion.accessibility.state.not_selected"
                            ),
                        ))
                        .build(),
                )
            }
            // Highlighting credits the base first: base is toned when the output equals it, donor
            // only when the output equals the donor and differs from base. Example: base 12, donor
            // 31, output 31 tones the donor; base 31, donor 31, output 31 tones only the base.
            val baseValue = base.rules.ivs[stat]
            val donorValue = donor.rules.ivs[stat]
            val outputValue = preview.ivs[stat]
            rows += Ui.tableRow(
                statCell,
                tableText(Component.literal(baseValue.toString()), if (outputValue == baseValue) UiTone.INFORMATION else UiTone.DISABLED),
                tableText(Component.literal(outputValue.toString()), UiTone.SUCCESS),
                tableText(Component.literal(donorValue.toString()), if (outputValue == donorValue && outputValue != baseValue) UiTone.WARNING else UiTone.DISABLED),
            )
        }

        // The four fixed column widths sum to 158, leaving three units of the fixed 161 width for
        // the 1-unit gaps.
        return Ui.table(
            listOf(UiTableColumn.fixed(38), UiTableColumn.fixed(40), UiTableColumn.fixed(40), UiTableColumn.fixed(40)),
            *rows.toTypedArray(),
        ).withModifier(
            UiModifier.builder()
                .gap(1)
                .size(UiSizeConstraints.range(161, 161, 161, 68, 74, 78))
                .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.STRETCH)
                .build(),
        )
    }

    /**
     * A stat choice changes only the local preview and the perform request, so no revalidation is
     * sent; an actual change clears the in-flight flag and redraws.
     */
    private fun selectStat(stat: Stats) {
        if (!selection.selectStat(stat)) return
        requestInFlight = false
        controller?.invalidate()
    }

    /**
     * Builds the catalyst picker and the perform button; the button's enabled state, tooltip and
     * narration all come from the same FusionActionState.
     */
    private fun actionControls(): UiNode {
        val state = currentActionState()
        val catalystChoices = CatalystMode.entries.mapIndexed { index, mode ->
            catalystButton(mode, 40 + index)
        }
        val catalystRow = Ui.row(
            Ui.text(Component.translatable("screen.cob_fusion.catalyst.choose"))
                .withModifier(UiModifier.builder().textScale(0.75).build()),
            Ui.row(*catalystChoices.toTypedArray()).withModifier(UiModifier.builder().gap(1).build()),
        ).withModifier(
            UiModifier.builder()
                .gap(UiSpacing.SM)
                .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
                .build(),
        )

        val reason = blockingReason(state)
        // Names the donor only when the state's validation resolved valid and reports that the
        // second Pokémon is consumed; stays null otherwise, including when the donor has left
        // party.
        val donorConsumedName: Component? = state.validation
            ?.takeIf { it.isResolvedValid() && it.consumeSecondPokemon == true }
            ?.let { donorValidation ->
                party.firstOrNull { it.rules.uuid == selection.donorUuid }?.presentation?.displayName()
            }
        // A ready button whose donor will be consumed warns in its tooltip; otherwise the tooltip
        // is the reason text, which for READY is the available message.
        val tooltip = if (state.canPerform && donorConsumedName != null) {
            Component.translatable("screen.cob_fusion.warning.donor_consumed", donorConsumedName)
        } else {
            reason
        }
        return Ui.section(
            catalystRow,
            Ui.button(UiKey.of("fusion:perform"), Component.translatable("screen.cob_fusion.perform")) {
                beginPerform()
            }.withModifier(
                UiModifier.builder()
                    .enabled(state.canPerform)
                    .tone(if (state.canPerform) UiTone.SUCCESS else UiTone.DISABLED)
                    .controlHeight(20)
                    .size(UiSizeConstraints.grow(1f))
                    .tabOrder(50)
                    .tooltip(tooltip)
                    .narration(if (state.canPerform) {
                        if (donorConsumedName != null) {
                            Component.translatable("screen.cob_fusion.accessibility.perform.ready_consumes", donorConsumedName)
                        } else {
                            Component.translatable("screen.cob_fusion.accessibility.perform.ready")
                        }
                    } else {
                        Component.translatable("screen.cob_fusion.perform.unavailable", reason)
                    })
                    .build(),
            ),
        ).withModifier(UiModifier.builder().padding(UiSpacing.SM).gap(UiSpacing.XS).build())
    }

    /**
     * The label shows the held count for this mode; switching modes clears the in-flight flag but
     * keeps the current validation, since validation requests carry only base and donor.
     */
    private fun catalystButton(mode: CatalystMode, tabOrder: Int): UiNode {
        val selected = selection.catalystMode == mode
        val count = catalystCounts.getValue(mode)
        return Ui.button(
            UiKey.of("fusion:catalyst:${mode.name.lowercase()}"),
            Component.translatable(catalystCountKey(mode), count),
        ) {
            if (selection.selectMode(mode)) {
                requestInFlight = false
                controller?.invalidate()
            }
        }.withModifier(
            UiModifier.builder()
                .tone(if (selected) catalystTone(mode) else UiTone.DEFAULT)
                .controlHeight(12)
                .textPadding(1)
                .textScale(0.65)
                .tabOrder(tabOrder)
                .tooltip(Component.translatable(catalystEffectKey(mode)))
                .narration(Component.translatable(
                    "screen.cob_fusion.accessibility.catalyst",
                    catalystName(mode),
                    count,
                    Component.translatable(if (selected) "screen.cob_fusion.accessibility.state.selected" else "screen.cob_fusion.accessibility.state.not_selected"),
                ))
                .build(),
        )
    }


    /**
     * Rechecks canPerform at click time and gathers what the server call needs; any missing piece
     * returns before the in-flight flag is set.
     */
    private fun beginPerform() {
        val state = currentActionState()
        if (!state.canPerform) return
        val baseUuid = selection.baseUuid ?: return
        val donorUuid = selection.donorUuid ?: return
        val validation = state.validation ?: return
        // A valid validation that gives no consumeSecondPokemon answer stops here, since the
        // request must carry the expected donor outcome.
        val consumeSecond = validation.consumeSecondPokemon ?: return
        // GOLD sends -1 as the stat ordinal; other modes need a selected stat with a non-negative
        // ordinal, else nothing is sent.
        val statOrdinal = if (selection.catalystMode != CatalystMode.GOLD) {
            selection.selectedStat?.let(FusionLogic::statToOrdinal)?.takeIf { it >= 0 } ?: return
        } else {
            -1
        }
        // The snapshot fixes what was checked now, so the confirmation sends exactly these values
        // and can be compared against the state at accept time.
        val request = FusionPerformRequestSnapshot(
            menu.containerId, baseUuid, donorUuid,
            selection.catalystMode, statOrdinal, consumeSecond,
        )
        // Set before any dialog opens, so the perform button is disabled while the user decides.
        requestInFlight = true
        controller?.invalidate()
        // Only a consumed donor needs confirmation; otherwise the request goes out at once.
        if (consumeSecond) openDonorModal(request) else sendPerform(request)
    }

    /**
     * Asks the user to confirm losing the donor; without both display names or a controller it
     * clears the in-flight flag and returns.
     */
    private fun openDonorModal(request: FusionPerformRequestSnapshot) {
        val base = party.firstOrNull { it.rules.uuid == request.baseUuid }?.presentation?.displayName()
        val donor = party.firstOrNull { it.rules.uuid == request.donorUuid }?.presentation?.displayName()
        val host = controller
        if (base == null || donor == null || host == null) {
            requestInFlight = false
            controller?.invalidate()
            return
        }

        // Records whether accept went through; onClose uses it to tell acceptance from cancel,
        // Escape or a failed recheck.
        var accepted = false
        host.openModal(
            UiModalSpec.builder(Component.translatable("screen.cob_fusion.confirm.title")) { modal ->
                Ui.form(
                    Ui.wrappedText(
                        Component.translatable("screen.cob_fusion.confirm.message", donor, base),
                    ).withModifier(UiModifier.builder().tone(UiTone.DANGER).build()),
                    Ui.row(
                        Ui.button(
                            UiKey.of("fusion:confirm:cancel"),
                            CommonComponents.GUI_CANCEL,
                        ) { modal.dismissModal() }.withModifier(UiModifier.builder()
                            .size(UiSizeConstraints.grow(1f))
                            .narration(Component.translatable("screen.cob_fusion.confirm.cancel.narration"))
                            .build()),
                        Ui.button(
                            UiKey.of("fusion:confirm:accept"),
                            Component.translatable("screen.cob_fusion.confirm.accept"),
                        ) {
                            // Accept rechecks before sending: the player must still be in this
                            // menu, the snapshot must still match container, selection and
                            // validation, and the action must still be allowed.
                            val stillOpen = Minecraft.getInstance().player?.containerMenu == menu
                            val stillMatches = request.matches(menu.containerId, selection, menu.clientValidation)
                            // ignoreInFlight leaves out the flag that beginPerform set for this
                            // same request, so the check judges only the fusion rules.
                            val stillAllowed = currentActionState(ignoreInFlight = true).canPerform
                            // Assigned before dismissModal so the onClose handler reads the final
                            // outcome.
                            accepted = stillOpen && stillMatches && stillAllowed
                            modal.dismissModal()
                            if (accepted) {
                                requestInFlight = true
                                sendPerform(request)
                            } else {
                                requestInFlight = false
                                controller?.invalidate()
                            }
                        }.withModifier(UiModifier.builder()
                            .size(UiSizeConstraints.grow(1f))
                            .tone(UiTone.DANGER)
                            .narration(Component.translatable("screen.cob_fusion.confirm.accept.narration", donor, base))
                            .build()),
                    ).withModifier(UiModifier.builder().gap(UiSpacing.SM).build()),
                ).withModifier(UiModifier.builder().padding(UiSpacing.MD).gap(UiSpacing.MD).build())
            }
                .window(UiWindowSpec.dialog(UiWindowSize.COMPACT).pauseScreen(false).build())
                .dismissPolicy(ModalDismissPolicy.ESCAPE)
                .onClose {
                    // Cancel, Escape and a failed recheck all leave accepted false and release the
                    // flag; an accepted request stays in flight until new live data or a matching
                    // validation update clears it.
                    if (!accepted) requestInFlight = false
                    controller?.invalidate()
                }
                .build(),
        )
    }

    /**
     * The payload's parameter order puts the stat ordinal before the catalyst mode, unlike the
     * snapshot's constructor.
     */
    private fun sendPerform(request: FusionPerformRequestSnapshot) {
        FusionPayloads.sendPerformFusion(
            request.containerId,
            request.baseUuid,
            request.donorUuid,
            request.selectedStatOrdinal,
            request.catalystMode,
            request.expectedConsumeSecondPokemon,
        )
    }

    /**
     * Narrows the menu's validation to one for the current base and donor, or null.
     */
    private fun currentMatchingValidation(): FusionMenu.ClientValidation? =
        matchingValidation(menu.clientValidation, selection.baseUuid, selection.donorUuid)

    /**
     * A preview exists only after a resolved valid validation with both members still in party;
     * FusionLogic.preview works from both members' IVs and shininess, the mode and the stat.
     */
    private fun currentPreview(validation: FusionMenu.ClientValidation? = currentMatchingValidation()): FusionPreview? {
        if (validation?.isResolvedValid() != true) return null
        val base = party.firstOrNull { it.rules.uuid == selection.baseUuid }?.rules ?: return null
        val donor = party.firstOrNull { it.rules.uuid == selection.donorUuid }?.rules ?: return null
        return FusionLogic.preview(base.ivs, base.shiny, donor.ivs, donor.shiny, selection.catalystMode, selection.selectedStat)
    }

    /**
     * Gathers the inputs for fusionActionState; ignoreInFlight lets the confirm dialog check the
     * rules without its own pending flag.
     */
    private fun currentActionState(ignoreInFlight: Boolean = false): FusionActionState {
        val base = party.firstOrNull { it.rules.uuid == selection.baseUuid }?.rules
        val donor = party.firstOrNull { it.rules.uuid == selection.donorUuid }?.rules
        // Only the count for the selected catalyst mode is passed.
        return fusionActionState(
            base,
            donor,
            selection.catalystMode,
            selection.selectedStat,
            catalystCounts.getValue(selection.catalystMode),
            menu.clientValidation,
            requestInFlight && !ignoreInFlight,
        )
    }

    /**
     * Turns the blocking reason into user text; VALIDATION_INVALID prefers the server's message
     * and falls back to a generic one.
     */
    private fun blockingReason(state: FusionActionState): Component = when (state.reason) {
        FusionBlockingReason.READY -> Component.translatable("screen.cob_fusion.perform.available")
        FusionBlockingReason.SELECT_TWO -> Component.translatable("screen.cob_fusion.perform.unavailable.select_two")
        FusionBlockingReason.SAME_POKEMON -> Component.translatable("message.cob_fusion.same_pokemon")
        FusionBlockingReason.VALIDATION_PENDING -> Component.translatable("screen.cob_fusion.perform.unavailable.pending")
        FusionBlockingReason.VALIDATION_INVALID -> state.validation?.message ?: Component.translatable("screen.cob_fusion.perform.unavailable.invalid")
        FusionBlockingReason.NO_CATALYST -> Component.translatable("screen.cob_fusion.perform.unavailable.no_catalyst", catalystName(selection.catalystMode))
        FusionBlockingReason.SELECT_STAT -> Component.translatable("screen.cob_fusion.perform.unavailable.select_stat")
        FusionBlockingReason.NO_CHANGE -> Component.translatable("screen.cob_fusion.perform.unavailable.no_change")
        FusionBlockingReason.REQUEST_IN_FLIGHT -> Component.translatable("screen.cob_fusion.perform.unavailable.in_flight")
    }

    /**
     * Result-area message sized like the result model so the panel keeps its footprint; a
     * timed-out result adds a badge above the text.
     */
    private fun resultFeedback(message: Component, tone: UiTone, timedOut: Boolean = false): UiNode = Ui.column(
        *listOfNotNull(
            if (timedOut) Ui.badge(Component.translatable("screen.cob_fusion.validation.timed_out"), UiTone.DANGER) else null,
            Ui.wrappedText(message).withModifier(
                UiModifier.builder()
                    .tone(tone)
                    .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
                    .build(),
            ),
        ).toTypedArray(),
    ).withModifier(
        UiModifier.builder()
            .gap(UiSpacing.SM)
            .size(resultModelSize())
            .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
            .build(),
    )

    /**
     * An explicit height pins the box, as for the empty party; otherwise it takes the result or
     * candidate model size.
     */
    private fun modelPlaceholder(label: Component, tone: UiTone, result: Boolean, height: Int? = null): UiNode =
        Ui.stack(
            Ui.wrappedText(label).withModifier(
                UiModifier.builder()
                    .tone(tone)
                    .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
                    .build(),
            ),
        ).withModifier(
            UiModifier.builder()
                .size(height?.let { UiSizeConstraints.height(it, it, it) } ?: if (result) resultModelSize() else candidateModelSize())
                .align(UiAlignment.Horizontal.STRETCH, UiAlignment.Vertical.STRETCH)
                .build(),
        )

    /**
     * Name, sex label and optional shiny tag on one row with the level below in smaller text; the
     * sex when names all three PokemonPresentation.Sex values.
     */
    private fun pokemonIdentity(presentation: PokemonPresentation): UiNode {
        val sexLabel = when (presentation.sex()) {
            PokemonPresentation.Sex.MALE -> Component.translatable("screen.cob_fusion.sex.male") to UiTone.INFORMATION
            PokemonPresentation.Sex.FEMALE -> Component.translatable("screen.cob_fusion.sex.female") to UiTone.DANGER
            PokemonPresentation.Sex.GENDERLESS -> Component.translatable("screen.cob_fusion.sex.genderless") to UiTone.DEFAULT
        }
        return Ui.column(
            Ui.row(
                *listOfNotNull(
                    Ui.text(presentation.displayName()),
                    Ui.text(sexLabel.first).withModifier(UiModifier.builder().tone(sexLabel.second).build()),
                    if (presentation.shiny()) Ui.text(Component.translatable("screen.cob_fusion.shiny")).withModifier(UiModifier.builder().tone(UiTone.WARNING).build()) else null,
                ).toTypedArray(),
            ).withModifier(
                UiModifier.builder()
                    .gap(UiSpacing.XS)
                    .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
                    .build(),
            ),
            Ui.text(Component.translatable("screen.cob_fusion.level", presentation.level())).withModifier(
                UiModifier.builder()
                    .textScale(0.75)
                    .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
                    .build(),
            ),
        ).withModifier(UiModifier.builder().gap(1).build())
    }

    /**
     * Splits six IVs into two three-row tables, STAT_ORDER entries 0 to 2 and 3 to 5, with a
     * divider between them.
     */
    private fun individualIvTable(ivs: IVStore, accent: UiTone): UiNode = Ui.row(
        individualIvHalf(ivs, accent, startIndex = 0),
        Ui.verticalDivider(),
        individualIvHalf(ivs, accent, startIndex = 3),
    ).withModifier(
        UiModifier.builder()
            .gap(4)
            .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.STRETCH)
            .build(),
    )

    private fun individualIvHalf(ivs: IVStore, accent: UiTone, startIndex: Int): UiNode {
        // Reads STAT_ORDER from startIndex to startIndex+2, so the second half needs STAT_ORDER to
        // hold at least six entries.
        val rows = (0..2).map { offset ->
            val stat = FusionLogic.STAT_ORDER[startIndex + offset]
            Ui.tableRow(
                tableHeading(statName(stat), accent),
                tableText(Component.literal(ivs[stat].toString()), accent),
            )
        }
        // The column widths 30 and 22 plus a 1-unit gap add up to the fixed width 53.
        return Ui.table(
            listOf(UiTableColumn.fixed(30), UiTableColumn.fixed(22)),
            *rows.toTypedArray(),
        ).withModifier(
            UiModifier.builder()
                .gap(1)
                .size(UiSizeConstraints.range(53, 53, 53, 22, 24, 26))
                .build(),
        )
    }

    private fun candidateModelSize(): UiSizeConstraints = FusionUiLayout.candidateModelSize()

    private fun tableHeading(text: Component, tone: UiTone): UiNode = centeredTableCell(
        Ui.heading(text).withModifier(UiModifier.builder()
            .tone(tone)
            .textScale(0.65)
            .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
            .build()),
    )

    private fun tableText(text: Component, tone: UiTone): UiNode = centeredTableCell(
        Ui.text(text).withModifier(UiModifier.builder()
            .tone(tone)
            .textScale(0.72)
            .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
            .build()),
    )

    private fun centeredTableCell(content: UiNode): UiNode = Ui.stack(content)

    private fun roleName(role: FusionRole): Component = Component.translatable(
        if (role == FusionRole.BASE) "screen.cob_fusion.column.base" else "screen.cob_fusion.column.donor",
    )

    /**
     * These mode helpers mirror catalystItem's three branches, giving each mode a name, a count
     * label key, an effect tooltip key and a selected tone.
     */
    private fun catalystName(mode: CatalystMode): Component = Component.translatable(when (mode) {
        CatalystMode.GOLD -> "screen.cob_fusion.catalyst.gold"
        CatalystMode.IRON -> "screen.cob_fusion.catalyst.iron"
        CatalystMode.CORRUPTED -> "screen.cob_fusion.catalyst.corrupted"
    })

    private fun catalystCountKey(mode: CatalystMode): String = when (mode) {
        CatalystMode.GOLD -> "screen.cob_fusion.catalyst_count.gold"
        CatalystMode.IRON -> "screen.cob_fusion.catalyst_count.iron"
        CatalystMode.CORRUPTED -> "screen.cob_fusion.catalyst_count.corrupted"
    }

    private fun catalystEffectKey(mode: CatalystMode): String = when (mode) {
        CatalystMode.GOLD -> "screen.cob_fusion.catalyst.tooltip.gold"
        CatalystMode.IRON -> "screen.cob_fusion.catalyst.tooltip.iron"
        CatalystMode.CORRUPTED -> "screen.cob_fusion.catalyst.tooltip.corrupted"
    }

    private fun catalystTone(mode: CatalystMode): UiTone = when (mode) {
        CatalystMode.GOLD -> UiTone.WARNING
        CatalystMode.IRON -> UiTone.INFORMATION
        CatalystMode.CORRUPTED -> UiTone.DANGER
    }

    /**
     * Any Stats value other than these six gets the unknown key.
     */
    private fun statName(stat: Stats): Component = Component.translatable(when (stat) {
        Stats.HP -> "screen.cob_fusion.stat.hp"
        Stats.ATTACK -> "screen.cob_fusion.stat.attack"
        Stats.DEFENCE -> "screen.cob_fusion.stat.defence"
        Stats.SPECIAL_ATTACK -> "screen.cob_fusion.stat.special_attack"
        Stats.SPECIAL_DEFENCE -> "screen.cob_fusion.stat.special_defence"
        Stats.SPEED -> "screen.cob_fusion.stat.speed"
        else -> "screen.cob_fusion.stat.unknown"
    })

    /**
     * Supplies the suffix of the stat button key fusion:stat:<suffix>.
     */
    private fun statKey(stat: Stats): String = when (stat) {
        Stats.HP -> "hp"
        Stats.ATTACK -> "attack"
        Stats.DEFENCE -> "defence"
        Stats.SPECIAL_ATTACK -> "special_attack"
        Stats.SPECIAL_DEFENCE -> "special_defence"
        Stats.SPEED -> "speed"
        else -> "unknown"
    }

    /**
     * A message counts as a timeout only when it is translatable with the same key tick uses when
     * expiring; any other message is not.
     */
    private fun isTimeoutMessage(message: Component): Boolean {
        val contents = message.contents as? TranslatableContents
        return contents?.key == "screen.cob_fusion.validation.timeout"
    }

    /**
     * Shared builder for both result view tabs; id selects the key, label, tooltip and narration
     * under screen.cob_fusion.view.<id>.
     */
    private fun resultTab(
        enabled: Boolean,
        id: String,
        selected: Boolean,
        tabOrder: Int,
        action: () -> Unit,
    ): UiNode = Ui.button(
        UiKey.of("fusion:result:view:$id"),
        Component.translatable("screen.cob_fusion.view.$id"),
    ) { action() }.withModifier(
        UiModifier.builder()
            .enabled(enabled)
            .tone(if (selected) UiTone.ACCENT else if (enabled) UiTone.DEFAULT else UiTone.DISABLED)
            .controlHeight(12)
            .textPadding(1)
            .textScale(0.65)
            .size(UiSizeConstraints.fixed(32, 12))
            .tabOrder(tabOrder)
            .tooltip(Component.translatable("screen.cob_fusion.view.$id"))
            .narration(Component.translatable(
                "screen.cob_fusion.view.narration",
                Component.translatable("screen.cob_fusion.view.$id"),
                Component.translatable(if (selected) "screen.cob_fusion.accessibility.state.selected" else "screen.cob_fusion.accessibility.state.not_selected"),
            ))
            .build(),
    )

    /**
     * Pairs one member's fusion inputs with its display data; both come from the same snapshot
     * call.
     */
    private data class PartyView(
        val rules: FusionPokemonSnapshot,
        val presentation: PokemonPresentation,
    )

    /**
     * Data class equality of this value decides whether refreshLiveData rebuilds.
     */
    private data class LiveFingerprint(
        val party: List<PartyFingerprint>,
        val catalystCounts: Map<CatalystMode, Int>,
    )

    /**
     * Per-member part of the fingerprint; species is compared as text and the name as its plain
     * string, so a change in name formatting alone does not count as a change.
     */
    private data class PartyFingerprint(
        val uuid: UUID,
        val ivs: IVStore,
        val shiny: Boolean,
        val level: Int,
        val species: String,
        val aspects: Set<String>,
        val name: String,
    )

}
