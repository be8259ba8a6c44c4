/*
 * Backs the fusion station block: it opens a FusionMenu bound to this block entity and keeps a
 * rolling in-memory log of the fusions done at this block. recordFusion appends a transaction,
 * drops the oldest past ten, passes it on to FusionTransactionManager and stamps the time. It then
 * calls setChanged so saveAdditional later writes the time and the log to NBT. loadAdditional
 * rebuilds both from that same tag.
 */
package net.galvalor.cob_fusion.block

import net.minecraft.core.BlockPos
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.network.chat.Component
import net.minecraft.world.MenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.fusion.FusionTransaction
import net.galvalor.cob_fusion.fusion.FusionTransactionManager
import net.galvalor.cob_fusion.menu.FusionMenu

class FusionBlockEntity(
    pos: BlockPos,
    state: BlockState
) : BlockEntity(BrecherCobblemonFusion.FUSION_STATION_BLOCK_ENTITY.get(), pos, state), MenuProvider {

    /**
     * Ordered oldest first and capped at ten entries; for example, the eleventh recordFusion call
     * adds at index 10 and then removes index 0.
     */
    private val recentTransactions = mutableListOf<FusionTransaction>()
    /**
     * Wall-clock milliseconds of the latest recordFusion call; stays 0 until the first fusion, and
     * also after loading a tag without this key.
     */
    private var lastFusionTime: Long = 0

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu {
        // Passing this block entity lets the menu reach the station it was opened from.
        return FusionMenu(containerId, playerInventory, this)
    }

    override fun getDisplayName(): Component {
        return Component.translatable("block.cob_fusion.fusion_station")
    }

    fun recordFusion(transaction: FusionTransaction) {
        recentTransactions.add(transaction)

        // Keep only the last 10 transactions in memory
        if (recentTransactions.size > 10) {
            recentTransactions.removeAt(0)
        }

        // Save to transaction manager
        FusionTransactionManager.recordTransaction(transaction)

        // Update last fusion time
        lastFusionTime = System.currentTimeMillis()

        // Mark for saving
        setChanged()
    }

    fun getRecentTransactions(): List<FusionTransaction> {
        // Returns a copy, so callers cannot change the stored log.
        return recentTransactions.toList()
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)

        // Save last fusion time
        tag.putLong("LastFusionTime", lastFusionTime)

        // Save recent transactions
        val transactionsList = ListTag()
        // The list order is kept, so loadAdditional restores the transactions oldest first as
        // before.
        recentTransactions.forEach { transaction ->
            transactionsList.add(transaction.toNBT())
        }
        tag.put("RecentTransactions", transactionsList)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)

        // Load last fusion time
        lastFusionTime = tag.getLong("LastFusionTime")

        // Load recent transactions
        recentTransactions.clear()
        // The list is fetched by compound element type; it comes back empty when the key is
        // missing, leaving the log cleared.
        val transactionsList = tag.getList("RecentTransactions", Tag.TAG_COMPOUND.toInt())
        for (i in 0 until transactionsList.size) {
            val transactionTag = transactionsList.getCompound(i)
            recentTransactions.add(FusionTransaction.fromNBT(transactionTag))
        }
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun serverTick(
            level: Level,
            pos: BlockPos,
            state: BlockState,
            blockEntity: FusionBlockEntity
        ) {
        }
    }
}
