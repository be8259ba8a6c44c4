// Stand-in for Cobblemon (not the real mod): GUI Pokémon model drawing, a placeholder that renders no model.
package com.cobblemon.mod.common.client.gui

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.mojang.blaze3d.vertex.PoseStack
import org.joml.Quaternionf

/**
 * Stand-in: no model is drawn. The floating state takes the Pokémon's aspects and advances its
 * animation clock; the pose stack is pushed, scaled and popped, so the caller's transform is unchanged.
 */
fun drawProfilePokemon(
    renderablePokemon: RenderablePokemon,
    matrixStack: PoseStack,
    rotation: Quaternionf,
    state: FloatingState,
    partialTicks: Float,
    scale: Float,
) {
    state.setCurrentAspects(renderablePokemon.aspects)
    state.updatePartialTicks(partialTicks)
    matrixStack.pushPose()
    matrixStack.scale(scale, scale, -scale)
    matrixStack.popPose()
}
