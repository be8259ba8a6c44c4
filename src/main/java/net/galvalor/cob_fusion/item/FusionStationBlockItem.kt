/*
 * Supplies the item form of a block and puts one gray, translated description line into its hover
 * tooltip, ahead of whatever the inherited BlockItem tooltip logic adds.
 */
package net.galvalor.cob_fusion.item

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.block.Block

/**
 * Custom BlockItem for the Fusion Station that adds tooltip information.
 */
class FusionStationBlockItem(block: Block, properties: Properties) : BlockItem(block, properties) {

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltipComponents: MutableList<Component>,
        tooltipFlag: TooltipFlag
    ) {
        tooltipComponents.add(
            Component.translatable("item.cob_fusion.fusion_station.desc")
                .withStyle(ChatFormatting.GRAY)
        )
        // Calling the parent after adding the description keeps that line first, and any lines the
        // parent contributes follow it.
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag)
    }
}
