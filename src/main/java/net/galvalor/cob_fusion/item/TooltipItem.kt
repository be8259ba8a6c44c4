/*
 * Gives a plain item one translated tooltip line whose key and optional color are set at
 * construction, so a single class can serve many items that differ only in text and color.
 */
package net.galvalor.cob_fusion.item

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag

/**
 * A simple Item that displays tooltip text.
 */
class TooltipItem(
    properties: Properties,
    private val tooltipKey: String,
    private val formatting: ChatFormatting? = null
) : Item(properties) {

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltipComponents: MutableList<Component>,
        tooltipFlag: TooltipFlag
    ) {
        val tooltip = Component.translatable(tooltipKey)
        // A null formatting falls back to gray, so leaving out the third constructor argument
        // still gives a styled line; passing ChatFormatting.GOLD, for example, colors it gold
        // instead.
        if (formatting != null) {
            tooltipComponents.add(tooltip.withStyle(formatting))
        } else {
            tooltipComponents.add(tooltip.withStyle(ChatFormatting.GRAY))
        }
        // The custom line is added before the parent's lines, so it appears first.
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag)
    }
}
