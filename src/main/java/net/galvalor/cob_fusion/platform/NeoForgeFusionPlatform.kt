/*
 * Implements FusionPlatform on NeoForge. register gathers one DeferredRegister per registry key.
 * attachRegistries must then be called with the mod event bus so those registers, and the
 * suppliers they returned, get filled in. The menu type decodes a block position on the client,
 * which openMenu sends from the server. Packets go out through PacketDistributor.
 */
package net.galvalor.cob_fusion.platform

import com.mojang.datafixers.types.Type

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
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension
import net.neoforged.neoforge.common.util.FakePlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.registries.DeferredRegister
import net.galvalor.cob_fusion.block.FusionBlockEntity
import net.galvalor.cob_fusion.menu.FusionMenu

class NeoForgeFusionPlatform : FusionPlatform {
    /**
     * The linked map keeps the registers in the order they were first used, so attachRegistries
     * binds them in a stable order.
     */
    private val registries = linkedMapOf<ResourceKey<*>, DeferredRegister<*>>()

    override val configDirectory: Path
        get() = FMLPaths.CONFIGDIR.get()

    override fun isModLoaded(id: String): Boolean = ModList.get().isLoaded(id)

    override fun isFakePlayer(player: Player): Boolean = player is FakePlayer

    /**
     * isAddedToLevel is checked first, and the UUID lookup from the interface default is the
     * fallback.
     */
    override fun isEntityAdded(level: ServerLevel, entity: Entity): Boolean =
        entity.isAddedToLevel || super.isEntityAdded(level, entity)

    override fun enchantmentLevel(stack: ItemStack, enchantment: Holder<Enchantment>): Int =
        stack.getEnchantmentLevel(enchantment)

    override fun <T : Any?, V : T> register(
        registry: ResourceKey<out Registry<T>>,
        id: String,
        factory: Supplier<V>
    ): Supplier<V> {
        // The cast is unchecked because the map loses the registry's element type. getOrPut
        // creates the register once per key, so every call for the same registry shares it.
        @Suppress("UNCHECKED_CAST")
        val register = registries.getOrPut(registry) {
            DeferredRegister.create(registry, "cob_fusion")
        } as DeferredRegister<T>
        return register.register(id, factory)
    }

    internal fun attachRegistries(bus: IEventBus) {
        for (register in registries.values) {
            register.register(bus)
        }
    }

    override fun createBlockEntityType(block: Block): BlockEntityType<FusionBlockEntity> =
        BlockEntityType.Builder.of(::FusionBlockEntity, block).build(typedNull<Type<*>>())

    override fun creativeTabBuilder(): CreativeModeTab.Builder = CreativeModeTab.builder()

    override fun createMenuType(): MenuType<FusionMenu> =
        IMenuTypeExtension.create { id, inventory, buffer ->
            FusionMenu.create(id, inventory, buffer.readBlockPos())
        }

    override fun openMenu(player: ServerPlayer, entity: FusionBlockEntity, pos: BlockPos) {
        player.openMenu(entity, pos)
    }

    override fun sendToServer(payload: CustomPacketPayload) {
        PacketDistributor.sendToServer(payload)
    }

    override fun sendToPlayer(player: ServerPlayer, payload: CustomPacketPayload) {
        PacketDistributor.sendToPlayer(player, payload)
    }
}

/** Null typed as [T], for Java parameters that Kotlin treats as non-null. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any?> typedNull(): T = null as T
