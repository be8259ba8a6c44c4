/*
 * Draws one row of controls under a fusion card, with three catalyst toggles and a fuse button,
 * and hit-tests clicks against the same geometry. render lays the catalyst buttons out left to
 * right from a centered start x, and getClickedCatalyst recomputes that start and step, so the two
 * must change together. The fuse button is anchored to the row's right edge by the same formula in
 * render and isFuseButtonClicked. All state (selected mode, counts, canFuse, mouse position) comes
 * in per call; the instance holds only the font.
 */
package net.galvalor.cob_fusion.screen

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.galvalor.cob_fusion.fusion.CatalystMode

/**
 * Renders the catalyst selection buttons (GOLD | IRON | CRPT | FUSE) on fusion cards.
 * Pixelated style with solid fills and 1px borders.
 */
@OnlyIn(Dist.CLIENT)
class CatalystButtonRenderer(private val font: Font) {

    companion object {
        /**
         * Row width used both to center the catalyst buttons and to right-align the fuse button.
         */
        const val ROW_WIDTH = 280
        const val ROW_HEIGHT = 35

        /**
         * The row fits inside ROW_WIDTH: 3*55 + 3*4 + 4 + 95 = 276, which is at most 280.
         */
        private const val CATALYST_BUTTON_WIDTH = 55
        private const val CATALYST_BUTTON_HEIGHT = 32
        private const val BUTTON_SPACING = 4
        
        private const val FUSE_BUTTON_WIDTH = 95
        
        // Colors
        private const val BACKGROUND_COLOR = 0xFF1A1A1A.toInt()
        private const val PANEL_COLOR = 0xFF2C2C2C.toInt()
        private const val BORDER_COLOR = 0xFF404040.toInt()
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
        private const val SUBTEXT_COLOR = 0xFFAAAAAA.toInt()
        private const val ERROR_COLOR = 0xFFFF6060.toInt()
        
        // Catalyst theme colors
        private const val GOLD_COLOR = 0xFFFFD700.toInt()
        private const val IRON_COLOR = 0xFFC0C0C0.toInt()
        private const val PURPLE_COLOR = 0xFF8B008B.toInt()
        
        // Fusion button colors
        private const val GREEN_HIGHLIGHT = 0xFF27AE60.toInt()
        private const val SELECTED_BORDER = 0xFF4AE04A.toInt()
        
        // Semi-transparent hover tint
        private const val HOVER_TINT = 0x30FFFFFF.toInt()
        /**
         * Half-alpha black drawn over a button's interior to dim unavailable or disabled buttons.
         */
        private const val DISABLED_TINT = 0x80000000.toInt()
        
        // Icons for pixelated look (text-based)
        private const val GOLD_ICON = "G"
        private const val IRON_ICON = "I"
        private const val CORRUPTED_ICON = "C"
    }

    /**
     * Renders the catalyst slot row below a fusion card.
     */
    fun render(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        selectedMode: CatalystMode,
        goldCount: Int,
        ironCount: Int,
        corruptedCount: Int,
        canFuse: Boolean,
        mouseX: Int,
        mouseY: Int
    ) {
        // Center the controls
        val totalWidth = getTotalControlsWidth()
        // Centering offset: (280 - 276) / 2 = 2, so gold starts at x+2, iron at x+61 and corrupted
        // at x+120, ending at x+175.
        val startX = x + (ROW_WIDTH - totalWidth) / 2
        var currentX = startX
        
        // Gold catalyst button
        val goldHovered = isMouseOver(mouseX, mouseY, currentX, y, CATALYST_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)
        // Availability is count > 0 and is independent of selection, so a selected mode can have a
        // zero count.
        renderCatalystButton(guiGraphics, currentX, y, CatalystMode.GOLD, GOLD_ICON, "GOLD", goldCount,
            selectedMode == CatalystMode.GOLD, goldCount > 0, goldHovered)
        currentX += CATALYST_BUTTON_WIDTH + BUTTON_SPACING
        
        // Iron catalyst button
        val ironHovered = isMouseOver(mouseX, mouseY, currentX, y, CATALYST_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)
        renderCatalystButton(guiGraphics, currentX, y, CatalystMode.IRON, IRON_ICON, "IRON", ironCount,
            selectedMode == CatalystMode.IRON, ironCount > 0, ironHovered)
        currentX += CATALYST_BUTTON_WIDTH + BUTTON_SPACING
        
        // Corrupted catalyst button
        val corruptedHovered = isMouseOver(mouseX, mouseY, currentX, y, CATALYST_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)
        renderCatalystButton(guiGraphics, currentX, y, CatalystMode.CORRUPTED, CORRUPTED_ICON, "CRPT", corruptedCount,
            selectedMode == CatalystMode.CORRUPTED, corruptedCount > 0, corruptedHovered)
        currentX += CATALYST_BUTTON_WIDTH + BUTTON_SPACING + 4  // Extra spacing before fuse button
        
        // Fuse button
        val fuseButtonX = x + ROW_WIDTH - FUSE_BUTTON_WIDTH - 2
        val fuseHovered = isMouseOver(mouseX, mouseY, fuseButtonX, y, FUSE_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)
        renderFuseButton(guiGraphics, fuseButtonX, y, canFuse, fuseHovered)
    }

    private fun renderCatalystButton(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        mode: CatalystMode,
        icon: String,
        label: String,
        count: Int,
        isSelected: Boolean,
        isAvailable: Boolean,
        isHovered: Boolean
    ) {
        // Get theme color
        val themeColor = when (mode) {
            // As an expression this when must cover every CatalystMode, so adding a mode needs a
            // color here.
            CatalystMode.GOLD -> GOLD_COLOR
            CatalystMode.IRON -> IRON_COLOR
            CatalystMode.CORRUPTED -> PURPLE_COLOR
        }
        
        // Background - pixelated solid
        val bgColor = when {
            // Selection wins over hover, and hover only changes the look when the button is
            // available.
            isSelected -> themeColor
            isHovered && isAvailable -> BORDER_COLOR
            else -> PANEL_COLOR
        }
        // Only a selected button keeps this fill inside its border. Otherwise the inner fill below
        // repaints the interior with PANEL_COLOR.
        guiGraphics.fill(x, y, x + CATALYST_BUTTON_WIDTH, y + CATALYST_BUTTON_HEIGHT, bgColor)
        
        // 1px pixelated border
        val borderColor = when {
            isSelected -> SELECTED_BORDER
            isHovered && isAvailable -> themeColor
            else -> BORDER_COLOR
        }
        // Each edge is a 1px strip; fill's end coordinates are exclusive, so y to y + 1 is one
        // row.
        guiGraphics.fill(x, y, x + CATALYST_BUTTON_WIDTH, y + 1, borderColor)  // Top
        guiGraphics.fill(x, y + CATALYST_BUTTON_HEIGHT - 1, x + CATALYST_BUTTON_WIDTH, y + CATALYST_BUTTON_HEIGHT, borderColor)  // Bottom
        guiGraphics.fill(x, y, x + 1, y + CATALYST_BUTTON_HEIGHT, borderColor)  // Left
        guiGraphics.fill(x + CATALYST_BUTTON_WIDTH - 1, y, x + CATALYST_BUTTON_WIDTH, y + CATALYST_BUTTON_HEIGHT, borderColor)  // Right
        
        // Inner fill when not selected
        if (!isSelected) {
            guiGraphics.fill(x + 1, y + 1, x + CATALYST_BUTTON_WIDTH - 1, y + CATALYST_BUTTON_HEIGHT - 1, PANEL_COLOR)
        }
        
        // Center content
        val iconWidth = font.width(icon)
        val labelWidth = font.width(label)
        // Integer division centers to the pixel. An odd width leaves the extra pixel on the right.
        val iconX = x + CATALYST_BUTTON_WIDTH / 2 - iconWidth / 2
        val labelX = x + CATALYST_BUTTON_WIDTH / 2 - labelWidth / 2
        val iconY = y + 4
        val labelY = y + 13
        val countY = y + 22  // Count below label
        
        // Draw with smaller scale for better fit
        guiGraphics.pose().pushPose()
        val iconColorToUse = if (isSelected) TEXT_COLOR else themeColor
        guiGraphics.drawString(font, Component.literal(icon), iconX, iconY, iconColorToUse, false)
        
        // Draw smaller text for label
        guiGraphics.pose().scale(0.7f, 0.7f, 1f)
        // After scale(0.7), drawn coordinates are multiplied by 0.7, so the screen center is
        // divided by 0.7. The text width already shrinks by 0.7 when drawn, so it is halved
        // unscaled. For example, with x = 0, the center is 27, which becomes 38.57 in scaled
        // space.
        val scaledLabelX = ((x + CATALYST_BUTTON_WIDTH / 2) / 0.7f - labelWidth / 2).toInt()
        // Example: labelY = 23 gives 32.86, truncated to 32, which is drawn at screen y 22.4.
        val scaledLabelY = (labelY / 0.7f).toInt()
        guiGraphics.drawString(font, Component.literal(label), scaledLabelX, scaledLabelY, if (isSelected) TEXT_COLOR else SUBTEXT_COLOR, false)
        
        // Draw count below label
        val countText = "×${count}"
        val countWidth = font.width(countText)
        val scaledCountX = ((x + CATALYST_BUTTON_WIDTH / 2) / 0.7f - countWidth / 2).toInt()
        val scaledCountY = (countY / 0.7f).toInt()
        guiGraphics.drawString(
            font, Component.literal(countText),
            scaledCountX,
            scaledCountY,
            if (isAvailable) SUBTEXT_COLOR else ERROR_COLOR,
            false
        )
        guiGraphics.pose().popPose()
        
        // Overlay for unavailable
        if (!isAvailable && !isSelected) {
            guiGraphics.fill(x + 1, y + 1, x + CATALYST_BUTTON_WIDTH - 1, y + CATALYST_BUTTON_HEIGHT - 1, DISABLED_TINT)
        }
    }

    private fun renderFuseButton(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        canFuse: Boolean,
        isHovered: Boolean
    ) {
        // Background - pixelated solid
        val bgColor = when {
            // The brighter hover green applies only when fusing is possible; a disabled button
            // ignores hover.
            canFuse && isHovered -> 0xFF2ECC71.toInt() // Bright green hover
            canFuse -> GREEN_HIGHLIGHT
            else -> PANEL_COLOR
        }
        guiGraphics.fill(x, y, x + FUSE_BUTTON_WIDTH, y + CATALYST_BUTTON_HEIGHT, bgColor)
        
        // 1px pixelated border
        val borderColor = if (canFuse) GREEN_HIGHLIGHT else BORDER_COLOR
        guiGraphics.fill(x, y, x + FUSE_BUTTON_WIDTH, y + 1, borderColor)  // Top
        guiGraphics.fill(x, y + CATALYST_BUTTON_HEIGHT - 1, x + FUSE_BUTTON_WIDTH, y + CATALYST_BUTTON_HEIGHT, borderColor)  // Bottom
        guiGraphics.fill(x, y, x + 1, y + CATALYST_BUTTON_HEIGHT, borderColor)  // Left
        guiGraphics.fill(x + FUSE_BUTTON_WIDTH - 1, y, x + FUSE_BUTTON_WIDTH, y + CATALYST_BUTTON_HEIGHT, borderColor)  // Right
        
        // Centered text
        val text = "FUSE"
        val textWidth = font.width(text)
        val textX = x + FUSE_BUTTON_WIDTH / 2 - textWidth / 2
        // The button height is 32, so the text sits at y + 12, shifted up 4px to sit roughly
        // centered vertically.
        val textY = y + CATALYST_BUTTON_HEIGHT / 2 - 4
        
        // The label is drawn before the disabled overlay so the tint dims it too.
        guiGraphics.drawString(font, Component.literal(text), textX, textY, TEXT_COLOR, false)
        
        // Disabled overlay
        if (!canFuse) {
            guiGraphics.fill(x + 1, y + 1, x + FUSE_BUTTON_WIDTH - 1, y + CATALYST_BUTTON_HEIGHT - 1, DISABLED_TINT)
        }
    }

    /**
     * Gets the clicked catalyst type, or null if none clicked.
     */
    fun getClickedCatalyst(mouseX: Int, mouseY: Int, rowX: Int, rowY: Int): CatalystMode? {
        // This must mirror render's layout exactly. Example: with rowX = 0, mouseX = 70 falls in
        // iron's span of 61 to 115.
        val totalWidth = getTotalControlsWidth()
        val startX = rowX + (ROW_WIDTH - totalWidth) / 2
        var currentX = startX
        
        // Check gold button
        if (isMouseOver(mouseX, mouseY, currentX, rowY, CATALYST_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)) {
            return CatalystMode.GOLD
        }
        currentX += CATALYST_BUTTON_WIDTH + BUTTON_SPACING
        
        // Check iron button
        if (isMouseOver(mouseX, mouseY, currentX, rowY, CATALYST_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)) {
            return CatalystMode.IRON
        }
        currentX += CATALYST_BUTTON_WIDTH + BUTTON_SPACING
        
        // Check corrupted button
        if (isMouseOver(mouseX, mouseY, currentX, rowY, CATALYST_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)) {
            return CatalystMode.CORRUPTED
        }
        
        // Null also covers the 4px gaps between buttons, the space before the fuse button and the
        // fuse button itself. Fuse clicks are tested separately by isFuseButtonClicked.
        return null
    }

    /**
     * Checks if the fuse button was clicked.
     */
    fun isFuseButtonClicked(mouseX: Int, mouseY: Int, rowX: Int, rowY: Int): Boolean {
        // Same right-aligned position as in render, so the fuse hit area is rowX+183 to rowX+277
        // inclusive.
        val fuseButtonX = rowX + ROW_WIDTH - FUSE_BUTTON_WIDTH - 2
        return isMouseOver(mouseX, mouseY, fuseButtonX, rowY, FUSE_BUTTON_WIDTH, CATALYST_BUTTON_HEIGHT)
    }

    private fun getTotalControlsWidth(): Int {
        // The 4 is the extra gap before the fuse button. This sum is used only to center the row.
        // The fuse button's real x comes from the right-edge formula, not from this width.
        return (CATALYST_BUTTON_WIDTH * 3) + (BUTTON_SPACING * 3) + 4 + FUSE_BUTTON_WIDTH
    }

    private fun isMouseOver(mouseX: Int, mouseY: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
        // Bounds are half-open, matching fill's exclusive end. The gold button at x+2 with width
        // 55 accepts mouseX from x+2 to x+56.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }
}
