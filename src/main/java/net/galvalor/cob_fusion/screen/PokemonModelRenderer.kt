package net.galvalor.cob_fusion.screen

import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.RenderablePokemon

import java.util.UUID

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

import org.joml.Quaternionf

/**
 * Handles 3D model rendering and animation states for Pokemon in the fusion interface.
 * Provides separate animation states for main display and party cards to prevent conflicts.
 */
@OnlyIn(Dist.CLIENT)
class PokemonModelRenderer(private val font: Font) {

    // Animation states for different Pokemon displays
    private val mainPokemonStates = mutableMapOf<String, FloatingState>()
    /**
     * Separate maps let the main display and a party card for the same Pokemon each keep their own
     * FloatingState.
     */
    private val partyCardStates = mutableMapOf<String, FloatingState>()
    
    companion object {
        // Text colors
        private const val TEXT_COLOR = 0xFFFFFFFF.toInt()
        
        // Model scale constants
        private const val MAIN_MODEL_SCALE = 62f
        private const val FUSION_RESULT_SCALE = 62f
        // 69 / 62 ≈ 1.11, about 11% larger than the normal result scale.
        private const val FUSION_RESULT_ALPHA_SCALE = 69f // Slightly larger for alpha effect
        private const val PARTY_CARD_SCALE = 18f
        
        // Animation constants
        private const val ANIMATION_SPEED = 0.3f
    }

    /**
     * Renders the Pokemon model for main display with an animated per-Pokemon state.
     */
    fun renderPokemonModel(
        guiGraphics: GuiGraphics,
        pokemon: Pokemon,
        x: Int,
        y: Int
    ) {
        val minecraft = Minecraft.getInstance()
        
        // Offset Y to center the Pokemon better in the display area
        val adjustedY = y - 38
        
        // Create rotation quaternion - tilted to the right and slightly upward
        val rotation = Quaternionf().rotationY(Math.toRadians(-35.0).toFloat()).rotateX(Math.toRadians(10.0).toFloat())

        // The model is drawn relative to this translated origin. popPose restores the transform
        // before the nameplate is drawn in unshifted coordinates.
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x.toDouble(), adjustedY.toDouble(), 0.0)
        
        // Use Cobblemon's GUI renderer which handles model state
        val renderablePokemon = pokemon.asRenderablePokemon()
        // This matches getMainPokemonStateKey. cleanupUnusedStates keeps the entry only if the
        // caller's set holds this full key, not a bare UUID.
        val stateKey = "main_${pokemon.uuid}"
        val floatingState = mainPokemonStates.getOrPut(stateKey) { FloatingState() }
        
        // The partial tick is multiplied by ANIMATION_SPEED (0.3) before it reaches the model.
        // Party cards pass 0 instead.
        drawProfilePokemon(
            renderablePokemon = renderablePokemon,
            matrixStack = guiGraphics.pose(),
            rotation = rotation,
            state = floatingState,
            partialTicks = minecraft.timer.getGameTimeDeltaPartialTick(true) * ANIMATION_SPEED,
            scale = MAIN_MODEL_SCALE
        )
        
        // The nameplate sits at adjustedY + 130, which is y + 92.
        guiGraphics.pose().popPose()
        
        // Draw Pokemon name with gender and shiny info
       renderPokemonNameplate(guiGraphics, pokemon, x, adjustedY + 130,pokemon.shiny)
    }

    /**
     * Renders the fusion result Pokemon model with proper shiny/alpha effects applied.
     */
    fun renderFusionResultModel(
        guiGraphics: GuiGraphics,
        pokemon: Pokemon,
        x: Int,
        y: Int,
        willBeShiny: Boolean,
        willBeAlpha: Boolean
    ) {
        val minecraft = Minecraft.getInstance()
        
        // Offset Y to center the Pokemon better
        val adjustedY = y - 38
        
        // Choose scale based on alpha effect
        val modelScale = if (willBeAlpha) FUSION_RESULT_ALPHA_SCALE else FUSION_RESULT_SCALE
        
        // Tilt to the right and slightly upward, matching the main display
        val rotation = Quaternionf().rotationY(Math.toRadians(-35.0).toFloat()).rotateX(Math.toRadians(10.0).toFloat())

        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x.toDouble(), adjustedY.toDouble(), 0.0)
        
        // Create a RenderablePokemon with appropriate aspects for fusion result effects
        val renderablePokemon = if (willBeShiny && !pokemon.shiny) {
            // Add shiny aspect manually for visual preview
            val newAspects = pokemon.aspects.toMutableSet()
            // toMutableSet builds a new set, so the source Pokemon's aspects are left unchanged
            // and the shiny aspect affects only this preview.
            newAspects.add("shiny")
            RenderablePokemon(pokemon.species, newAspects)
        } else {
            pokemon.asRenderablePokemon()
        }
        
        // Use a unique state key for fusion result to avoid conflicts with the original Pokémon
        val floatingState = mainPokemonStates.getOrPut("fusion_result") { FloatingState() }
        
        // One shared "fusion_result" state serves every result preview. cleanupUnusedStates never
        // removes it; only updateFusionResultState(false) or clearAllStates do.
        drawProfilePokemon(
            renderablePokemon = renderablePokemon,
            matrixStack = guiGraphics.pose(),
            rotation = rotation,
            state = floatingState,
            partialTicks = minecraft.timer.getGameTimeDeltaPartialTick(true) * ANIMATION_SPEED,
            scale = modelScale
        )
        
        guiGraphics.pose().popPose()
        
        // Draw nameplate with shiny indicator if applicable
        renderPokemonNameplate(guiGraphics, pokemon, x, adjustedY + 130, willBeShiny)
    }

    /**
     * Renders a small Pokemon model for party cards.
     */
    fun renderPartyCardModel(
        guiGraphics: GuiGraphics,
        pokemon: Pokemon,
        x: Int,
        y: Int,
        cardKey: String
    ) {
        // Create rotation quaternion for party card
        val rotation = Quaternionf().rotationY(Math.toRadians(-30.0).toFloat()).rotateX(Math.toRadians(5.0).toFloat())

        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        
        // Use Cobblemon's profile rendering system for party cards too
        val renderablePokemon = pokemon.asRenderablePokemon()
        // The state is keyed by the caller's cardKey. With getPartyCardStateKey that key includes
        // the side, slot index and UUID, so a different Pokemon in the same slot gets a fresh
        // state.
        val floatingState = partyCardStates.getOrPut(cardKey) { FloatingState() }
        
        drawProfilePokemon(
            renderablePokemon = renderablePokemon,
            matrixStack = guiGraphics.pose(),
            rotation = rotation,
            state = floatingState,
            partialTicks = 0f, // Party cards are not animated
            scale = PARTY_CARD_SCALE
        )
        
        guiGraphics.pose().popPose()
    }

    private fun renderPokemonNameplate(
        guiGraphics: GuiGraphics,
        pokemon: Pokemon,
        x: Int,
        y: Int,
        showShiny: Boolean
    ) {
        val pokemonName = pokemon.getDisplayName().string
        // Genders other than male and female get no symbol, so the gender part is skipped
        // entirely.
        val genderSymbol = when (pokemon.gender) {
            Gender.MALE -> "♂ "
            Gender.FEMALE -> "♀ "
            else -> "" // Genderless
        }
        
        // Add shiny indicator if needed
        val shinyIndicator = if (showShiny) " ★" else ""
        // The whole line is measured once to centre it on x. The pieces are then drawn left to
        // right, each advancing by its own width, so the differently colored parts line up as one
        // string.
        val fullText = genderSymbol + pokemonName + shinyIndicator
        val textWidth = font.width(fullText)
        
        // Draw gender symbol in appropriate color
        var currentX = x - textWidth / 2
        if (genderSymbol.isNotEmpty()) {
            val genderColor = when (pokemon.gender) {
                Gender.MALE -> 0xFF6BA3E5.toInt() // Light blue
                Gender.FEMALE -> 0xFFFF6B9D.toInt() // Light pink
                else -> TEXT_COLOR
            }
            guiGraphics.drawString(font, Component.literal(genderSymbol), currentX, y, genderColor, false)
            currentX += font.width(genderSymbol)
        }
        
        // Draw Pokemon name
        guiGraphics.drawString(font, Component.literal(pokemonName), currentX, y, TEXT_COLOR, false)
        currentX += font.width(pokemonName)
        
        // Draw shiny indicator in gold
        if (showShiny) {
            guiGraphics.drawString(font, Component.literal(" ★"), currentX, y, 0xFFFFD700.toInt(), false)
        }
    }

    /**
     * Cleans up animation states for Pokemon that are no longer being displayed.
     */
    fun cleanupUnusedStates(visibleStateKeys: Set<String>) {
        // Entries in visibleStateKeys must be full state keys. "fusion_result" is always kept
        // here.
        mainPokemonStates.keys.removeIf { key -> 
            key != "fusion_result" && !visibleStateKeys.contains(key)
        }
        partyCardStates.keys.removeIf { !visibleStateKeys.contains(it) }
    }

    /**
     * Drops the fusion result animation state when there is no fusion result.
     */
    fun updateFusionResultState(hasFusionResult: Boolean) {
        if (!hasFusionResult) {
            mainPokemonStates.remove("fusion_result")
        }
    }

    /**
     * Clears all animation states.
     */
    fun clearAllStates() {
        mainPokemonStates.clear()
        partyCardStates.clear()
    }
    
    // Helper methods to generate state keys
    fun getMainPokemonStateKey(pokemonUUID: UUID): String = "main_$pokemonUUID"
    /**
     * Keys take the form "<side>_card_<index>_<uuid>" and must match the cardKey passed to
     * renderPartyCardModel for cleanup to keep them.
     */
    fun getPartyCardStateKey(side: String, index: Int, pokemonUUID: UUID): String = "${side}_card_${index}_$pokemonUUID"
}
