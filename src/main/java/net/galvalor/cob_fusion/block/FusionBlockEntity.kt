/*
 * Backs the fusion station block with a block entity that is also its menu provider. Opening the
 * station builds a FusionMenu bound to this entity, and the screen is titled with the station's
 * translation key.
 */
package net.galvalor.cob_fusion.block

import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.MenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.galvalor.cob_fusion.FusionRegistries
import net.galvalor.cob_fusion.menu.FusionMenu

class FusionBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(FusionRegistries.FUSION_STATION_BLOCK_ENTITY.get(), pos, state), MenuProvider {

    /**
     * Builds a new FusionMenu on every call, passing on the caller's container id and inventory
     * and handing over this entity.
     */
    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu =
        FusionMenu(containerId, playerInventory, this)

    override fun getDisplayName(): Component = Component.translatable("block.cob_fusion.fusion_station")
}
