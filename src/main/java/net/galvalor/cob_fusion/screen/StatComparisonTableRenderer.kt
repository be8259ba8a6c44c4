package net.galvalor.cob_fusion.screen

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.galvalor.cob_fusion.fusion.CatalystMode

/**
 * Renders a 6-row stat comparison table showing base IVs, result IVs, and donor IVs
 * with color-coded values and directional arrows indicating IV flow.
 */
@OnlyIn(Dist.CLIENT)
class StatComparisonTableRenderer(private val font: Font) {
    
    companion object {
        // Table dimensions
        const val TABLE_WIDTH = 280
        /**
         * 80 is 14 (header offset) + 6 rows × ROW_HEIGHT 11, so the last stat row ends exactly at
         * the bottom edge.
         */
        const val TABLE_HEIGHT = 80
        const val ROW_HEIGHT = 11
        private const val STAT_LABEL_WIDTH = 35
        private const val BASE_COLUMN_WIDTH = 70
        private const val RESULT_COLUMN_WIDTH = 50
        /**
         * The columns add up to 225 of the 280 width. The rest on the right holds the radio marker
         * drawn at TABLE_WIDTH - 12.
         */
        private const val DONOR_COLUMN_WIDTH = 70
        
        // Colors
        private const val BACKGROUND_COLOR = 0xFF1A1A1A.toInt()
        private const val PANEL_COLOR = 0xFF2C2C2C.toInt()
        private const val HEADER_BG_COLOR = 0xFF222222.toInt()
        private const val BORDER_COLOR = 0xFF404040.toInt()
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
        private const val SUBTEXT_COLOR = 0xFFAAAAAA.toInt()
        private const val DIM_COLOR = 0xFF666666.toInt()
        private const val BLUE_THEME_LIGHT = 0xFF6BA3E5.toInt()    // For base column
        private const val ORANGE_THEME_LIGHT = 0xFFF5B642.toInt() // For donor column
        private const val PURPLE_THEME_LIGHT = 0xFF8B008B.toInt() // For corrupted
        private const val INHERITED_COLOR = 0xFF88FF88.toInt()
        private const val DISCARDED_COLOR = 0xFF888888.toInt()
        
        // Stat ordering and display names
        val STAT_ORDER = listOf(
            Stats.HP,
            Stats.ATTACK, 
            Stats.DEFENCE,
            Stats.SPECIAL_ATTACK,
            Stats.SPECIAL_DEFENCE,
            Stats.SPEED
        )
        
        private val STAT_ABBREVIATIONS = mapOf(
            Stats.HP to "HP",
            Stats.ATTACK to "ATK", 
            Stats.DEFENCE to "DEF",
            Stats.SPECIAL_ATTACK to "SPA",
            Stats.SPECIAL_DEFENCE to "SPD",
            Stats.SPEED to "SPE"
        )
    }
    
    /**
     * Render the stat comparison table at the specified position
     */
    fun render(
        guiGraphics: GuiGraphics,
        x: Int, 
        y: Int,
        baseCandidate: Pokemon?,
        donorCandidate: Pokemon?,
        catalystMode: CatalystMode,
        selectedStat: Stats?
    ) {
        // Render table background and structure
        renderBackground(guiGraphics, x, y)
        renderHeaders(guiGraphics, x, y)
        
        // Render stat rows if we have Pokemon to compare
        if (baseCandidate != null && donorCandidate != null) {
            // The rows need both candidates. If either one is null, only the placeholder text is
            // drawn.
            renderStatRows(guiGraphics, x, y, baseCandidate, donorCandidate, catalystMode, selectedStat)
        } else {
            renderPlaceholder(guiGraphics, x, y)
        }
    }
    
    /**
     * Render the table background and border
     */
    private fun renderBackground(guiGraphics: GuiGraphics, x: Int, y: Int) {
        // Main background
        guiGraphics.fill(x, y, x + TABLE_WIDTH, y + TABLE_HEIGHT, BORDER_COLOR)
        // The inset fill has to come after the outer fill. What stays visible of BORDER_COLOR is
        // the 1-pixel frame.
        guiGraphics.fill(x + 1, y + 1, x + TABLE_WIDTH - 1, y + TABLE_HEIGHT - 1, PANEL_COLOR)
    }
    
    /**
     * Render column headers
     */
    private fun renderHeaders(guiGraphics: GuiGraphics, x: Int, y: Int) {
        val headerY = y + 2
        val headerHeight = 10
        
        // Header background
        guiGraphics.fill(x + 2, headerY, x + TABLE_WIDTH - 2, headerY + headerHeight, HEADER_BG_COLOR)
        
        // Header text positions
        val baseX = x + STAT_LABEL_WIDTH + BASE_COLUMN_WIDTH / 2
        val resultX = x + STAT_LABEL_WIDTH + BASE_COLUMN_WIDTH + RESULT_COLUMN_WIDTH / 2  
        val donorX = x + STAT_LABEL_WIDTH + BASE_COLUMN_WIDTH + RESULT_COLUMN_WIDTH + DONOR_COLUMN_WIDTH / 2
        
        // Column headers with color coding
        val baseText = "BASE"
        // Centering uses integer division, so odd text widths shift the label half a pixel to the
        // left.
        guiGraphics.drawString(font, Component.literal(baseText), baseX - font.width(baseText) / 2, headerY + 1, BLUE_THEME_LIGHT, false)
        
        val resultText = "RESULT"  
        guiGraphics.drawString(font, Component.literal(resultText), resultX - font.width(resultText) / 2, headerY + 1, TEXT_COLOR, false)
        
        val donorText = "DONOR"
        guiGraphics.drawString(font, Component.literal(donorText), donorX - font.width(donorText) / 2, headerY + 1, ORANGE_THEME_LIGHT, false)
    }
    
    /**
     * Render all 6 stat rows
     */
    private fun renderStatRows(
        guiGraphics: GuiGraphics, 
        x: Int, 
        y: Int,
        baseCandidate: Pokemon,
        donorCandidate: Pokemon,
        catalystMode: CatalystMode,
        selectedStat: Stats?
    ) {
        val startY = y + 14 // Below headers
        
        STAT_ORDER.forEachIndexed { index, stat ->
            val rowY = startY + index * ROW_HEIGHT
            // A stat missing from the IV map is shown and compared as 0.
            val baseValue = baseCandidate.ivs[stat] ?: 0
            val donorValue = donorCandidate.ivs[stat] ?: 0
            
            renderStatRow(guiGraphics, x, rowY, stat, baseValue, donorValue, catalystMode, selectedStat)
        }
    }
    
    /**
     * Render individual stat row with proper color coding
     */
    private fun renderStatRow(
        guiGraphics: GuiGraphics,
        tableX: Int, 
        rowY: Int,
        stat: Stats,
        baseValue: Int,
        donorValue: Int,
        catalystMode: CatalystMode,
        selectedStat: Stats?
    ) {
        val isSelected = selectedStat == stat
        val isSingleStatMode = catalystMode != CatalystMode.GOLD
        
        // Calculate result based on mode and selection
        val (resultValue, isBaseSource) = when (catalystMode) {
            CatalystMode.GOLD -> {
                // Gold mode: all 6 stats fused (always show all as active)
                if (baseValue >= donorValue) baseValue to true else donorValue to false
            }
            // If selectedStat is null in IRON or CORRUPTED mode, no row is active. Every row is
            // dimmed, and the result shows the base IV.
            CatalystMode.IRON -> {
                // Iron mode: Only selected stat takes the higher value, others show base
                if (isSelected) {
                    if (baseValue >= donorValue) baseValue to true else donorValue to false
                } else {
                    baseValue to true // Unselected stats show as base
                }
            }
            CatalystMode.CORRUPTED -> {
                // Corrupted mode: Only selected stat takes the lower value, others show base
                if (isSelected) {
                    if (baseValue <= donorValue) baseValue to true else donorValue to false  
                } else {
                    baseValue to true // Unselected stats show as base
                }
            }
        }
        
        // Highlight selected row (Iron/Corrupted modes when this stat is selected)
        val isActive = catalystMode == CatalystMode.GOLD || isSelected
        if (isSingleStatMode && isSelected) {
            // The highlight starts one pixel above rowY and spans exactly one row, so adjacent
            // highlights never overlap.
            guiGraphics.fill(tableX + 2, rowY - 1, tableX + TABLE_WIDTH - 2, rowY - 1 + ROW_HEIGHT, 0x20FFFFFF)
        }
        
        // Column positions
        val labelX = tableX + 4
        val baseX = tableX + STAT_LABEL_WIDTH
        val resultX = tableX + STAT_LABEL_WIDTH + BASE_COLUMN_WIDTH  
        val donorX = tableX + STAT_LABEL_WIDTH + BASE_COLUMN_WIDTH + RESULT_COLUMN_WIDTH
        
        // Stat abbreviation - use dim color if not active
        val statName = STAT_ABBREVIATIONS[stat] ?: "???"
        guiGraphics.drawString(font, Component.literal(statName), labelX, rowY, if (isActive) TEXT_COLOR else DIM_COLOR, false)
        
        // Base IV value - (value) if active and discarded, [value] if active otherwise, plain value if inactive
        val baseValueText = when {
            !isActive -> baseValue.toString()
            // Parentheses mark the losing side. On a tie neither side counts as discarded, so both
            // get brackets.
            !isBaseSource && baseValue != donorValue -> "(${baseValue})"
            else -> "[${baseValue}]"
        }
        val baseValueColor = when {
            !isActive -> DIM_COLOR
            isBaseSource -> BLUE_THEME_LIGHT  // Base value is used
            else -> DIM_COLOR  // Donor value is used
        }
        guiGraphics.drawString(font, Component.literal(baseValueText), baseX + (BASE_COLUMN_WIDTH - font.width(baseValueText)) / 2, rowY, baseValueColor, false)
        
        // Arrow (→) from base values indicating flow to result - only if active
        if (isActive && (isBaseSource || baseValue == donorValue)) {
            val leftArrow = "→"
            // The arrow sits 8 pixels inside the right edge of the base column, next to the result
            // column.
            guiGraphics.drawString(font, Component.literal(leftArrow), baseX + BASE_COLUMN_WIDTH - 8, rowY, BLUE_THEME_LIGHT, false)
        }
        
        // Result value - plain value, dimmed if inactive
        val resultText = resultValue.toString()
        val resultColor = if (isActive) TEXT_COLOR else DIM_COLOR
        guiGraphics.drawString(font, Component.literal(resultText), resultX + (RESULT_COLUMN_WIDTH - font.width(resultText)) / 2, rowY, resultColor, false)
        
        // Arrow (←) from donor values indicating flow to result - only if active
        if (isActive && (!isBaseSource || baseValue == donorValue)) {
            val rightArrow = "←" 
            // The arrow is drawn 2 pixels left of the donor column start, at the right edge of the
            // result column.
            guiGraphics.drawString(font, Component.literal(rightArrow), donorX - 2, rowY, ORANGE_THEME_LIGHT, false)
        }
        
        // Donor IV value - (value) if active and discarded, [value] if active otherwise, plain value if inactive
        val donorValueText = when {
            !isActive -> donorValue.toString()
            isBaseSource && baseValue != donorValue -> "(${donorValue})"
            else -> "[${donorValue}]"
        }
        val donorValueColor = when {
            !isActive -> DIM_COLOR
            !isBaseSource -> ORANGE_THEME_LIGHT  // Donor value is used
            else -> DIM_COLOR  // Base value is used
        }
        guiGraphics.drawString(font, Component.literal(donorValueText), donorX + (DONOR_COLUMN_WIDTH - font.width(donorValueText)) / 2, rowY, donorValueColor, false)
        
        // Radio button for Iron/Corrupted mode to indicate selection clickability
        if (isSingleStatMode) {
            val radioX = tableX + TABLE_WIDTH - 12
            val radioText = if (isSelected) "●" else "○"
            val radioColor = if (isSelected) {
                when (catalystMode) {
                    // Only the selected radio takes the mode colour. Unselected rows use
                    // SUBTEXT_COLOR in both single-stat modes.
                    CatalystMode.CORRUPTED -> PURPLE_THEME_LIGHT
                    else -> ORANGE_THEME_LIGHT  // Iron mode
                }
            } else {
                SUBTEXT_COLOR
            }
            guiGraphics.drawString(font, Component.literal(radioText), radioX, rowY, radioColor, false)
        }
    }
    
    /**
     * Render placeholder when no Pokemon are selected
     */
    private fun renderPlaceholder(guiGraphics: GuiGraphics, x: Int, y: Int) {
        val text = "Select two Pokemon to compare stats"
        // The text is centred horizontally. The y offset places it about a text line's midpoint
        // above the table's vertical centre.
        guiGraphics.drawString(font, Component.literal(text), x + TABLE_WIDTH / 2 - font.width(text) / 2, y + TABLE_HEIGHT / 2 - 4, SUBTEXT_COLOR, false)
    }
    
    /**
     * Get the stat that was clicked (for single-stat modes)
     */
    fun getClickedStat(mouseX: Int, mouseY: Int, tableX: Int, tableY: Int): Stats? {
        // This offset must match startY in renderStatRows. If they differ, clicks map to a
        // different row than the one drawn.
        val startY = tableY + 14 // Below headers
        val endY = startY + STAT_ORDER.size * ROW_HEIGHT
        
        // Both bounds are inclusive, so mouseY == endY passes this check. With tableY = 0, startY
        // is 14 and endY is 80, so mouseY 80 gives rowIndex (80 - 14) / 11 = 6, and the indices
        // check below turns that into null.
        if (mouseX >= tableX && mouseX <= tableX + TABLE_WIDTH && 
            mouseY >= startY && mouseY <= endY) {
            
            val rowIndex = (mouseY - startY) / ROW_HEIGHT
            return if (rowIndex in STAT_ORDER.indices) STAT_ORDER[rowIndex] else null
        }
        return null
    }
}
