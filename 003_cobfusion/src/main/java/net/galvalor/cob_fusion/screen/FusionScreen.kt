/*
 * Draws a client-side fusion menu in three columns: base Pokemon on the left, result and controls
 * in the center, donor Pokemon on the right. Clicking a party card sets firstCandidate or
 * secondCandidate with its index, tells the menu through selectPokemon with slot 1 or 2, and
 * recomputes fusionResult. Each frame's render reads those fields. Catalyst mode and single stat
 * are chosen by clicks, and the Perform Fusion button repeats the compatibility, catalyst and
 * change checks before sending a PerformFusionPayload to the server. render and mouseClicked
 * compute hit areas from the same constants, so layout changes must be made in both places.
 */
package net.galvalor.cob_fusion.screen

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.item.Item
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.neoforge.network.PacketDistributor
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.config.YamlConfig
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionLogic
import net.galvalor.cob_fusion.fusion.FusionValidator
import net.galvalor.cob_fusion.fusion.SpeciesCompatibility
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.network.FusionPayloads

/**
 * Selection fields live on the screen instance and persist across frames; init() can run again
 * (for example on window resize), and existing selections survive because initializePartyPokemon
 * only fills indices that are still null.
 */
@OnlyIn(Dist.CLIENT)
class FusionScreen(
    menu: FusionMenu,
    playerInventory: Inventory,
    title: Component
) : AbstractContainerScreen<FusionMenu>(menu, playerInventory, title) {

    /**
     * Vertical offsets here are measured from topPos + TOP_MARGIN. For example, the catalyst
     * buttons start at 135 + 100 + 5 = 240 and the Perform Fusion button at 135 + 100 + 90 = 325
     * below that point.
     */
    companion object {
        private const val TEXTURE_WIDTH = 512
        private const val TEXTURE_HEIGHT = 512
        /**
         * Columns start 20, 176 and 332 pixels from leftPos; the right column ends at 472, and
         * imageWidth 492 leaves a 20-pixel margin on the right to match the left one.
         */
        private const val COLUMN_WIDTH = 140
        private const val COLUMN_SPACING = 16
        /**
         * Used both as the left margin of the first column and as the top margin of every column.
         */
        private const val TOP_MARGIN = 20

        // Model display constants
        private const val MODEL_SIZE = 92
        /**
         * Vertical anchor, below the column top, passed to the model renderer for the large model
         * and used for the incompatibility message.
         */
        private const val MODEL_Y_OFFSET = 35

        // Stats pane constants
        private const val STATS_HEIGHT = 80
        private const val FUSION_STATS_HEIGHT = 100
        /**
         * Both the per-Pokemon stats pane and the fusion stats pane start at this offset, and
         * mouseClicked derives the button and stat hit areas from it.
         */
        private const val STATS_Y_OFFSET = 135

        // Party bay constants
        private const val PARTY_BAY_Y_OFFSET = 225
        /**
         * Cards repeat every 44 pixels (40 + 4), so a 3 by 2 grid holds the six party cards shown.
         */
        private const val PARTY_CARD_SIZE = 40
        private const val PARTY_CARD_SPACING = 4
        private const val PARTY_GRID_COLS = 3
        private const val PARTY_GRID_ROWS = 2

        // UI Colors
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

        // Grays and backgrounds
        private const val SELECTED_OVERLAY = 0x4000FF00
        private const val INCOMPATIBLE_OVERLAY = 0x40FF0000
        private const val BACKGROUND_COLOR = 0xFF1A1A1A.toInt()
        private const val PANEL_COLOR = 0xFF2C2C2C.toInt()
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
        private const val SUBTEXT_COLOR = 0xFFAAAAAA.toInt()
    }

    private val texture = ResourceLocation.fromNamespaceAndPath("cob_fusion", "textures/gui/fusion_screen_new.png")

    // Column positions
    private var leftColumnX = 0
    /**
     * Absolute screen X of each column, set in init() after super.init() has computed leftPos.
     */
    private var centerColumnX = 0
    private var rightColumnX = 0

    // Fusion state
    private var firstCandidate: Pokemon? = null
    private var secondCandidate: Pokemon? = null
    private var fusionResult: Pokemon? = null

    // UI state
    private var hoveredFirstCard: Int? = null
    private var hoveredSecondCard: Int? = null
    /**
     * Indices are positions in the list from getPartyPokemon, which skips empty slots;
     * performFusion sends these indices to the server unchanged.
     */
    private var selectedFirstIndex: Int? = null
    private var selectedSecondIndex: Int? = null
    /**
     * In GOLD mode selectedSingleStat is cleared to null; switching to IRON or CORRUPTED sets it
     * to HP if it is unset.
     */
    private var selectedCatalystMode: CatalystMode = CatalystMode.GOLD
    private var selectedSingleStat: Stats? = null

    // Renderers
    private lateinit var modelRenderer: PokemonModelRenderer
    /**
     * Created in init(); onClose and every render path use modelRenderer, so init() must run
     * first.
     */
    private lateinit var statsRenderer: StatsPaneRenderer
    
    // Performance optimization - track cleanup frequency
    private var cleanupCounter = 0

    /**
     * imageWidth and imageHeight must be set before super.init() centers the screen with them to
     * compute leftPos and topPos.
     */
    init {
        imageWidth = 492
        imageHeight = 400
    }

    override fun init() {
        super.init()

        // Initialize renderers
        modelRenderer = PokemonModelRenderer(font)
        statsRenderer = StatsPaneRenderer(font)

        // Calculate column positions
        leftColumnX = leftPos + TOP_MARGIN
        centerColumnX = leftPos + TOP_MARGIN + COLUMN_WIDTH + COLUMN_SPACING
        rightColumnX = leftPos + TOP_MARGIN + (COLUMN_WIDTH + COLUMN_SPACING) * 2

        initializePartyPokemon()
    }

    /**
     * Picks party positions 0 and 1 as defaults. With a single party member the second candidate
     * stays null, so updateFusionResult leaves fusionResult null.
     */
    private fun initializePartyPokemon() {
        val party = getPartyPokemon()
        if (party.isNotEmpty() && selectedFirstIndex == null) {
            selectedFirstIndex = 0
            firstCandidate = party[0]
            menu.selectPokemon(party[0].uuid, 1)
        }
        if (party.size > 1 && selectedSecondIndex == null) {
            selectedSecondIndex = 1
            secondCandidate = party[1]
            menu.selectPokemon(party[1].uuid, 2)
        }
        updateFusionResult()
    }

    /**
     * filterNotNull removes empty slots and shifts later entries down. If only slot 1 is empty,
     * index 1 of this list holds the Pokemon from slot 2.
     */
    private fun getPartyPokemon(): List<Pokemon> {
        val storage = CobblemonClient.storage
        return storage.party.filterNotNull()
    }

    /**
     * Adds up the counts of every matching stack in the player's main inventory list; returns 0
     * when there is no client player.
     */
    private fun countCatalysts(catalystItem: Item): Int {
        val player = minecraft?.player ?: return 0
        return player.inventory.items.sumOf { stack ->
            if (!stack.isEmpty && stack.item == catalystItem) stack.count else 0
        }
    }

    /**
     * Returns false unless both candidates are set; otherwise applies the rule in YamlConfig.
     * EXACT compares species identifiers, the two middle rules go to FusionValidator, and ANY
     * accepts every pair.
     */
    private fun areSpeciesCompatible(): Boolean {
        val p1 = firstCandidate ?: return false
        val p2 = secondCandidate ?: return false
        
        return when (YamlConfig.speciesCompatibility) {
            SpeciesCompatibility.EXACT -> p1.species.resourceIdentifier == p2.species.resourceIdentifier
            SpeciesCompatibility.EVOLUTIONARY_LINE -> FusionValidator.areInSameEvolutionLine(p1, p2)
            SpeciesCompatibility.EGG_GROUP -> FusionValidator.canBreedTogether(p1, p2)
            SpeciesCompatibility.ANY -> true
        }
    }

    /**
     * A missing candidate counts as not shiny.
     */
    private fun firstCandidateIsShiny(): Boolean {
        return firstCandidate?.shiny ?: false
    }

    private fun secondCandidateIsShiny(): Boolean {
        return secondCandidate?.shiny ?: false
    }

    private fun firstCandidateIsAlpha(): Boolean {
        // Treat a form whose name contains "alpha" as an alpha
        return firstCandidate?.form?.name?.contains("alpha", ignoreCase = true) ?: false
    }

    private fun secondCandidateIsAlpha(): Boolean {
        return secondCandidate?.form?.name?.contains("alpha", ignoreCase = true) ?: false
    }

    /**
     * Draw order matters: the dark overlay goes first, then super.render, then the three columns
     * on top of both.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTicks)
        super.render(guiGraphics, mouseX, mouseY, partialTicks)

        // Render three-column layout
        renderLeftColumn(guiGraphics, mouseX, mouseY, partialTicks)
        renderCenterColumn(guiGraphics, mouseX, mouseY, partialTicks)
        renderRightColumn(guiGraphics, mouseX, mouseY, partialTicks)
        
        // Periodically cleanup unused model states
        cleanupCounter++
        if (cleanupCounter > 60) { // Cleanup every ~1 second at 60fps
            cleanupUnusedModelStates()
            cleanupCounter = 0
        }
    }

    /**
     * Blue base column: title, large model of firstCandidate, its stats pane and a party grid
     * whose clicks set the first slot.
     */
    private fun renderLeftColumn(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val x = leftColumnX
        val y = topPos + TOP_MARGIN

        // Column background and border
        renderColumnBackground(guiGraphics, x, y, BLUE_THEME_PRIMARY, BLUE_THEME_SECONDARY)

        // Column title
        val title = "Base Pokemon"
        // Centers the text in the column: with a 40-pixel-wide title, x + 70 - 20 places it 50
        // pixels in from the column edge.
        guiGraphics.drawString(font, Component.literal(title), x + (COLUMN_WIDTH / 2) - (font.width(title) / 2), y + 5, BLUE_THEME_LIGHT, false)

        // Main Pokemon model
        firstCandidate?.let { pokemon ->
            modelRenderer.renderPokemonModel(guiGraphics, pokemon, x + COLUMN_WIDTH / 2, y + MODEL_Y_OFFSET)
        }

        // Stats pane
        statsRenderer.renderStatsPane(guiGraphics, firstCandidate, x, y + STATS_Y_OFFSET, COLUMN_WIDTH, BLUE_THEME_PRIMARY)

        // Party bay
        renderPartyBay(guiGraphics, x, y + PARTY_BAY_Y_OFFSET, true, mouseX, mouseY)
    }

    /**
     * Center column: result model or incompatibility message, fusion stats pane, catalyst buttons
     * and the Perform Fusion button, in that top-to-bottom order.
     */
    private fun renderCenterColumn(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val x = centerColumnX
        val y = topPos + TOP_MARGIN

        // Column background and border
        renderColumnBackground(guiGraphics, x, y, PANEL_COLOR, PANEL_COLOR)

        // Column title
        val title = "Fusion Result"
        guiGraphics.drawString(font, Component.literal(title), x + (COLUMN_WIDTH / 2) - (font.width(title) / 2), y + 5, TEXT_COLOR, false)

        // Show fusion result or error message
        if (firstCandidate != null && secondCandidate != null) {
            val compatible = areSpeciesCompatible()
            if (!compatible) {
                // Show centered incompatibility message
                renderIncompatibilityError(guiGraphics, x + COLUMN_WIDTH / 2, y + MODEL_Y_OFFSET)
            } else {
                // Show fusion result model
                fusionResult?.let { result ->
                    if (selectedCatalystMode == CatalystMode.GOLD) {
                        // For gold fusion, pass shiny and alpha status to the renderer
                        val isShiny = firstCandidateIsShiny() || secondCandidateIsShiny()
                        // Either parent is enough: a non-shiny base with a shiny donor makes
                        // isShiny true for the preview.
                        val isAlpha = firstCandidateIsAlpha() || secondCandidateIsAlpha()
                        modelRenderer.renderFusionResultModel(guiGraphics, result, x + COLUMN_WIDTH / 2, y + MODEL_Y_OFFSET, isShiny, isAlpha)
                    } else {
                        // For iron/corrupted, always render as normal (no shine/aurora effects)
                        modelRenderer.renderPokemonModel(guiGraphics, result, x + COLUMN_WIDTH / 2, y + MODEL_Y_OFFSET)
                    }
                }
            }
        }

        // Fusion stats pane
        val fusionStatsY = y + STATS_Y_OFFSET
        // Drawn even when candidates are null; the renderer receives the nullable candidates plus
        // the current mode and stat.
        statsRenderer.renderFusionStatsPane(guiGraphics, firstCandidate, secondCandidate, x, fusionStatsY, COLUMN_WIDTH, selectedCatalystMode, selectedSingleStat)

        // Catalyst mode choice below the fusion stats pane
        val buttonsY = fusionStatsY + FUSION_STATS_HEIGHT + 5
        renderCatalystButtons(guiGraphics, x, buttonsY, mouseX, mouseY)

        // Perform Fusion button at the bottom
        val performFusionY = fusionStatsY + FUSION_STATS_HEIGHT + 90
        renderPerformFusionButton(guiGraphics, x, performFusionY, mouseX, mouseY)
    }

    private fun renderRightColumn(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val x = rightColumnX
        val y = topPos + TOP_MARGIN

        // Column background and border
        renderColumnBackground(guiGraphics, x, y, ORANGE_THEME_PRIMARY, ORANGE_THEME_SECONDARY)

        // Column title
        val title = "Donor Pokemon"
        guiGraphics.drawString(font, Component.literal(title), x + (COLUMN_WIDTH / 2) - (font.width(title) / 2), y + 5, ORANGE_THEME_LIGHT, false)

        // Main Pokemon model
        secondCandidate?.let { pokemon ->
            modelRenderer.renderPokemonModel(guiGraphics, pokemon, x + COLUMN_WIDTH / 2, y + MODEL_Y_OFFSET)
        }

        // Stats pane
        statsRenderer.renderStatsPane(guiGraphics, secondCandidate, x, y + STATS_Y_OFFSET, COLUMN_WIDTH, ORANGE_THEME_PRIMARY)

        // Party bay
        renderPartyBay(guiGraphics, x, y + PARTY_BAY_Y_OFFSET, false, mouseX, mouseY)
    }

    /**
     * Three nested fills give a 2-pixel dark edge, a 2-pixel colored border and the inner panel;
     * each layer's bottom is 2 pixels higher. For x = 120 the outer fill spans 115 to 265
     * horizontally.
     */
    private fun renderColumnBackground(guiGraphics: GuiGraphics, x: Int, y: Int, primaryColor: Int, secondaryColor: Int) {
        val columnHeight = 360

        // Draw outer border
        guiGraphics.fill(x - 5, y - 5, x + COLUMN_WIDTH + 5, y + columnHeight, BACKGROUND_COLOR)

        // Draw colored border
        guiGraphics.fill(x - 3, y - 3, x + COLUMN_WIDTH + 3, y + columnHeight - 2, primaryColor)

        // Draw inner background
        guiGraphics.fill(x - 1, y - 1, x + COLUMN_WIDTH + 1, y + columnHeight - 4, PANEL_COLOR)
    }

    /**
     * Every line is centered on x by subtracting half its font width; the rows sit 0, 20, 30 and
     * 50 pixels below centerY.
     */
    private fun renderIncompatibilityError(guiGraphics: GuiGraphics, x: Int, y: Int) {
        val centerY = y + 30
        val errorText = "✖"

        // Draw X symbol in red
        guiGraphics.drawString(font, Component.literal(errorText), x - font.width(errorText) / 2, centerY, ERROR_COLOR, false)

        // Draw error message
        val line1 = "Incompatible"
        guiGraphics.drawString(font, Component.literal(line1), x - font.width(line1) / 2, centerY + 20, ERROR_COLOR, false)

        val line2 = "Combination"
        guiGraphics.drawString(font, Component.literal(line2), x - font.width(line2) / 2, centerY + 30, ERROR_COLOR, false)

        // Show additional info based on compatibility rule
        val infoText = when (net.galvalor.cob_fusion.config.YamlConfig.speciesCompatibility) {
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EXACT -> "Same species only"
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EVOLUTIONARY_LINE -> "Same evolution line only"
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EGG_GROUP -> "Must share egg group"
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.ANY -> "Any combination"
        }
        guiGraphics.drawString(font, Component.literal(infoText), x - font.width(infoText) / 2, centerY + 50, SUBTEXT_COLOR, false)
    }

    /**
     * Draws up to six cards for one side and records the hovered index for that side.
     * isFirstColumn picks the theme color, the selected index and the model state key prefix.
     */
    private fun renderPartyBay(guiGraphics: GuiGraphics, x: Int, y: Int, isFirstColumn: Boolean, mouseX: Int, mouseY: Int) {
        val party = getPartyPokemon()
        val themeColor = if (isFirstColumn) BLUE_THEME_PRIMARY else ORANGE_THEME_PRIMARY
        val selectedIndex = if (isFirstColumn) selectedFirstIndex else selectedSecondIndex

        // Party bay title
        val title = "Party"
        guiGraphics.drawString(font, Component.literal(title), x + (COLUMN_WIDTH / 2) - (font.width(title) / 2), y, themeColor, false)

        // Grid dimensions for square cards
        // 3 × 44 - 4 = 128 pixels. The grid is centred by (140 - 128) / 2 = 6 pixels from the
        // column edge.
        val totalGridWidth = (PARTY_GRID_COLS * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)) - PARTY_CARD_SPACING
        val gridStartX = x + (COLUMN_WIDTH - totalGridWidth) / 2
        val gridStartY = y + 15

        // Only six cards fit in the 3 by 2 grid; checkPartyCardClicks applies the same limit.
        party.take(6).forEachIndexed { index, pokemon ->
            val col = index % PARTY_GRID_COLS
            val row = index / PARTY_GRID_COLS
            val cardX = gridStartX + col * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)
            val cardY = gridStartY + row * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)

            // Check hover and selection
            val isHovered = isMouseOverSquareCard(mouseX, mouseY, cardX, cardY)
            // A card chosen in the other column is marked incompatible; the when below checks
            // selection first, then incompatibility, then hover.
            val isSelected = selectedIndex != null && selectedIndex == index
            val isIncompatible = checkIncompatibility(index, isFirstColumn)
            
            if (isFirstColumn) hoveredFirstCard = if (isHovered) index else hoveredFirstCard
            else hoveredSecondCard = if (isHovered) index else hoveredSecondCard

            // Card border - using square design
            val borderColor = when {
                isSelected -> GREEN_HIGHLIGHT
                isIncompatible -> RED_HIGHLIGHT
                isHovered -> themeColor
                else -> 0xFF404040.toInt()
            }
            
            guiGraphics.fill(cardX - 1, cardY - 1, cardX + PARTY_CARD_SIZE + 1, cardY + PARTY_CARD_SIZE + 1, borderColor)
            guiGraphics.fill(cardX, cardY, cardX + PARTY_CARD_SIZE, cardY + PARTY_CARD_SIZE, PANEL_COLOR)

            // 3D Pokemon model with unique state tracking per Pokemon
            val modelX = cardX + PARTY_CARD_SIZE / 2      // Center horizontally in selector
            val modelY = cardY - 1

            val side = if (isFirstColumn) "left" else "right"
            // Keys combine side, index and uuid, so one Pokemon shown in both grids gets two
            // separate model states; cleanupUnusedModelStates builds the same keys to keep them
            // alive.
            val partyCardStateKey = modelRenderer.getPartyCardStateKey(side, index, pokemon.uuid)
            modelRenderer.renderPartyCardModel(guiGraphics, pokemon, modelX, modelY, partyCardStateKey)

            // Shiny indicator
            var shinyOffset = 0
            if (pokemon.shiny) {
                guiGraphics.drawString(font, Component.literal("★"), cardX + 2, cardY + 2, 0xFFFFD700.toInt(), false)
                shinyOffset = font.width("★ ")
            }

            // Level indicator - top right aligned
            val levelText = "Lv${pokemon.level}"
            // Inside the 0.7 scale, positions are divided by 0.7 so they land on the intended
            // screen pixels. Example: cardX = 200 and a 20-unit text: right edge at 238, left edge
            // 224 on screen, drawn at 320 in scaled space.
            guiGraphics.pose().pushPose()
            guiGraphics.pose().scale(0.7f, 0.7f, 1.0f)
            val levelTextWidth = font.width(levelText)
            guiGraphics.drawString(font, Component.literal(levelText),
                ((cardX + PARTY_CARD_SIZE - levelTextWidth * 0.7f - 2) / 0.7f).toInt(),
                ((cardY + 2) / 0.7f).toInt(),
                SUBTEXT_COLOR, false)
            guiGraphics.pose().popPose()

            // Pokemon name with colored gender symbol
            guiGraphics.pose().pushPose()
            // The name line uses a 0.8 scale, so its coordinates are divided by 0.8 the same way.
            guiGraphics.pose().scale(0.8f, 0.8f, 1.0f)

            val displayName = pokemon.getDisplayName().string
            val gender = pokemon.gender
            val genderText = when (gender) {
                Gender.MALE -> "♂"
                Gender.FEMALE -> "♀"
                else -> ""
            }

            // Maximum name width at the 0.8 scale
            val maxWidth = 47
            
            // If name is too long, keep only its first characters and add "."
            val fullText = if (genderText.isNotEmpty()) "$genderText$displayName" else displayName
            // Truncation counts characters, not pixels. Example: "Charmander" with no gender
            // symbol becomes "Charmand." (eight characters plus the dot).
            val displayText = if (font.width(fullText) > maxWidth) {
                if (genderText.isNotEmpty()) {
                    // Keep gender symbol at start, cut the end of the name
                    // Seven name characters plus the symbol and "." keep the same overall length
                    // as the eight characters used when there is no symbol.
                    val remainingChars = 7
                    "$genderText${displayName.take(remainingChars)}."
                } else {
                    // No gender symbol, cut the end of the name
                    val remainingChars = 8
                    "${displayName.take(remainingChars)}."
                }
            } else {
                fullText
            }

            // Name position in scaled coordinates
            val baseNameY = (cardY + PARTY_CARD_SIZE - 7) / 0.8f
            val nameX = ((cardX + 2) / 0.8f).toInt()  // 2px from the card's left edge

            if (genderText.isNotEmpty()) {
                // Render gender symbol with appropriate color
                val genderColor = when (pokemon.gender) {
                    Gender.MALE -> 0xFF6BA3E5.toInt()   // Blue
                    Gender.FEMALE -> 0xFFFF6B9D.toInt() // Pink
                    else -> TEXT_COLOR
                }
                guiGraphics.drawString(font, Component.literal(genderText), nameX, baseNameY.toInt(), genderColor, false)

                // Render rest of name in white, right after the gender symbol
                val nameWithoutGender = displayText.substring(genderText.length)
                // The unscaled font width is correct here because drawing happens in the already
                // scaled coordinate space.
                val genderWidth = font.width(genderText)
                guiGraphics.drawString(font, Component.literal(nameWithoutGender), nameX + genderWidth, baseNameY.toInt(), TEXT_COLOR, false)
            } else {
                // No gender symbol, render normally
                guiGraphics.drawString(font, Component.literal(displayText), nameX, baseNameY.toInt(), TEXT_COLOR, false)
            }

            guiGraphics.pose().popPose()
        }
    }

    /**
     * Scans the inventory once per catalyst type every frame. The three 25-pixel buttons sit 25
     * pixels apart, so they touch with no gap.
     */
    private fun renderCatalystButtons(guiGraphics: GuiGraphics, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        val goldCatalystAmount = countCatalysts(BrecherCobblemonFusion.GOLD_FUSION_CATALYST.get())
        val ironCatalystAmount = countCatalysts(BrecherCobblemonFusion.IRON_FUSION_CATALYST.get())
        val corruptedCatalystAmount = countCatalysts(BrecherCobblemonFusion.CORRUPTED_FUSION_CATALYST.get())
        
        val hasGoldCatalyst = goldCatalystAmount > 0
        val hasIronCatalyst = ironCatalystAmount > 0
        val hasCorruptedCatalyst = corruptedCatalystAmount > 0

        val buttonHeight = 25
        val buttonSpacing = 25

        // Gold Fusion Button
        val goldButtonY = y
        // Border color priority: the selected mode is green, otherwise a hover color, otherwise no
        // visible border.
        val goldHovered = isMouseOver(mouseX, mouseY, x, goldButtonY, COLUMN_WIDTH, buttonHeight)
        val goldColor = when {
            selectedCatalystMode == CatalystMode.GOLD -> GREEN_HIGHLIGHT
            goldHovered -> 0xFFFFD700.toInt()
            else -> PANEL_COLOR
        }

        // The outer fill is the border color and the inset fill paints over it, leaving a 1-pixel
        // frame.
        guiGraphics.fill(x, goldButtonY, x + COLUMN_WIDTH, goldButtonY + buttonHeight, goldColor)
        guiGraphics.fill(x + 1, goldButtonY + 1, x + COLUMN_WIDTH - 1, goldButtonY + buttonHeight - 1, PANEL_COLOR)

        val goldText = "Fuse All IVs"
        guiGraphics.drawString(font, Component.literal(goldText), x + (COLUMN_WIDTH / 2) - (font.width(goldText) / 2), goldButtonY + 4, 0xFFFFD700.toInt(), false)

        val goldCount = "Gold: $goldCatalystAmount"
        // The count turns ERROR_COLOR when the player holds none of this catalyst.
        guiGraphics.drawString(font, Component.literal(goldCount), x + (COLUMN_WIDTH / 2) - (font.width(goldCount) / 2), goldButtonY + 13, if (hasGoldCatalyst) SUBTEXT_COLOR else ERROR_COLOR, false)

        // Iron Fusion Button
        val ironButtonY = y + buttonSpacing
        val ironHovered = isMouseOver(mouseX, mouseY, x, ironButtonY, COLUMN_WIDTH, buttonHeight)
        val ironColor = when {
            selectedCatalystMode == CatalystMode.IRON -> GREEN_HIGHLIGHT
            ironHovered -> 0xFFC0C0C0.toInt()
            else -> PANEL_COLOR
        }

        guiGraphics.fill(x, ironButtonY, x + COLUMN_WIDTH, ironButtonY + buttonHeight, ironColor)
        guiGraphics.fill(x + 1, ironButtonY + 1, x + COLUMN_WIDTH - 1, ironButtonY + buttonHeight - 1, PANEL_COLOR)

        val ironText = "Raise Single IV"
        guiGraphics.drawString(font, Component.literal(ironText), x + (COLUMN_WIDTH / 2) - (font.width(ironText) / 2), ironButtonY + 4, 0xFFC0C0C0.toInt(), false)

        val ironCount = "Iron: $ironCatalystAmount"
        guiGraphics.drawString(font, Component.literal(ironCount), x + (COLUMN_WIDTH / 2) - (font.width(ironCount) / 2), ironButtonY + 13, if (hasIronCatalyst) SUBTEXT_COLOR else ERROR_COLOR, false)

        // Corrupted Fusion Button
        val corruptedButtonY = y + buttonSpacing * 2
        val corruptedHovered = isMouseOver(mouseX, mouseY, x, corruptedButtonY, COLUMN_WIDTH, buttonHeight)
        val corruptedColor = when {
            selectedCatalystMode == CatalystMode.CORRUPTED -> GREEN_HIGHLIGHT
            corruptedHovered -> PURPLE_THEME_LIGHT
            else -> PANEL_COLOR
        }

        guiGraphics.fill(x, corruptedButtonY, x + COLUMN_WIDTH, corruptedButtonY + buttonHeight, corruptedColor)
        guiGraphics.fill(x + 1, corruptedButtonY + 1, x + COLUMN_WIDTH - 1, corruptedButtonY + buttonHeight - 1, PANEL_COLOR)

        val corruptedText = "Lower Single IV"
        guiGraphics.drawString(font, Component.literal(corruptedText), x + (COLUMN_WIDTH / 2) - (font.width(corruptedText) / 2), corruptedButtonY + 4, PURPLE_THEME_LIGHT, false)

        val corruptedCount = "Corrupted: $corruptedCatalystAmount"
        guiGraphics.drawString(font, Component.literal(corruptedCount), x + (COLUMN_WIDTH / 2) - (font.width(corruptedCount) / 2), corruptedButtonY + 13, if (hasCorruptedCatalyst) SUBTEXT_COLOR else ERROR_COLOR, false)
    }

    /**
     * The checks run in a fixed order and the first one that fails sets the color and message.
     * Example: compatible, gold in inventory, but the donor has no higher IV and no shininess to
     * add gives a gray button with "No improvements would result."
     */
    private fun renderPerformFusionButton(guiGraphics: GuiGraphics, x: Int, y: Int, mouseX: Int, mouseY: Int) {
        val hasSelections = firstCandidate != null && secondCandidate != null
        val isValid = hasSelections && areSpeciesCompatible()
        val hasCatalyst = checkPlayerHasSelectedCatalyst()
        
        // Check if fusion would result in any changes
        val fusionWouldChange = hasSelections && checkIfFusionWouldChange()
        
        val canPerformFusion = hasSelections && isValid && hasCatalyst && fusionWouldChange
        val isHovered = isMouseOver(mouseX, mouseY, x, y, COLUMN_WIDTH, 30)

        val buttonColor = when {
            !hasSelections -> 0xFF666666.toInt()
            !isValid -> ERROR_COLOR
            !hasCatalyst -> 0xFF666666.toInt()
            !fusionWouldChange -> 0xFF666666.toInt() // Gray out if no changes would result
            isHovered -> GREEN_HIGHLIGHT
            else -> 0xFF2ECC71.toInt()
        }

        guiGraphics.fill(x, y, x + COLUMN_WIDTH, y + 30, buttonColor)
        guiGraphics.fill(x + 1, y + 1, x + COLUMN_WIDTH - 1, y + 29, if (canPerformFusion) GREEN_HIGHLIGHT else PANEL_COLOR)

        val buttonText = "PERFORM FUSION"
        guiGraphics.drawString(font, Component.literal(buttonText), x + (COLUMN_WIDTH / 2) - (font.width(buttonText) / 2), y + 11, TEXT_COLOR, false)

        // Show error message if cannot perform fusion
        val validationResult = menu.getCurrentValidationResult()
        val errorMessage = when {
            !hasSelections -> ""
            !isValid -> "" // Handled by incompatibility section
            !hasCatalyst -> when (selectedCatalystMode) {
                CatalystMode.GOLD -> "Gold Fusion Catalyst required."
                CatalystMode.IRON -> "Iron Fusion Catalyst required."
                CatalystMode.CORRUPTED -> "Corrupted Fusion Catalyst required."
            }
            !fusionWouldChange -> "No improvements would result."
            !validationResult.isValid -> validationResult.message
            else -> ""
        }
        if (errorMessage.isNotEmpty()) {
            val textWidth = font.width(errorMessage)
            guiGraphics.drawString(font, Component.literal(errorMessage), x + (COLUMN_WIDTH / 2) - (textWidth / 2), y + 40, ERROR_COLOR, false)
        }
    }

    /**
     * Bounds are half-open, so the pixel at cardX + 40 belongs to the gap, not the card.
     */
    private fun isMouseOverSquareCard(mouseX: Int, mouseY: Int, cardX: Int, cardY: Int): Boolean {
        return mouseX >= cardX && mouseX < cardX + PARTY_CARD_SIZE && mouseY >= cardY && mouseY < cardY + PARTY_CARD_SIZE
    }

    private fun isMouseOver(mouseX: Int, mouseY: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * A party position already chosen in the other column cannot be picked, so one Pokemon cannot
     * be both base and donor.
     */
    private fun checkIncompatibility(index: Int, isFirstColumn: Boolean): Boolean {
        // Prevent selecting the same Pokemon position in both columns
        val otherSelectedIndex = if (isFirstColumn) selectedSecondIndex else selectedFirstIndex
        return otherSelectedIndex != null && index == otherSelectedIndex
    }

    /**
     * Must run after every candidate change, because the center column and model cleanup read
     * fusionResult. A compatible pair shows the base Pokemon as the result.
     */
    private fun updateFusionResult() {
        if (firstCandidate != null && secondCandidate != null) {
            // Only show a result if species are compatible
            if (areSpeciesCompatible()) {
                // The shown result is the base Pokemon (first candidate)
                fusionResult = firstCandidate
            } else {
                fusionResult = null
            }
        } else {
            fusionResult = null
        }
    }

    /**
     * Repeats renderPartyBay's geometry (grid start = column top + 225 + 15). Returning false on a
     * blocked card lets mouseClicked go on to its other checks and finally to super.
     */
    private fun checkPartyCardClicks(mouseX: Int, mouseY: Int, columnX: Int, isFirstColumn: Boolean, party: List<Pokemon>): Boolean {
        val partyBayY = topPos + TOP_MARGIN + PARTY_BAY_Y_OFFSET + 15  // Matches gridStartY in renderPartyBay
        val totalGridWidth = (PARTY_GRID_COLS * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)) - PARTY_CARD_SPACING
        val gridStartX = columnX + (COLUMN_WIDTH - totalGridWidth) / 2

        party.take(6).forEachIndexed { index, pokemon ->
            val col = index % PARTY_GRID_COLS
            val row = index / PARTY_GRID_COLS
            val cardX = gridStartX + col * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)
            val cardY = partyBayY + row * (PARTY_CARD_SIZE + PARTY_CARD_SPACING)

            if (isMouseOverSquareCard(mouseX, mouseY, cardX, cardY)) {
                // Check compatibility before allowing selection
                if (checkIncompatibility(index, isFirstColumn)) {
                    // Cannot select same position in both columns - ignore click
                    return false
                }

                // Valid selection
                if (isFirstColumn) {
                    selectedFirstIndex = index
                    firstCandidate = pokemon
                    menu.selectPokemon(pokemon.uuid, 1)
                } else {
                    selectedSecondIndex = index
                    secondCandidate = pokemon
                    menu.selectPokemon(pokemon.uuid, 2)
                }
                updateFusionResult()
                return true
            }
        }
        return false
    }

    /**
     * Checks run in order: left grid, right grid, catalyst buttons, Perform Fusion, stat selector,
     * then super. The button argument is only passed to super, so any mouse button selects.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val party = getPartyPokemon()

        // Check if clicking on party Pokemon cards
        if (checkPartyCardClicks(mouseX.toInt(), mouseY.toInt(), leftColumnX, true, party)) {
            return true
        }
        if (checkPartyCardClicks(mouseX.toInt(), mouseY.toInt(), rightColumnX, false, party)) {
            return true
        }

        // Check if clicking catalyst mode buttons
        val centerX = centerColumnX
        val statsY = topPos + TOP_MARGIN + STATS_Y_OFFSET
        val buttonsY = statsY + FUSION_STATS_HEIGHT + 5
        val buttonHeight = 25
        val buttonSpacing = 25

        // GOLD clears the single stat. IRON and CORRUPTED default it to HP but keep a stat already
        // chosen when switching between them.
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), centerX, buttonsY, COLUMN_WIDTH, buttonHeight)) {
            selectedCatalystMode = CatalystMode.GOLD
            selectedSingleStat = null
            return true
        }
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), centerX, buttonsY + buttonSpacing, COLUMN_WIDTH, buttonHeight)) {
            selectedCatalystMode = CatalystMode.IRON
            if (selectedSingleStat == null) selectedSingleStat = Stats.HP
            return true
        }
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), centerX, buttonsY + buttonSpacing * 2, COLUMN_WIDTH, buttonHeight)) {
            selectedCatalystMode = CatalystMode.CORRUPTED
            if (selectedSingleStat == null) selectedSingleStat = Stats.HP
            return true
        }

        // Check if clicking Perform Fusion button
        val performFusionY = topPos + TOP_MARGIN + STATS_Y_OFFSET + FUSION_STATS_HEIGHT + 90
        // The click is consumed even when the fusion cannot run, so it never reaches the controls
        // handled later.
        if (isMouseOver(mouseX.toInt(), mouseY.toInt(), centerColumnX, performFusionY, COLUMN_WIDTH, 30)) {
            if (firstCandidate != null && secondCandidate != null) {
                val isValid = areSpeciesCompatible()
                val hasCatalyst = checkPlayerHasSelectedCatalyst()
                val wouldChange = checkIfFusionWouldChange()
                if (isValid && hasCatalyst && wouldChange) {
                    performFusion()
                }
            }
            return true
        }

        // Check if clicking single stat selector (only for Iron/Corrupted modes)
        if (selectedCatalystMode != CatalystMode.GOLD && firstCandidate != null && secondCandidate != null) {
            val fusionStatsY = topPos + TOP_MARGIN + STATS_Y_OFFSET
            // Stat rows of the fusion stats pane, two per row
            val stats = listOf(Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED)
            val headerHeight = 20  // Space for title bar
            val contentY = fusionStatsY + headerHeight + 39 - 1
            val rowHeight = 10

            stats.forEachIndexed { index, stat ->
                val col = index % 2
                val row = index / 2
                val pairWidth = 60
                val gap = 5
                val statX = centerColumnX + 10 + col * (pairWidth + gap)
                val y = contentY + row * rowHeight

                if (mouseX >= statX && mouseX < statX + pairWidth && mouseY >= y - 1 && mouseY < y + 9) {
                    selectedSingleStat = stat
                    return true
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Sends party indices rather than UUIDs, along with the mode and a stat ordinal. A null index
     * or candidate logs a warning and returns without sending.
     */
    private fun performFusion() {
        // Safety check - should never happen if button is disabled properly
        val firstIdx = selectedFirstIndex
        if (firstIdx == null) {
            // Log warning for debugging
            BrecherCobblemonFusion.LOGGER.warn("Fusion attempted with null first index - button should be disabled")
            return
        }
        
        // Safety check - should never happen if button is disabled properly
        val secondIdx = selectedSecondIndex
        if (secondIdx == null) {
            // Log warning for debugging
            BrecherCobblemonFusion.LOGGER.warn("Fusion attempted with null second index - button should be disabled")
            return
        }
        
        if (firstCandidate != null && secondCandidate != null) {
            // Final validation before sending to server
            if (!areSpeciesCompatible()) {
                return // Prevent incompatible fusions
            }

            // GOLD always sends -1. IRON or CORRUPTED send the ordinal from
            // FusionLogic.statToOrdinal, or -1 when no stat is set or the ordinal is negative.
            val selectedStatOrdinal = when (selectedCatalystMode) {
                CatalystMode.GOLD -> -1  // No single stat for gold
                CatalystMode.IRON, CatalystMode.CORRUPTED -> selectedSingleStat?.let {
                    FusionLogic.statToOrdinal(it)
                }?.takeIf { it >= 0 } ?: -1
            }
            val payload = FusionPayloads.PerformFusionPayload(firstIdx, secondIdx, selectedStatOrdinal, selectedCatalystMode)
            PacketDistributor.sendToServer(payload)
        } else {
            // Log warning for debugging
            BrecherCobblemonFusion.LOGGER.warn("Fusion attempted with null candidate - button should be disabled")
        }
    }

    /**
     * Replaces the default background with a semi-transparent dark fill over the whole window;
     * render calls it first.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Dark overlay
        guiGraphics.fill(0, 0, width, height, 0xC0101010.toInt())
    }

    /**
     * Left empty because the column methods draw all panels, while super.render still calls this
     * hook.
     */
    override fun renderBg(guiGraphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        // No default background rendering needed
    }

    /**
     * Left empty because the titles are drawn by the column methods.
     */
    override fun renderLabels(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Labels are rendered in the main render method
    }

    /**
     * Drops all cached model states before the screen closes.
     */
    override fun onClose() {
        modelRenderer.clearAllStates()
        super.onClose()
    }

    /**
     * Scans the same inventory list as countCatalysts but stops at the first match, so it agrees
     * with a count above zero.
     */
    private fun checkPlayerHasSelectedCatalyst(): Boolean {
        val player = minecraft?.player ?: return false
        
        // Determine which catalyst the player has selected
        val selectedCatalyst = when (selectedCatalystMode) {
            CatalystMode.GOLD -> BrecherCobblemonFusion.GOLD_FUSION_CATALYST.get()
            CatalystMode.IRON -> BrecherCobblemonFusion.IRON_FUSION_CATALYST.get() 
            CatalystMode.CORRUPTED -> BrecherCobblemonFusion.CORRUPTED_FUSION_CATALYST.get()
        }
        
        // Check if player has at least one of the selected catalyst item
        return player.inventory.items.any { stack ->
            !stack.isEmpty && stack.item == selectedCatalyst
        }
    }

    /**
     * Check if the current fusion would result in any changes
     */
    private fun checkIfFusionWouldChange(): Boolean {
        // A candidate's missing IV reads as 0. A null candidate, or a null single stat in IRON or
        // CORRUPTED mode, returns false.
        val first = firstCandidate ?: return false
        val second = secondCandidate ?: return false
        
        when (selectedCatalystMode) {
            net.galvalor.cob_fusion.fusion.CatalystMode.GOLD -> {
                // Check if any stat would be improved
                val ivChanges = FusionLogic.STAT_ORDER.any { stat ->
                    val firstIV = first.ivs[stat] ?: 0
                    val secondIV = second.ivs[stat] ?: 0
                    maxOf(firstIV, secondIV) != firstIV
                }
                
                // Check if shininess would be obtained
                val shinyChange = second.shiny && !first.shiny
                
                return ivChanges || shinyChange
            }
            net.galvalor.cob_fusion.fusion.CatalystMode.IRON -> {
                selectedSingleStat?.let { stat ->
                    val firstIV = first.ivs[stat] ?: 0
                    val secondIV = second.ivs[stat] ?: 0
                    return maxOf(firstIV, secondIV) != firstIV
                }
                return false
            }
            net.galvalor.cob_fusion.fusion.CatalystMode.CORRUPTED -> {
                selectedSingleStat?.let { stat ->
                    val firstIV = first.ivs[stat] ?: 0
                    val secondIV = second.ivs[stat] ?: 0
                    // Here the test is second < first. Example: base Speed 20 and donor 5 counts
                    // as a change, while a donor with 25 does not.
                    return minOf(firstIV, secondIV) != firstIV
                }
                return false
            }
        }
    }

    /**
     * Clean up model states for Pokemon that are no longer displayed
     */
    private fun cleanupUnusedModelStates() {
        // Collects every key that should survive: main-model keys for both candidates, the
        // "fusion_result" key when a result exists, and left and right card keys for every party
        // member. The renderer's other states are then pruned.
        val usedStateKeys = mutableSetOf<String>()

        // Collect state keys for main model display screens currently in use
        firstCandidate?.let { usedStateKeys.add(modelRenderer.getMainPokemonStateKey(it.uuid)) }
        secondCandidate?.let { usedStateKeys.add(modelRenderer.getMainPokemonStateKey(it.uuid)) }
        fusionResult?.let { usedStateKeys.add("fusion_result") }

        // Collect state keys for party card selector
        val party = getPartyPokemon()

        party.forEachIndexed { index, pokemon ->
            // Keys for both the left and right party card states
            usedStateKeys.add(modelRenderer.getPartyCardStateKey("left", index, pokemon.uuid))
            // Side strings must match the "left" and "right" used in renderPartyBay, or live card
            // states would be treated as unused.
            usedStateKeys.add(modelRenderer.getPartyCardStateKey("right", index, pokemon.uuid))
        }
        
        // Call cleanup with all collected state keys
        modelRenderer.cleanupUnusedStates(usedStateKeys)
        
        // Update fusion result state tracking
        modelRenderer.updateFusionResultState(fusionResult != null)
    }
}
