/*
 * Abstracts the loader-specific operations the mod relies on, such as registration and building
 * types at setup, runtime checks, opening menus and sending packets. Shared code calls these
 * methods instead of loader APIs, and the concrete implementation is found through Services.
 */
package net.galvalor.cob_fusion.platform

import java.nio.file.Path
import java.util.function.Supplier

import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntityType
import net.galvalor.cob_fusion.block.FusionBlockEntity
import net.galvalor.cob_fusion.menu.FusionMenu

interface FusionPlatform {
    val configDirectory: Path

    fun isModLoaded(id: String): Boolean

    fun isFakePlayer(player: Player): Boolean

    /**
     * The default counts an entity as added only when the level's UUID lookup returns that same
     * instance. The identity check rejects a different entity that has the same UUID.
     */
    fun isEntityAdded(level: ServerLevel, entity: Entity): Boolean = level.getEntity(entity.uuid) === entity

    fun enchantmentLevel(stack: ItemStack, enchantment: Holder<Enchantment>): Int

    /**
     * Returns a supplier instead of the value because the entry may not exist yet. The NeoForge
     * implementation creates it only when its deferred register fires.
     */
    fun <T : Any?, V : T> register(
        registry: ResourceKey<out Registry<T>>,
        id: String,
        factory: Supplier<V>
    ): Supplier<V>

    fun createBlockEntityType(block: Block): BlockEntityType<FusionBlockEntity>

    fun creativeTabBuilder(): CreativeModeTab.Builder

    fun createMenuType(): MenuType<FusionMenu>

    fun openMenu(player: ServerPlayer, entity: FusionBlockEntity, pos: BlockPos)

    fun sendToServer(payload: CustomPacketPayload)

    fun sendToPlayer(player: ServerPlayer, payload: CustomPacketPayload)
}
