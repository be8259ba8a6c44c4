/*
 * Draws the client-side stat panels for a Pokemon fusion screen: a single-Pokemon pane with name,
 * gender, shiny mark and six IVs, and a fusion pane that previews the result of combining two
 * candidates. The fusion pane first checks the two species against the configured compatibility
 * rule and shows an error in place of the preview when they fail it. Otherwise it stacks a result
 * line, a catalyst description and an IV grid, passing a running y coordinate from one helper to
 * the next. Each IV cell's value, colour and arrow come from two side-effect-free helpers that
 * must agree on which catalyst mode changes which stat. Nothing is kept between calls, so every
 * draw works only from the arguments passed in.
 */
package net.galvalor.cob_fusion.screen

import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Holds only the supplied Font, which is used both to draw text and to measure widths so that
 * pieces on one line can sit side by side.
 */
@OnlyIn(Dist.CLIENT)
class StatsPaneRenderer(
    private val font: Font
) {
    
    // Color and pane height constants
    companion object {
        /**
         * Colours are ARGB. The toInt() call is needed because a hex literal with the top bit set
         * is a Long in Kotlin; toInt() keeps the same 32 bits as a negative Int.
         */
        private const val PANEL_COLOR = 0xFF2C2C2C.toInt()
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
        private const val SUBTEXT_COLOR = 0xFFAAAAAA.toInt()
        private const val ERROR_COLOR = 0xFFFF6060.toInt()
        private const val BLUE_THEME_LIGHT = 0xFF6BA3E5.toInt()
        private const val ORANGE_THEME_LIGHT = 0xFFF5B642.toInt()
        private const val PURPLE_THEME_PRIMARY = 0xFF6B2C91.toInt()
        private const val PURPLE_THEME_SECONDARY = 0xFF8B0000.toInt()
        private const val PURPLE_THEME_LIGHT = 0xFF8B008B.toInt()
        /**
         * Layout for a full pane: name at y+5, "IVs:" at y+20, then three grid rows at y+30, y+40
         * and y+50, all inside 80 pixels.
         */
        const val STATS_HEIGHT = 80
        /**
         * Tallest case is GOLD: result at y+5, species at y+15, catalyst block from y+27 adding
         * 31, "Resulting IVs:" at y+58, grid rows at y+68, y+78 and y+88, so the last row ends
         * just inside 100.
         */
        const val FUSION_STATS_HEIGHT = 100
    }

    /**
     * Returns fixed labels for the six standard stats. Any other Stat falls back to the first
     * three characters of its display name in upper case, so a name "Evasion" would give "EVA".
     */
    fun getStatAbbreviation(stat: Stat): String {
        return when (stat) {
            Stats.HP -> "HP"
            Stats.ATTACK -> "ATK"
            Stats.DEFENCE -> "DEF"
            Stats.SPECIAL_ATTACK -> "SP.A"
            Stats.SPECIAL_DEFENCE -> "SP.D"
            Stats.SPEED -> "SPD"
            else -> stat.displayName.string.take(3).uppercase()
        }
    }

    /**
     * Draws the single-Pokemon pane at (x, y), columnWidth wide and STATS_HEIGHT tall. themeColor
     * is used only for the "IVs:" header.
     */
    fun renderStatsPane(
        guiGraphics: GuiGraphics,
        pokemon: Pokemon?,
        x: Int,
        y: Int,
        columnWidth: Int,
        themeColor: Int
    ) {
        // The translucent outer fill shows as a 1-pixel border once the inset opaque panel is
        // drawn over it. Swapping the two fills would hide the panel.
        guiGraphics.fill(x, y, x + columnWidth, y + STATS_HEIGHT, 0x80000000.toInt())
        guiGraphics.fill(x + 1, y + 1, x + columnWidth - 1, y + STATS_HEIGHT - 1, PANEL_COLOR)
        
        // With no Pokemon, a placeholder is drawn 4 pixels above the pane's vertical middle and
        // nothing else follows.
        if (pokemon == null) {
            guiGraphics.drawString(
                font, 
                Component.literal("No Pokemon Selected"), 
                x + 10, 
                y + STATS_HEIGHT / 2 - 4, 
                SUBTEXT_COLOR,
                false
            )
            return
        }
        
        var yOffset = y + 5
        
        val name = pokemon.getDisplayName().string
        val gender = pokemon.gender
        // Genderless and any other value get no symbol, so the name then starts directly at x+5.
        val genderSymbol = when (gender) {
            Gender.MALE -> "♂ "
            Gender.FEMALE -> "♀ "
            else -> ""
        }
        
        var xPos = x + 5
        
        if (genderSymbol.isNotEmpty()) {
            // The male colour has the same value as BLUE_THEME_LIGHT.
            val genderColor = when (pokemon.gender) {
                Gender.MALE -> 0xFF6BA3E5.toInt()
                Gender.FEMALE -> 0xFFFF6B9D.toInt()
                else -> TEXT_COLOR
            }
            guiGraphics.drawString(font, Component.literal(genderSymbol), xPos, yOffset, genderColor, false)
            // Moves x by the measured width, trailing space included, so the name follows the
            // symbol without overlapping it.
            xPos += font.width(genderSymbol)
        }
        
        guiGraphics.drawString(font, Component.literal(name), xPos, yOffset, TEXT_COLOR, false)
        xPos += font.width(name)
        
        if (pokemon.shiny) {
            guiGraphics.drawString(font, Component.literal(" ★"), xPos, yOffset, 0xFFFFD700.toInt(), false)
        }
        
        yOffset += 15
        
        guiGraphics.drawString(font, Component.literal("IVs:"), x + 5, yOffset, themeColor, false)
        yOffset += 10
        
        // List order fixes grid placement: index % 2 picks the column (65 px apart) and index / 2
        // picks the row. For example, SPECIAL_ATTACK at index 3 goes to column 1 (x+75), row 1
        // (yOffset+10).
        val stats = listOf(
            Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED
        )
        
        stats.forEachIndexed { index, stat ->
            val value = pokemon.ivs[stat] ?: 0
            val statName = getStatAbbreviation(stat)
            
            guiGraphics.drawString(
                font,
                Component.literal("$statName: $value"),
                x + 10 + (index % 2) * 65,
                yOffset + (index / 2) * 10,
                TEXT_COLOR,
                false
            )
        }
    }

    /**
     * Needs both candidates to draw a preview. If either is null it shows a prompt; if their
     * species fail the configured rule it shows a two-line error. selectedSingleStat only matters
     * for IRON and CORRUPTED.
     */
    fun renderFusionStatsPane(
        guiGraphics: GuiGraphics,
        firstCandidate: Pokemon?,
        secondCandidate: Pokemon?,
        x: Int,
        y: Int,
        columnWidth: Int,
        catalystMode: net.galvalor.cob_fusion.fusion.CatalystMode,
        selectedSingleStat: Stats?
    ) {
        guiGraphics.fill(x, y, x + columnWidth, y + FUSION_STATS_HEIGHT, 0x80000000.toInt())
        guiGraphics.fill(x + 1, y + 1, x + columnWidth - 1, y + FUSION_STATS_HEIGHT - 1, PANEL_COLOR)

        if (firstCandidate == null || secondCandidate == null) {
            guiGraphics.drawString(
                font,
                Component.literal("Select two Pokemon"),
                x + 10,
                y + FUSION_STATS_HEIGHT / 2 - 4,
                SUBTEXT_COLOR,
                false
            )
            return
        }

        // The compatibility setting is read again on every draw. The when covers every enum value,
        // so a new value must be added here and in the message table below.
        val isCompatible = when (net.galvalor.cob_fusion.config.YamlConfig.speciesCompatibility) {
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EXACT ->
                firstCandidate.species.resourceIdentifier == secondCandidate.species.resourceIdentifier
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EVOLUTIONARY_LINE ->
                net.galvalor.cob_fusion.fusion.FusionValidator.areInSameEvolutionLine(firstCandidate, secondCandidate)
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EGG_GROUP ->
                net.galvalor.cob_fusion.fusion.FusionValidator.canBreedTogether(firstCandidate, secondCandidate)
            net.galvalor.cob_fusion.fusion.SpeciesCompatibility.ANY -> true
        }

        if (!isCompatible) {
            // The ANY branch exists only because the when must cover every value. ANY always
            // counts as compatible, so it never reaches this block.
            val (errorLine1, errorLine2) = when (net.galvalor.cob_fusion.config.YamlConfig.speciesCompatibility) {
                net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EXACT -> "Must be same" to "species"
                net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EVOLUTIONARY_LINE -> "Must be same" to "evolution line"
                net.galvalor.cob_fusion.fusion.SpeciesCompatibility.EGG_GROUP -> "Must share" to "egg group"
                net.galvalor.cob_fusion.fusion.SpeciesCompatibility.ANY -> "" to ""
            }

            // The two error lines sit 10 pixels apart, starting 10 above the pane's vertical
            // middle.
            guiGraphics.drawString(
                font,
                Component.literal(errorLine1),
                x + 10,
                y + FUSION_STATS_HEIGHT / 2 - 10,
                ERROR_COLOR,
                false
            )
            guiGraphics.drawString(
                font,
                Component.literal(errorLine2),
                x + 10,
                y + FUSION_STATS_HEIGHT / 2,
                ERROR_COLOR,
                false
            )
            return
        }

        var yOffset = y + 5

        guiGraphics.drawString(font, Component.literal("Result:"), x + 5, yOffset, TEXT_COLOR, false)
        yOffset += 10

        // This helper returns no position, so the caller steps past the species line by a fixed
        // 12.
        renderResultSpeciesLine(guiGraphics, firstCandidate, secondCandidate, x, yOffset, catalystMode)

        yOffset += 12

        // Catalyst blocks differ in height by mode, so the returned y is used rather than a fixed
        // step.
        yOffset = renderCatalystInfo(guiGraphics, x, yOffset, catalystMode)

        guiGraphics.drawString(font, Component.literal("Resulting IVs:"), x + 5, yOffset, TEXT_COLOR, false)
        yOffset += 10

        renderIVPreview(guiGraphics, firstCandidate, secondCandidate, x, yOffset, catalystMode, selectedSingleStat)
    }

    /**
     * The result line always uses the first candidate's species name and gender. It is indented to
     * x+15, under the "Result:" header at x+5. The star appears only under GOLD when either
     * candidate is shiny.
     */
    private fun renderResultSpeciesLine(
        guiGraphics: GuiGraphics,
        firstCandidate: Pokemon,
        secondCandidate: Pokemon,
        x: Int,
        yOffset: Int,
        catalystMode: net.galvalor.cob_fusion.fusion.CatalystMode
    ) {
        // Uses the species' plain name, not a translated display component.
        val resultSpecies = firstCandidate.species.name
        val isShiny = catalystMode == net.galvalor.cob_fusion.fusion.CatalystMode.GOLD &&
                      (firstCandidate.shiny || secondCandidate.shiny)

        val gender = firstCandidate.gender
        val genderSymbol = when (gender) {
            Gender.MALE -> "♂ "
            Gender.FEMALE -> "♀ "
            else -> ""
        }

        var xPos = x + 15

        if (genderSymbol.isNotEmpty()) {
            val genderColor = when (firstCandidate.gender) {
                Gender.MALE -> 0xFF6BA3E5.toInt()
                Gender.FEMALE -> 0xFFFF6B9D.toInt()
                else -> TEXT_COLOR
            }
            guiGraphics.drawString(font, Component.literal(genderSymbol), xPos, yOffset, genderColor, false)
            xPos += font.width(genderSymbol)
        }

        guiGraphics.drawString(font, Component.literal(resultSpecies), xPos, yOffset, TEXT_COLOR, false)
        xPos += font.width(resultSpecies)

        if (isShiny) {
            guiGraphics.drawString(font, Component.literal(" ★"), xPos, yOffset, 0xFFFFD700.toInt(), false)
        }
    }

    /**
     * Returns y below the drawn block: 31 pixels lower for GOLD (three lines) and 22 for IRON or
     * CORRUPTED (two lines).
     */
    private fun renderCatalystInfo(
        guiGraphics: GuiGraphics,
        x: Int,
        yOffset: Int,
        catalystMode: net.galvalor.cob_fusion.fusion.CatalystMode
    ): Int {
        var y = yOffset
        when (catalystMode) {
            net.galvalor.cob_fusion.fusion.CatalystMode.GOLD -> {
                guiGraphics.drawString(font, Component.literal("Gold Catalyst"), x + 5, y, 0xFFFFD700.toInt(), false)
                y += 10
                guiGraphics.drawString(font, Component.literal("• All IVs"), x + 10, y, SUBTEXT_COLOR, false)
                y += 9
                guiGraphics.drawString(font, Component.literal("• Shiny Status"), x + 10, y, SUBTEXT_COLOR, false)
                y += 12
            }
            net.galvalor.cob_fusion.fusion.CatalystMode.IRON -> {
                guiGraphics.drawString(font, Component.literal("Iron Catalyst"), x + 5, y, 0xFFC0C0C0.toInt(), false)
                y += 10
                guiGraphics.drawString(font, Component.literal("• Raise Single IV"), x + 10, y, SUBTEXT_COLOR, false)
                y += 12
            }
            net.galvalor.cob_fusion.fusion.CatalystMode.CORRUPTED -> {
                guiGraphics.drawString(font, Component.literal("Corrupted Catalyst"), x + 5, y, PURPLE_THEME_LIGHT, false)
                y += 10
                guiGraphics.drawString(font, Component.literal("• Lower Single IV"), x + 10, y, PURPLE_THEME_SECONDARY, false)
                y += 12
            }
        }
        return y
    }

    /**
     * Uses the same two-column, three-row grid as the single pane. In non-GOLD modes a faint box
     * is placed behind the selected stat.
     */
    private fun renderIVPreview(
        guiGraphics: GuiGraphics,
        firstCandidate: Pokemon,
        secondCandidate: Pokemon,
        x: Int,
        yOffset: Int,
        catalystMode: net.galvalor.cob_fusion.fusion.CatalystMode,
        selectedSingleStat: Stats?
    ) {
        val stats = listOf(
            Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED
        )

        stats.forEachIndexed { index, stat ->
            val value1 = firstCandidate.ivs[stat] ?: 0
            val value2 = secondCandidate.ivs[stat] ?: 0
            
            val (resultValue, sourceColor) = calculateResultValueAndColor(value1, value2, stat, catalystMode, selectedSingleStat)
            val statName = getStatAbbreviation(stat)

            // Same condition the arrow helper checks, so the highlight and any arrow mark the same
            // cell.
            val isSelectedStat = catalystMode != net.galvalor.cob_fusion.fusion.CatalystMode.GOLD &&
                                selectedSingleStat == stat

            if (isSelectedStat) {
                // Filled before the text so the label draws on top. The box runs from x+8 to x+60
                // of its 65-pixel column, from one pixel above the text to nine below.
                guiGraphics.fill(
                    x + 8 + (index % 2) * 65,
                    yOffset + (index / 2) * 10 - 1,
                    x + 60 + (index % 2) * 65,
                    yOffset + (index / 2) * 10 + 9,
                    0x30FFFFFF
                )
            }
            
            val arrow = calculateArrowIndicator(value1, value2, stat, catalystMode, selectedSingleStat)
            
            guiGraphics.drawString(
                font,
                Component.literal("$statName: $resultValue$arrow"),
                x + 10 + (index % 2) * 65,
                yOffset + (index / 2) * 10,
                sourceColor,
                false
            )
        }
    }
    
    /**
     * GOLD takes the higher value of each pair: blue when it comes from the first candidate (ties
     * included), orange when from the second. IRON does the same only for the selected stat.
     * CORRUPTED takes the lower value for the selected stat: purple when it comes from the second
     * candidate, otherwise the first value in blue. In IRON and CORRUPTED, unselected stats keep
     * the first value in grey. Example: CORRUPTED with 20 and 12 gives 12 in purple, while 12 and
     * 20 gives 12 in blue.
     */
    private fun calculateResultValueAndColor(
        value1: Int,
        value2: Int,
        stat: Stats,
        catalystMode: net.galvalor.cob_fusion.fusion.CatalystMode,
        selectedSingleStat: Stats?
    ): Pair<Int, Int> {
        return when (catalystMode) {
            net.galvalor.cob_fusion.fusion.CatalystMode.GOLD -> {
                if (value1 >= value2) value1 to BLUE_THEME_LIGHT
                else value2 to ORANGE_THEME_LIGHT
            }
            net.galvalor.cob_fusion.fusion.CatalystMode.IRON -> {
                if (selectedSingleStat == stat) {
                    if (value1 >= value2) value1 to BLUE_THEME_LIGHT
                    else value2 to ORANGE_THEME_LIGHT
                } else {
                    value1 to SUBTEXT_COLOR
                }
            }
            net.galvalor.cob_fusion.fusion.CatalystMode.CORRUPTED -> {
                if (selectedSingleStat == stat) {
                    if (value2 < value1) value2 to PURPLE_THEME_LIGHT
                    else value1 to BLUE_THEME_LIGHT
                } else {
                    value1 to SUBTEXT_COLOR
                }
            }
        }
    }
    
    /**
     * Adds an arrow only to the selected stat under IRON or CORRUPTED, and only when the second
     * value replaces the first. That matches the orange (IRON, " ↑") and purple (CORRUPTED, " ↓")
     * cases above. Equal values get no arrow.
     */
    private fun calculateArrowIndicator(
        value1: Int,
        value2: Int,
        stat: Stats,
        catalystMode: net.galvalor.cob_fusion.fusion.CatalystMode,
        selectedSingleStat: Stats?
    ): String {
        return if (catalystMode != net.galvalor.cob_fusion.fusion.CatalystMode.GOLD &&
                   selectedSingleStat == stat) {
            when {
                catalystMode == net.galvalor.cob_fusion.fusion.CatalystMode.IRON && value2 > value1 -> " ↑"
                catalystMode == net.galvalor.cob_fusion.fusion.CatalystMode.CORRUPTED && value2 < value1 -> " ↓"
                else -> ""
            }
        } else ""
    }
}
