/*
 * Presents a client-side container screen where the player picks a base and a donor Pokémon from
 * their party, chooses one of three catalyst modes and asks the server to fuse them. Each frame,
 * render draws three fixed-width panels: the outer two show a candidate's model, stats and a
 * clickable party grid, and the center shows a preview, the mode buttons and the fuse button.
 * Clicks handled in mouseClicked change the shared candidate, index and mode fields, then call
 * updateFusionResult and requestValidation so the server can reply with a validation stored on the
 * menu. Gating combines local checks (catalyst in inventory, IV change, species rule) with that
 * server reply once it matches the current pair. Only a passing check sends the perform-fusion
 * packet.
 */
package net.galvalor.cob_fusion.screen

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.item.Item
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.config.YamlConfig
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.fusion.FusionValidator
import net.galvalor.cob_fusion.fusion.SpeciesCompatibility
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.network.FusionPayloads

/**
 * Main screen for the fusion interface containing three-column layout.
 * Left column: First Pokémon candidate, Center column: Fusion result and mode selection,
 * Right column: Second Pokémon candidate.
 */
@OnlyIn(Dist.CLIENT)
class FusionScreen(
    menu: FusionMenu,
    playerInventory: Inventory,
    title: Component
) : AbstractContainerScreen<FusionMenu>(menu, playerInventory, title) {
    
    /**
     * Pixel offsets are relative to a column's top y (topPos + TOP_MARGIN). The mode buttons start
     * 135 + 100 + 5 = 240 below it and the fuse button 135 + 100 + 90 = 325 below it. mouseClicked
     * recomputes these same sums, so changing a constant here moves drawing and hit testing
     * together.
     */
    companion object {
        // Layout constants
        private const val COLUMN_WIDTH = 140
        private const val COLUMN_SPACING = 16
        private const val TOP_MARGIN = 20
        private const val MODEL_SIZE = 92
        private const val MODEL_Y_OFFSET = 35
        private const val STATS_HEIGHT = 80
        private const val FUSION_STATS_HEIGHT = 100
        private const val STATS_Y_OFFSET = 135
        private const val PARTY_BAY_Y_OFFSET = 225
        private const val PARTY_CARD_SIZE = 40
        private const val PARTY_CARD_SPACING = 4
        private const val PARTY_GRID_COLS = 3
        private const val PARTY_GRID_ROWS = 2
        
        // Colors
        private const val BLUE_THEME_PRIMARY = 0xFF2E5F88.toInt()
        private const val BLUE_THEME_SECONDARY = 0xFF4A90E2.toInt()
        private const val BLUE_THEME_LIGHT = 0xFF6BA3E5.toInt()
        private const val ORANGE_THEME_PRIMARY = 0xFFE67E22.toInt()
        private const val ORANGE_THEME_SECONDARY = 0xFFF39C12.toInt()
        private const val ORANGE_THEME_LIGHT = 0xFFF5B642.toInt()
        private const val PURPLE_THEME_PRIMARY = 0xFF6B2C91.toInt()
        private const val PURPLE_THEME_SECONDARY = 0xFF8B0000.toInt()
        private const val PURPLE_THEME_LIGHT = 0xFF8B008B.toInt()
        private const val GREEN_HIGHLIGHT = 0xFF27AE60.toInt()
        private const val RED_HIGHLIGHT = 0xFFE74C3C.toInt()
        private const val ERROR_COLOR = 0xFFFF6060.toInt()
        private const val SELECTED_OVERLAY = 0x4000FF00
        private const val INCOMPATIBLE_OVERLAY = 0x40FF0000
        private const val BACKGROUND_COLOR = 0xFF1A1A1A.toInt()
        private const val PANEL_COLOR = 0xFF2C2C2C.toInt()
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
        private const val SUBTEXT_COLOR = 0xFFAAAAAA.toInt()
    }
    
    // Column positions
    private var leftColumnX = 0
    private var centerColumnX = 0
    private var rightColumnX = 0
    
    // Current selections
    private var firstCandidate: Pokemon? = null
    private var secondCandidate: Pokemon? = null
    /**
     * Preview shown in the center column. updateFusionResult sets it to the base Pokémon when the
     * pair passes the local species rule, and to null otherwise.
     */
    private var fusionResult: Pokemon? = null
    
    // Hover states
    private var hoveredFirstCard: Int? = null
    private var hoveredSecondCard: Int? = null
    
    // Selected party card indices
    private var selectedFirstIndex: Int? = null
    private var selectedSecondIndex: Int? = null
    
    // Center column state
    private var selectedCatalystMode: CatalystMode = CatalystMode.GOLD
    private var selectedSingleStat: Stats? = null
    
    // Renderers
    private lateinit var modelRenderer: PokemonModelRenderer
    private lateinit var statsRenderer: StatsPaneRenderer
    
    // Cleanup timer
    private var cleanupCounter = 0
    
    init {
        // 20 px margin + three 140 px columns + two 16 px gaps + 20 px margin = 20 + 420 + 32 + 20
        // = 492.
        imageWidth = 492 // Total width of design
        imageHeight = 400 // Total height of design
    }
    
    /**
     * Minecraft calls init when the screen opens and again when the window is resized. The null
     * checks in initializePartyPokemon keep existing selections across such re-inits, while the
     * renderers are rebuilt each time. With leftPos 0 the columns start at x 20, 176 (20 + 140 +
     * 16) and 332 (20 + 2 × 156).
     */
    override fun init() {
        // super.init() computes leftPos and topPos from imageWidth and imageHeight, and the column
        // positions below need them, so it must run first.
        super.init()
        
        // Initialize renderers
        modelRenderer = PokemonModelRenderer(font)
        statsRenderer = StatsPaneRenderer(font)
        
        // Calculate column positions to span full width with spacing
        // Left column: Base Pokemon
        leftColumnX = leftPos + 20
        // Center column: Fusion Result
        centerColumnX = leftPos + 20 + COLUMN_WIDTH + COLUMN_SPACING
        // Right column: Donor Pokemon
        rightColumnX = leftPos + 20 + (COLUMN_WIDTH + COLUMN_SPACING) * 2
        
        // Initialize with default party Pokémon if available
        initializePartyPokemon()
    }
    
    /**
     * Sets up default Pokémon selections from the player's party.
     */
    private fun initializePartyPokemon() {
        // Defaults pick the first two entries of the filtered party. With only one Pokémon, just
        // the base is set and requestValidation returns without sending anything.
        val party = getPartyPokemon()
        if (party.isNotEmpty() && selectedFirstIndex == null) {
            selectedFirstIndex = 0
            firstCandidate = party[0]
        }
        if (party.size > 1 && selectedSecondIndex == null) {
            selectedSecondIndex = 1
            secondCandidate = party[1]
        }
        // Recomputed even when no default was assigned, so the preview matches candidates kept
        // from an earlier init.
        updateFusionResult()
        
        // Ask server for authoritative validation if both are set
        requestValidation()
    }
    
    /**
     * Retrieves the player's 6-slot party from Cobblemon storage.
     */
    private fun getPartyPokemon(): List<Pokemon> {
        // filterNotNull compacts the party: slots [A, empty, B] become [A, B], so B is shown and
        // selected at index 1.
        return CobblemonClient.storage.party.filterNotNull()
    }
    
    /** Ask server to validate the current candidate pair. */
    private fun requestValidation() {
        // Nothing is sent unless both candidates exist. The reply is later matched against the
        // current pair by UUID in currentServerValidation.
        val first = firstCandidate ?: return
        val second = secondCandidate ?: return
        FusionPayloads.sendValidateSelection(menu.containerId, first.uuid, second.uuid)
    }

    /** Returns the menu's ClientValidation only if it matches current candidates. */
    private fun currentServerValidation(): FusionMenu.ClientValidation? {
        val first = firstCandidate ?: return null
        val second = secondCandidate ?: return null
        val cv = menu.clientValidation ?: return null
        // A reply for an older pair, or for the same two Pokémon with roles swapped, does not
        // match the base and donor UUIDs and is ignored. The screen then falls back to local
        // checks until a fresh reply arrives.
        return if (cv.baseUuid == first.uuid && cv.donorUuid == second.uuid) cv else null
    }
    
    /**
     * Checks if fusion can be performed with current selections and species compatibility.
     */
    private fun canPerformFusion(): Boolean {
        // Checks run in order: both candidates present, selected catalyst held, and IVs or
        // shininess would change. Only then is the species decision taken, from the server reply
        // if it matches the current pair or from areSpeciesCompatible otherwise. The catalyst and
        // change checks are never delegated to the server here.
        if (firstCandidate == null) return false
        if (secondCandidate == null) return false
        if (!checkPlayerHasSelectedCatalyst()) return false
        if (!checkIfFusionWouldChange()) return false
        val sv = currentServerValidation()
        return if (sv != null) {
            sv.valid
        } else {
            // Local gating as fallback until server responds
            areSpeciesCompatible()
        }
    }
    
    /**
     * Counts the number of catalysts of a specific type in the player's inventory.
     */
    private fun countCatalysts(catalystItem: Item): Int {
        // Sums stack counts over player.inventory.items, so two stacks of 3 and 5 report 8.
        // Returns 0 when there is no client player.
        val player = minecraft?.player ?: return 0
        return player.inventory.items.sumOf { stack ->
            if (!stack.isEmpty && stack.item == catalystItem) stack.count else 0
        }
    }
    
    /**
     * Checks if selected Pokémon are compatible for fusion based on configuration.
     */
    private fun areSpeciesCompatible(): Boolean {
        val p1 = firstCandidate ?: return false
        val p2 = secondCandidate ?: return false
        
        // The rule comes from YamlConfig. As an expression, this when must cover every
        // SpeciesCompatibility constant to compile. EXACT compares species resource identifiers,
        // so two forms of one species still match.
        return when (YamlConfig.speciesCompatibility) {
            SpeciesCompatibility.EXACT -> p1.species.resourceIdentifier == p2.species.resourceIdentifier
            SpeciesCompatibility.EVOLUTIONARY_LINE -> FusionValidator.areInSameEvolutionLine(p1, p2)
            SpeciesCompatibility.EGG_GROUP -> FusionValidator.canBreedTogether(p1, p2)
            SpeciesCompatibility.ANY -> true
        }
    }
    
    /**
     * Checks if first candidate is shiny
     */
    private fun firstCandidateIsShiny(): Boolean {
        // A null candidate counts as not shiny.
        return firstCandidate?.shiny ?: false
    }
    
    /**
     * Checks if second candidate is shiny
     */
    private fun secondCandidateIsShiny(): Boolean {
        return secondCandidate?.shiny ?: false
    }
    
    /**
     * Checks if first candidate is an alpha
     */
    private fun firstCandidateIsAlpha(): Boolean {
        // Alpha status is inferred from the form name containing "alpha" in any letter case. A
        // null candidate, form or name yields false through the == true comparison.
        return firstCandidate?.form?.name?.contains("alpha", ignoreCase = true) == true
    }
    
    /**
     * Checks if second candidate is an alpha
     */
    private fun secondCandidateIsAlpha(): Boolean {
        return secondCandidate?.form?.name?.contains("alpha", ignoreCase = true) == true
    }
    
    /**
     * The columns are drawn after super.render, so they paint over whatever the base screen draws.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        // Render semi-transparent background overlay
        renderBackground(guiGraphics, mouseX, mouseY, partialTicks)
        super.render(guiGraphics, mouseX, mouseY, partialTicks)
        
        // Render each column
        renderLeftColumn(guiGraphics, mouseX, mouseY, partialTicks)
        renderCenterColumn(guiGraphics, mouseX, mouseY, partialTicks)
        renderRightColumn(guiGraphics, mouseX, mouseY, partialTicks)
        
        // Periodic cleanup
        cleanupCounter++
        if (cleanupCounter > 60) {
            cleanupUnusedModelStates()
            cleanupCounter = 0
        }
    }
    
    /**
     * Renders the left column with first Pokémon candidate and their owned party.
     */
    private fun renderLeftColumn(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val x = leftColumnX
        // All column content is placed from this top y: the model 35 below it, the stats 135 below
        // and the party bay 225 below.
        val y = topPos + TOP_MARGIN
        
        // Background panel (left = blue theme)
        renderColumnBackground(guiGraphics, x, y, BLUE_THEME_PRIMARY, BLUE_THEME_SECONDARY)
        
        // Column header
        val headerText = "Base Pokemon"
        // Centers text at x + 70 minus half the string width; every header and button label uses
        // the same pattern.
        guiGraphics.drawString(font, Component.literal(headerText), 
            x + COLUMN_WIDTH / 2 - font.width(headerText) / 2, 
            y + 5, 
            BLUE_THEME_LIGHT, false)
        
        // First Pokémon model
        firstCandidate?.let { pokemon ->
            modelRenderer.renderPokemonModel(
                guiGraphics, pokemon,
                x + COLUMN_WIDTH / 2,
                y + MODEL_Y_OFFSET
            )
        }
        
        // Stats pane
        statsRenderer.renderStatsPane(guiGraphics, firstCandidate, x, y + STATS_Y_OFFSET, COLUMN_WIDTH, BLUE_THEME_PRIMARY)
        
        // Their Party bay
        renderPartyBay(guiGraphics, x, y + PARTY_BAY_Y_OFFSET, true, mouseX, mouseY)
    }
    
    /**
     * Renders the center column with fusion result and mode controls.
     */
    private fun renderCenterColumn(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val x = centerColumnX
        val y = topPos + TOP_MARGIN
        
        // Background panel (center = plain panel)
        renderColumnBackground(guiGraphics, x, y, PANEL_COLOR, PANEL_COLOR)
        
        // Column header
        val headerText = "Fusion Result"
        guiGraphics.drawString(font, Component.literal(headerText), 
            x + COLUMN_WIDTH / 2 - font.width(headerText) / 2, 
            y + 5, 
            TEXT_COLOR, false)
        
        // Fusion result model
        if (firstCandidate != null && secondCandidate != null) {
            // Uses only the local config rule, not the server reply, so this error panel can
            // differ from the fuse button's state when the server disagrees.
            val areCompatible = areSpeciesCompatible()
            
            if (!areCompatible) {
                // Render incompatibility error
                renderIncompatibilityError(guiGraphics, x + COLUMN_WIDTH / 2, y + MODEL_Y_OFFSET)
            } else {
                fusionResult?.let { fusion ->
                    // Render fusion result with potential shiny/alpha effect for gold mode
                    if (selectedCatalystMode == CatalystMode.GOLD) {
                        // In gold mode the preview shows shiny or alpha if either parent has it;
                        // the other modes draw the preview plain.
                        val resultIsShiny = firstCandidateIsShiny() || secondCandidateIsShiny()
                        val resultIsAlpha = firstCandidateIsAlpha() || secondCandidateIsAlpha()
                        
                        modelRenderer.renderFusionResultModel(
                            guiGraphics, fusion,
                            x + COLUMN_WIDTH / 2,
                            y + MODEL_Y_OFFSET,
                            resultIsShiny, resultIsAlpha
                        )
                    } else {
                        modelRenderer.renderPokemonModel(
                            guiGraphics, fusion,
                            x + COLUMN_WIDTH / 2,
                            y + MODEL_Y_OFFSET
                        )
                    }
                }
            }
        }
        
        // Stats pane (larger for fusion stats)
        statsRenderer.renderFusionStatsPane(
            guiGraphics, firstCandidate, secondCandidate, 
            x, y + STATS_Y_OFFSET, COLUMN_WIDTH, 
            selectedCatalystMode, selectedSingleStat
        )
        
        // Mode selection buttons (Fuse All IVs, Raise Single IV, Lower Single IV)
        val buttonY = y + STATS_Y_OFFSET + FUSION_STATS_HEIGHT + 5
        // Drawn 240 below the column top; the three 25 px buttons fill 240 to 315.
        renderCatalystButtons(guiGraphics, x, buttonY, mouseX, mouseY)
        
        // Perform Fusion button at the bottom
        val fusionButtonY = y + STATS_Y_OFFSET + FUSION_STATS_HEIGHT + 90
        // Drawn 325 below the column top; its 30 px height ends at 355, inside the 356 px inner
        // panel drawn by renderColumnBackground.
        renderPerformFusionButton(guiGraphics, x, fusionButtonY, mouseX, mouseY)
    }
    
    /**
     * Renders the right column with second Pokémon candidate and their owned party.
     */
    private fun renderRightColumn(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val x = rightColumnX
        val y = topPos + TOP_MARGIN
        
        // Background panel (right = orange theme)
        renderColumnBackground(guiGraphics, x, y, ORANGE_THEME_PRIMARY, ORANGE_THEME_SECONDARY)
        
        // Column header
        val headerText = "Donor Pokemon"
        guiGraphics.drawString(font, Component.literal(headerText), 
            x + COLUMN_WIDTH / 2 - font.width(headerText) / 2, 
            y + 5, 
            ORANGE_THEME_LIGHT, false)
        
        // Second Pokémon model (no shiny effect for donor)
        secondCandidate?.let { pokemon ->
            modelRenderer.renderPokemonModel(
                guiGraphics, pokemon,
                x + COLUMN_WIDTH / 2,
                y + MODEL_Y_OFFSET
            )
        }
        
        // Stats pane
        statsRenderer.renderStatsPane(guiGraphics, secondCandidate, x, y + STATS_Y_OFFSET, COLUMN_WIDTH, ORANGE_THEME_PRIMARY)
        
        // Their Party bay
        renderPartyBay(guiGraphics, x, y + PARTY_BAY_Y_OFFSET, false, mouseX, mouseY)
    }
    
    /**
     * Renders the background panel for a column.
     */
    private fun renderColumnBackground(guiGraphics: GuiGraphics, x: Int, y: Int, primaryColor: Int, secondaryColor: Int) {
        // Dark background
        guiGraphics.fill(x - 5, y - 5, x + COLUMN_WIDTH + 5, y + 360, BACKGROUND_COLOR)
        // Shadow border
        guiGraphics.fill(x - 3, y - 3, x + COLUMN_WIDTH + 3, y + 358, primaryColor)
        // Main panel
        guiGraphics.fill(x - 1, y - 1, x + COLUMN_WIDTH + 1, y + 356, PANEL_COLOR)
    }

    /**
     * Renders incompatibility error UI with informative messages.
     */
    private fun renderIncompatibilityError(guiGraphics: GuiGraphics, x: Int, y: Int) {
        // The lines stack at startY, +20, +30 and +50, with startY 30 below the model anchor.
        val startY = y + 30
        
        // X symbol
        val cross = "✖"
        guiGraphics.drawString(font, Component.literal(cross), 
            x - font.width(cross) / 2, 
            startY, ERROR_COLOR, false)
        
        // Error message
        val errorText = "Incompatible"
        guiGraphics.drawString(font, Component.literal(errorText), 
            x - font.width(errorText) / 2, 
            startY + 20, ERROR_COLOR, false)
        
        val errorText2 = "Combination"
        guiGraphics.drawString(font, Component.literal(errorText2), 
            x - font.width(errorText2) / 2, 
            startY + 30, ERROR_COLOR, false)
        
        // Info message based on config
        val infoText = when (YamlConfig.speciesCompatibility) {
            // The text names the active YamlConfig rule, using the same branches as
            // areSpeciesCompatible.
            SpeciesCompatibility.EXACT -> "Same species only"
            SpeciesCompatibility.EVOLUTIONARY_LINE -> "Same evolution line only"
            SpeciesCompatibility.EGG_GROUP -> "Must share egg group"
            SpeciesCompatibility.ANY -> "Any combination"
        }
        
        guiGraphics.drawString(font, Component.literal(infoText), 
            x - font.width(infoText) / 2, 
            startY + 50,
            SUBTEXT_COLOR, false)
    }
    
    /**
     * Renders a 3x2 bay (3 columns x 2 rows) of Pokémon cards.
     */
    private fun renderPartyBay(guiGraphics: GuiGraphics, x: Int, y: Int, isFirst: Boolean, mouseX: Int, mouseY: Int) {
        // Both bays list the same party. isFirst only decides the theme color, which side's
        // selection is highlighted, and which side's hover field and state keys are used.
        val party = getPartyPokemon()
        val baseColor = if (isFirst) BLUE_THEME_PRIMARY else ORANGE_THEME_PRIMARY
        val selectedIndex = if (isFirst) selectedFirstIndex else selectedSecondIndex
        
        // Bay header
        val partyText = "Party"
        guiGraphics.drawString(font, Component.literal(partyText), 
            x + COLUMN_WIDTH / 2 - font.width(partyText) / 2, 
            y, baseColor, false)
        
        // Calculate grid positioning - with gap
        val totalGridWidth = (PARTY_CARD_SIZE * PARTY_GRID_COLS) + (PARTY_CARD_SPACING * (PARTY_GRID_COLS - 1))
        val gridStartX = x + (COLUMN_WIDTH - totalGridWidth) / 2
        val gridStartY = y + 15
        
        // Render party slots in 3x2 grid
        party.take(PARTY_GRID_COLS * PARTY_GRID_ROWS).forEachIndexed { index, pokemon ->
            val row = index / PARTY_GRID_COLS
            // Cards are placed row by row. Index 4 gives row 1, col 1, so that card sits 44 px
            // right and 44 px down from the grid start. At most 6 cards are drawn.
            val col = index % PARTY_GRID_COLS
            val cardX = gridStartX + col * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)
            val cardY = gridStartY + row * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)
            
            val isHovered = isMouseOverSquareCard(mouseX, mouseY, cardX, cardY)
            // A card counts as incompatible when it is the one selected in the opposite bay, since
            // one Pokémon cannot be both base and donor.
            val isSelected = selectedIndex != null && selectedIndex == index
            
            // Check incompatibility
            val isIncompatible = checkIncompatibility(index, isFirst)
            
            // Track the hovered card
            if (isFirst) {
                hoveredFirstCard = if (isHovered) index else hoveredFirstCard
            } else {
                hoveredSecondCard = if (isHovered) index else hoveredSecondCard
            }
            
            // Draw square border
            val outlineColor = when {
                // Outline precedence: selected (green) beats incompatible (red), which beats
                // hover, which beats the plain grey border.
                isSelected -> GREEN_HIGHLIGHT
                isIncompatible -> RED_HIGHLIGHT
                isHovered -> baseColor
                else -> 0xFF404040.toInt()
            }
            
            // Draw 3D-ish square outline
            guiGraphics.fill(cardX - 1, cardY - 1, cardX + PARTY_CARD_SIZE + 1, cardY + PARTY_CARD_SIZE + 1, outlineColor)
            guiGraphics.fill(cardX, cardY, cardX + PARTY_CARD_SIZE, cardY + PARTY_CARD_SIZE, PANEL_COLOR)
            
            // Render Pokemon model inside square, centered horizontally
            val modelCenterX = cardX + PARTY_CARD_SIZE / 2
            val modelCenterY = cardY - 1
            
            // Generate unique state key for this party card
            val partyId = if (isFirst) "left" else "right"
            // Keys include the side, the index and the UUID, so each card keeps separate model
            // state. cleanupUnusedModelStates rebuilds the same keys to keep these states alive.
            val stateKey = modelRenderer.getPartyCardStateKey(partyId, index, pokemon.uuid)
            modelRenderer.renderPartyCardModel(guiGraphics, pokemon, modelCenterX, modelCenterY, stateKey)
            
            // Status markers start at top-left
            var topTextX = cardX + 2
            
            // Shiny star in top-left
            if (pokemon.shiny) {
                guiGraphics.drawString(font, Component.literal("★"), topTextX, cardY + 2, 0xFFFFD700.toInt(), false)
                topTextX += font.width("★ ")
            }
            
            // Level at top-right with scaling
            val levelText = "Lv${pokemon.level}"
            // Under a 0.7 scale, target coordinates are divided by 0.7. With cardX 100 and a text
            // width of 20, x = (100 + 40 − 14 − 2) / 0.7 ≈ 177, which lands back at about 124 on
            // screen, so the text ends near cardX + 38.
            guiGraphics.pose().pushPose()
            guiGraphics.pose().scale(0.7f, 0.7f, 1f)
            val levelTextWidth = font.width(levelText)
            guiGraphics.drawString(font, Component.literal(levelText), 
                ((cardX + PARTY_CARD_SIZE - levelTextWidth * 0.7f - 2) / 0.7f).toInt(), 
                ((cardY + 2) / 0.7f).toInt(), 0xFFAAAAAA.toInt(), false)
            guiGraphics.pose().popPose()
            
            // Name and gender under model with limited width
            guiGraphics.pose().pushPose()
            guiGraphics.pose().scale(0.8f, 0.8f, 1f)
            val displayName = pokemon.getDisplayName().string
            val gender = pokemon.gender
            val genderSymbol = when (gender) {
                Gender.MALE -> "♂"
                Gender.FEMALE -> "♀"
                else -> ""
            }
            
            // maxWidth is compared against the unscaled font width, while the text is drawn at 0.8
            // scale, so 47 units appear about 38 px wide inside the 40 px card.
            val maxWidth = 47
            val fullText = if (genderSymbol.isNotEmpty()) "$genderSymbol$displayName" else displayName
            val truncatedText = if (font.width(fullText) > maxWidth) {
                // Over-wide names keep 7 characters after a gender symbol, or 8 without one, plus
                // a period; a male "Charmander" becomes "♂Charman.".
                if (genderSymbol.isNotEmpty()) "$genderSymbol${displayName.take(7)}." else "${displayName.take(8)}."
            } else {
                fullText
            }
            
            // Coordinates are divided by 0.8 to undo the scale, placing the name 7 px above the
            // card bottom.
            val nameTextX = ((cardX + 2) / 0.8f).toInt()
            val nameTextY = ((cardY + PARTY_CARD_SIZE - 7) / 0.8f).toInt()
            
            // Draw gender symbol in color and name - without background
            if (genderSymbol.isNotEmpty()) {
                val genderColor = when (gender) {
                    Gender.MALE -> 0xFF6BA3E5.toInt()
                    Gender.FEMALE -> 0xFFFF6B9D.toInt()
                    else -> 0xFFFFFFFF.toInt()
                }
                
                // Draw gender symbol in color
                guiGraphics.drawString(font, Component.literal(genderSymbol), nameTextX, nameTextY, genderColor, false)
                
                // Draw name in white after gender symbol
                val nameWithoutGender = truncatedText.substring(genderSymbol.length)
                guiGraphics.drawString(font, Component.literal(nameWithoutGender), nameTextX + font.width(genderSymbol), nameTextY, TEXT_COLOR, false)
            } else {
                // No gender, draw normal text without background
                guiGraphics.drawString(font, Component.literal(truncatedText), nameTextX, nameTextY, TEXT_COLOR, false)
            }
            
            guiGraphics.pose().popPose()
        }
    }
    
    /**
     * Renders the catalyst mode selection buttons.
     */
    private fun renderCatalystButtons(guiGraphics: GuiGraphics, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        // Counts are rescanned from the inventory every frame. A zero count is drawn in the error
        // color but does not stop that mode from being selected.
        val goldCatalystCount = countCatalysts(BrecherCobblemonFusion.GOLD_FUSION_CATALYST.get())
        val ironCatalystCount = countCatalysts(BrecherCobblemonFusion.IRON_FUSION_CATALYST.get())
        val corruptedCatalystCount = countCatalysts(BrecherCobblemonFusion.CORRUPTED_FUSION_CATALYST.get())
        
        val hasGoldCatalyst = goldCatalystCount > 0
        val hasIronCatalyst = ironCatalystCount > 0
        val hasCorruptedCatalyst = corruptedCatalystCount > 0
        
        val buttonHeight = 25
        // Spacing equals height, so the three buttons touch at y, y + 25 and y + 50. mouseClicked
        // repeats these 25/25 values and must stay in step.
        val buttonSpacing = 25
        
        // Fuse All IVs button
        val fuseAllY = y
        val fuseAllHovered = isMouseOver(mouseX, mouseY, x, fuseAllY, COLUMN_WIDTH, buttonHeight)
        // The selected mode gets a green border whether or not it is hovered; the hover color
        // applies only to unselected buttons.
        val fuseAllColor = when {
            selectedCatalystMode == CatalystMode.GOLD -> GREEN_HIGHLIGHT
            fuseAllHovered -> 0xFFFFD700.toInt()
            else -> PANEL_COLOR
        }
        
        guiGraphics.fill(x, fuseAllY, x + COLUMN_WIDTH, fuseAllY + buttonHeight, fuseAllColor)
        // The two fills give a 1 px colored border around a panel-colored interior.
        guiGraphics.fill(x + 1, fuseAllY + 1, x + COLUMN_WIDTH - 1, fuseAllY + buttonHeight - 1, PANEL_COLOR)
        
        val fuseAllText = "Fuse All IVs"
        guiGraphics.drawString(font, Component.literal(fuseAllText), x + COLUMN_WIDTH / 2 - font.width(fuseAllText) / 2, fuseAllY + 4, 0xFFFFD700.toInt(), false)
        val fuseCountText = "Gold: $goldCatalystCount"
        guiGraphics.drawString(font, Component.literal(fuseCountText), x + COLUMN_WIDTH / 2 - font.width(fuseCountText) / 2, fuseAllY + 13, if (hasGoldCatalyst) SUBTEXT_COLOR else ERROR_COLOR, false)
        
        // Raise Single IV button
        val raiseY = y + buttonSpacing
        val raiseHovered = isMouseOver(mouseX, mouseY, x, raiseY, COLUMN_WIDTH, buttonHeight)
        val raiseColor = when {
            selectedCatalystMode == CatalystMode.IRON -> GREEN_HIGHLIGHT
            raiseHovered -> 0xFFC0C0C0.toInt()
            else -> PANEL_COLOR
        }
        
        guiGraphics.fill(x, raiseY, x + COLUMN_WIDTH, raiseY + buttonHeight, raiseColor)
        guiGraphics.fill(x + 1, raiseY + 1, x + COLUMN_WIDTH - 1, raiseY + buttonHeight - 1, PANEL_COLOR)
        
        val raiseText = "Raise Single IV"
        guiGraphics.drawString(font, Component.literal(raiseText), x + COLUMN_WIDTH / 2 - font.width(raiseText) / 2, raiseY + 4, 0xFFC0C0C0.toInt(), false)
        val raiseCountText = "Iron: $ironCatalystCount"
        guiGraphics.drawString(font, Component.literal(raiseCountText), x + COLUMN_WIDTH / 2 - font.width(raiseCountText) / 2, raiseY + 13, if (hasIronCatalyst) SUBTEXT_COLOR else ERROR_COLOR, false)
        
        // Lower Single IV button
        val lowerY = y + buttonSpacing * 2
        val lowerHovered = isMouseOver(mouseX, mouseY, x, lowerY, COLUMN_WIDTH, buttonHeight)
        val lowerColor = when {
            selectedCatalystMode == CatalystMode.CORRUPTED -> GREEN_HIGHLIGHT
            lowerHovered -> PURPLE_THEME_LIGHT
            else -> PANEL_COLOR
        }
        
        guiGraphics.fill(x, lowerY, x + COLUMN_WIDTH, lowerY + buttonHeight, lowerColor)
        guiGraphics.fill(x + 1, lowerY + 1, x + COLUMN_WIDTH - 1, lowerY + buttonHeight - 1, PANEL_COLOR)
        
        val lowerText = "Lower Single IV"
        guiGraphics.drawString(font, Component.literal(lowerText), x + COLUMN_WIDTH / 2 - font.width(lowerText) / 2, lowerY + 4, PURPLE_THEME_LIGHT, false)
        val lowerCountText = "Corrupted: $corruptedCatalystCount"
        guiGraphics.drawString(font, Component.literal(lowerCountText), x + COLUMN_WIDTH / 2 - font.width(lowerCountText) / 2, lowerY + 13, if (hasCorruptedCatalyst) SUBTEXT_COLOR else ERROR_COLOR, false)
    }
    
    /**
     * Renders the Perform Fusion button.
     */
    private fun renderPerformFusionButton(guiGraphics: GuiGraphics, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        val hasBothCandidates = firstCandidate != null && secondCandidate != null
        val sv = currentServerValidation()
        // A matching server reply that marks the pair invalid turns the button red, and its
        // message is shown below it.
        val hasReason = sv != null && !sv.valid
        // The local species rule is consulted only while no server reply matches the current pair.
        val locallyIncompatible = hasBothCandidates && sv == null && !areSpeciesCompatible()
        val hasCatalyst = checkPlayerHasSelectedCatalyst()
        val fusionWouldChange = if (hasBothCandidates) checkIfFusionWouldChange() else false
        val canFuse = canPerformFusion()
        val isHovered = isMouseOver(mouseX, mouseY, x, y, COLUMN_WIDTH, 30)
        
        // Outer border precedence: missing candidate, then local or server incompatibility, then
        // missing catalyst, then no IV change, then hover. The inner fill is green only when
        // canPerformFusion passes.
        val buttonColor = when {
            !hasBothCandidates -> 0xFF666666.toInt()
            locallyIncompatible -> ERROR_COLOR
            hasReason -> ERROR_COLOR // Red when server provided a reason
            !hasCatalyst -> 0xFF666666.toInt()
            !fusionWouldChange -> 0xFF666666.toInt()
            isHovered -> GREEN_HIGHLIGHT
            else -> 0xFF2ECC71.toInt()
        }
        
        guiGraphics.fill(x, y, x + COLUMN_WIDTH, y + 30, buttonColor)
        guiGraphics.fill(x + 1, y + 1, x + COLUMN_WIDTH - 1, y + 29, if (canFuse) GREEN_HIGHLIGHT else PANEL_COLOR)
        
        val buttonText = "PERFORM FUSION"
        guiGraphics.drawString(font, Component.literal(buttonText), x + COLUMN_WIDTH / 2 - font.width(buttonText) / 2, y + 11, TEXT_COLOR, false)
        
        // Show reason (prefer server message)
        val reasonY = y + 40
        // Text priority: server message, then the missing catalyst for the selected mode, then no
        // change. Nothing is shown for missing candidates or local incompatibility, which the
        // center preview already displays. hasReason already implies sv is non-null. The text sits
        // 40 below the button top.
        val reason: Component? = when {
            !hasBothCandidates -> null
            locallyIncompatible -> null
            hasReason -> sv!!.message
            !hasCatalyst -> Component.translatable(
                when (selectedCatalystMode) {
                    CatalystMode.GOLD -> "message.cob_fusion.gold_catalyst_required"
                    CatalystMode.IRON -> "message.cob_fusion.iron_catalyst_required"
                    CatalystMode.CORRUPTED -> "message.cob_fusion.corrupted_catalyst_required"
                }
            )
            !fusionWouldChange -> Component.translatable("message.cob_fusion.no_changes")
            else -> null
        }
        reason?.let {
            guiGraphics.drawString(font, it, x + COLUMN_WIDTH / 2 - font.width(it) / 2, reasonY, ERROR_COLOR, false)
        }
    }
    
    /**
     * Checks if mouse is over a square card.
     */
    private fun isMouseOverSquareCard(mouseX: Int, mouseY: Int, x: Int, y: Int): Boolean {
        // Bounds are half-open: a 40 px card at x 100 accepts 100 through 139.
        return mouseX >= x && mouseX < x + PARTY_CARD_SIZE &&
               mouseY >= y && mouseY < y + PARTY_CARD_SIZE
    }
    
    /**
     * Helper function to check if mouse is over an area.
     */
    private fun isMouseOver(mouseX: Int, mouseY: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }
    
    /**
     * Checks if a party card is incompatible (same as other selected slot).
     */
    private fun checkIncompatibility(index: Int, isFirst: Boolean): Boolean {
        // Blocks choosing, on one side, the party index already selected on the other side.
        val otherSelected = if (isFirst) selectedSecondIndex else selectedFirstIndex
        return otherSelected != null && index == otherSelected
    }
    
    /**
     * Updates the fusion result preview: the base Pokémon when the pair is compatible.
     */
    private fun updateFusionResult() {
        // The preview is the base Pokémon itself, not a computed fusion. It is null whenever a
        // candidate is missing or the local rule fails.
        fusionResult = if (firstCandidate != null && secondCandidate != null && areSpeciesCompatible()) {
            firstCandidate
        } else null
    }
    
    /**
     * Checks if any party card was clicked.
     */
    private fun checkPartyCardClicks(mouseX: Int, mouseY: Int, columnX: Int, isFirst: Boolean, party: List<Pokemon>): Boolean {
        // Repeats renderPartyBay's grid arithmetic (225 + 15 below the column top, 6 px inset), so
        // both must change together.
        val gridY = topPos + TOP_MARGIN + PARTY_BAY_Y_OFFSET + 15
        val totalGridWidth = (PARTY_CARD_SIZE * PARTY_GRID_COLS) + (PARTY_CARD_SPACING * (PARTY_GRID_COLS - 1))
        val gridStartX = columnX + (COLUMN_WIDTH - totalGridWidth) / 2
        
        party.take(PARTY_GRID_COLS * PARTY_GRID_ROWS).forEachIndexed { index, pokemon ->
            val row = index / PARTY_GRID_COLS
            val col = index % PARTY_GRID_COLS
            val cardX = gridStartX + col * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)
            val cardY = gridY + row * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)
            
            if (isMouseOverSquareCard(mouseX, mouseY, cardX, cardY)) {
                // Check incompatibility
                if (checkIncompatibility(index, isFirst)) {
                    // Returning false leaves the click unconsumed, so mouseClicked goes on testing
                    // the other targets.
                    return false // Can't select incompatible Pokemon
                }
                
                if (isFirst) {
                    selectedFirstIndex = index
                    firstCandidate = pokemon
                } else {
                    selectedSecondIndex = index
                    secondCandidate = pokemon
                }
                // After a change, the preview is refreshed and a new validation is requested. The
                // old server reply stops applying because currentServerValidation compares UUIDs.
                updateFusionResult()
                
                // Re-validate with server
                requestValidation()
                return true
            }
        }
        return false
    }
    
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The party is fetched once so both bays hit-test against the same list. Targets are tried
        // in order: party cards, mode buttons, fuse button, stat grid, then super.
        val party = getPartyPokemon()
        
        // Check clicks on party cards (left column)
        if (checkPartyCardClicks(mouseX.toInt(), mouseY.toInt(), leftColumnX, true, party)) {
            return true
        }
        
        // Check clicks on party cards (right column)
        if (checkPartyCardClicks(mouseX.toInt(), mouseY.toInt(), rightColumnX, false, party)) {
            return true
        }
        
        // Check clicks on catalyst mode buttons
        val buttonX = centerColumnX
        val buttonY = topPos + TOP_MARGIN + STATS_Y_OFFSET + FUSION_STATS_HEIGHT + 5
        val buttonHeight = 25
        val buttonSpacing = 25
        
        // Fuse All IVs button
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), buttonX, buttonY, COLUMN_WIDTH, buttonHeight)) {
            selectedCatalystMode = CatalystMode.GOLD
            // Gold fuses all IVs, so any single-stat choice is dropped.
            selectedSingleStat = null
            return true
        }
        
        // Raise Single IV button
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), buttonX, buttonY + buttonSpacing, COLUMN_WIDTH, buttonHeight)) {
            selectedCatalystMode = CatalystMode.IRON
            // A stat chosen earlier is kept when switching between iron and corrupted; HP is set
            // only when no stat was set.
            if (selectedSingleStat == null) {
                selectedSingleStat = Stats.HP
            }
            return true
        }
        
        // Lower Single IV button
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), buttonX, buttonY + buttonSpacing * 2, COLUMN_WIDTH, buttonHeight)) {
            selectedCatalystMode = CatalystMode.CORRUPTED
            if (selectedSingleStat == null) {
                selectedSingleStat = Stats.HP
            }
            return true
        }
        
        // Check perform fusion button
        val fusionButtonY = topPos + TOP_MARGIN + STATS_Y_OFFSET + FUSION_STATS_HEIGHT + 90
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), centerColumnX, fusionButtonY, COLUMN_WIDTH, 30)) {
            // A click on the fuse button is consumed even when fusion is not allowed.
            if (canPerformFusion()) {
                performFusion()
            }
            return true
        }
        
        // Check clicks on stat options for single stat selection
        if (selectedCatalystMode != CatalystMode.GOLD && firstCandidate != null && secondCandidate != null) {
            val statsX = centerColumnX
            val statsY = topPos + TOP_MARGIN + STATS_Y_OFFSET
            
            // Calculate which stat was clicked based on the layout from StatsPaneRenderer
            val allStats = FusionLogic.STAT_ORDER
            
            // This needs to match the layout calculation in StatsPaneRenderer.renderFusionStatsPane
            val yOffset = statsY + 59 - 1
            
            // Stats are laid out in two columns. Index 3 gives col 1, row 1, so its hit box spans
            // x from statsX + 75 to + 134 and y from statsY + 67 to + 76.
            allStats.forEachIndexed { index, stat ->
                val col = index % 2
                val row = index / 2
                val statX = statsX + 10 + col * 65
                val statY = yOffset + row * 10
                
                // Check if click is within stat bounds
                if (mouseX >= statX && mouseX < statX + 60 &&
                    mouseY >= statY - 1 && mouseY < statY + 9) {
                    selectedSingleStat = stat
                    return true
                }
            }
        }
        
        // Clicks nothing here handled go to the container screen's default handling.
        return super.mouseClicked(mouseX, mouseY, button)
    }
    
    /**
     * Performs the fusion operation by sending a C2S packet.
     * Only called when both candidates are selected.
     */
    private fun performFusion() {
        // The candidates are copied into locals so the null check below smart-casts them.
        val base = firstCandidate
        val donor = secondCandidate
        
        if (base == null || donor == null) {
            // Should never happen since button is disabled when null
            BrecherCobblemonFusion.LOGGER.warn("Fusion attempted with null candidate - button should be disabled")
            return
        }
        
        // A stat index of −1 means no single stat. It is sent always in gold mode, and in other
        // modes when no stat is set or statToOrdinal returns a negative value.
        val selectedStat = if (selectedCatalystMode == CatalystMode.GOLD) {
            -1
        } else {
            selectedSingleStat?.let { FusionLogic.statToOrdinal(it) }?.takeIf { it >= 0 } ?: -1
        }
        
        // Send C2S packet to server to perform fusion
        FusionPayloads.sendPerformFusion(menu.containerId, base.uuid, donor.uuid, selectedStat, selectedCatalystMode)
    }
    
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Semi-transparent dark overlay
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010.toInt())
    }
    
    override fun renderBg(guiGraphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        // Required override - actual background rendered in main render()
    }
    
    override fun renderLabels(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Labels are rendered in the column methods
    }
    
    override fun onClose() {
        // Clean up renderer states
        modelRenderer.clearAllStates()
        super.onClose()
    }
    
    /**
     * Checks if player has the selected catalyst type.
     */
    private fun checkPlayerHasSelectedCatalyst(): Boolean {
        // With no client player, the selected catalyst counts as missing.
        val player = minecraft?.player ?: return false
        
        // Uses the same mode-to-item mapping as renderCatalystButtons: gold, iron and corrupted
        // catalysts.
        val catalystItem = when (selectedCatalystMode) {
            CatalystMode.GOLD -> BrecherCobblemonFusion.GOLD_FUSION_CATALYST.get()
            CatalystMode.IRON -> BrecherCobblemonFusion.IRON_FUSION_CATALYST.get()
            CatalystMode.CORRUPTED -> BrecherCobblemonFusion.CORRUPTED_FUSION_CATALYST.get()
        }
        
        // Check inventory for the specific item
        return player.inventory.items.any { itemStack ->
            !itemStack.isEmpty && itemStack.item == catalystItem
        }
    }
    
    /**
     * Checks if the fusion would actually change anything for the selected catalyst mode.
     */
    private fun checkIfFusionWouldChange(): Boolean {
        val p1 = firstCandidate ?: return false
        val p2 = secondCandidate ?: return false

        // A fusion "changes" something when the donor would move the base's IVs in the mode's
        // direction. IVs missing from the map count as 0.
        return when (selectedCatalystMode) {
            CatalystMode.GOLD -> {
                // Gold is true if any stat has donor above base (maxOf differs from the base
                // value), e.g. base Atk 10 and donor 25 gives 25 ≠ 10, or if the donor is shiny
                // and the base is not.
                FusionLogic.STAT_ORDER.any { stat ->
                    val v1 = p1.ivs[stat] ?: 0
                    val v2 = p2.ivs[stat] ?: 0
                    maxOf(v1, v2) != v1
                } || (p2.shiny && !p1.shiny)
            }
            CatalystMode.IRON -> {
                // Iron is true only when the donor's value for the chosen stat is higher than the
                // base's; with no chosen stat it is false.
                selectedSingleStat?.let { stat ->
                    val v1 = p1.ivs[stat] ?: 0
                    val v2 = p2.ivs[stat] ?: 0
                    maxOf(v1, v2) != v1
                } ?: false
            }
            CatalystMode.CORRUPTED -> {
                // Corrupted is true only when the donor's value for the chosen stat is lower, e.g.
                // base 20 and donor 5 gives min 5 ≠ 20.
                selectedSingleStat?.let { stat ->
                    val v1 = p1.ivs[stat] ?: 0
                    val v2 = p2.ivs[stat] ?: 0
                    minOf(v1, v2) != v1
                } ?: false
            }
        }
    }
    
    /**
     * Cleans up unused model rendering states.
     */
    private fun cleanupUnusedModelStates() {
        // Builds the set of keys to keep from everything currently displayable: both main model
        // keys, "fusion_result" while a preview exists, and the left and right card keys for every
        // party member.
        val currentPokemonIds = buildSet {
            firstCandidate?.let { add(modelRenderer.getMainPokemonStateKey(it.uuid)) }
            secondCandidate?.let { add(modelRenderer.getMainPokemonStateKey(it.uuid)) }
            if (fusionResult != null) add("fusion_result")
            
            // Include all current party card IDs
            val party = getPartyPokemon()
            party.forEachIndexed { index, pokemon ->
                add(modelRenderer.getPartyCardStateKey("left", index, pokemon.uuid))
                add(modelRenderer.getPartyCardStateKey("right", index, pokemon.uuid))
            }
        }
        
        // The renderer is given the keep-set to drop other states, then told whether a preview
        // currently exists.
        modelRenderer.cleanupUnusedStates(currentPokemonIds)
        modelRenderer.updateFusionResultState(fusionResult != null)
    }
}
