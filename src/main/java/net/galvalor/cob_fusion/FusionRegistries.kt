/*
 * Declares the mod's content through the platform's register call: the fusion station block with
 * its item and block entity type, the fusion menu type, the three catalysts, the four Pokémon soul
 * items named by SoulTier, and a creative tab listing them. Blocks come first because the item and
 * the block entity type read the block when Fabric registers them at once.
 */
package net.galvalor.cob_fusion

import java.util.function.Supplier
import net.minecraft.ChatFormatting
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.galvalor.cob_fusion.block.FusionBlockEntity
import net.galvalor.cob_fusion.block.FusionStationBlock
import net.galvalor.cob_fusion.drops.SoulTier
import net.galvalor.cob_fusion.item.FusionStationBlockItem
import net.galvalor.cob_fusion.item.TooltipItem
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.platform.Services

object FusionRegistries {
    val FUSION_STATION: Supplier<Block> = Services.platform.register(Registries.BLOCK, "fusion_station") {
        FusionStationBlock(BlockBehaviour.Properties.of())
    }

    val FUSION_STATION_ITEM: Supplier<Item> = Services.platform.register(Registries.ITEM, "fusion_station") {
        FusionStationBlockItem(FUSION_STATION.get(), Item.Properties())
    }

    val FUSION_STATION_BLOCK_ENTITY: Supplier<BlockEntityType<FusionBlockEntity>> =
        Services.platform.register(Registries.BLOCK_ENTITY_TYPE, "fusion_station") {
            Services.platform.createBlockEntityType(FUSION_STATION.get())
        }

    val FUSION_MENU_TYPE: Supplier<MenuType<FusionMenu>> = Services.platform.register(Registries.MENU, "fusion_menu") {
        Services.platform.createMenuType()
    }

    val GOLD_FUSION_CATALYST: Supplier<Item> = catalyst("gold_fusion_catalyst", ChatFormatting.GOLD)
    val IRON_FUSION_CATALYST: Supplier<Item> = catalyst("iron_fusion_catalyst", null)
    val CORRUPTED_FUSION_CATALYST: Supplier<Item> = catalyst("corrupted_fusion_catalyst", ChatFormatting.DARK_PURPLE)

    /**
     * One item per SoulTier, registered under the tier's itemId, which SoulDropHandler names in
     * its drop entries.
     */
    val SOUL_ITEMS: Map<SoulTier, Supplier<Item>> = SoulTier.entries.associateWith { tier ->
        Services.platform.register(Registries.ITEM, tier.itemId) {
            TooltipItem(Item.Properties(), "item.cob_fusion.${tier.itemId}.desc")
        }
    }

    val FUSION_TAB: Supplier<CreativeModeTab> = Services.platform.register(Registries.CREATIVE_MODE_TAB, "fusion") {
        Services.platform.creativeTabBuilder()
            .title(Component.translatable("itemGroup.cob_fusion"))
            .icon { ItemStack(FUSION_STATION_ITEM.get()) }
            .displayItems { _, output ->
                output.accept(FUSION_STATION_ITEM.get())
                output.accept(GOLD_FUSION_CATALYST.get())
                output.accept(IRON_FUSION_CATALYST.get())
                output.accept(CORRUPTED_FUSION_CATALYST.get())
                SOUL_ITEMS.values.forEach { output.accept(it.get()) }
            }
            .build()
    }

    /**
     * Touching the object runs the registrations above; the loaders call this once at start.
     */
    fun initialize() {}

    private fun catalyst(id: String, formatting: ChatFormatting?): Supplier<Item> =
        Services.platform.register(Registries.ITEM, id) {
            TooltipItem(Item.Properties(), "item.cob_fusion.$id.desc", formatting)
        }
}
