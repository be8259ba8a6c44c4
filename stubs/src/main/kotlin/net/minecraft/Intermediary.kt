// Stand-in for Minecraft 1.21.1 (not the real game): Fabric intermediary class names as aliases of the mojmap classes.
// class_2591 (BlockEntityType) and class_1761 (CreativeModeTab) are real Java classes beside this file, because
// their nested builders are named through them and a typealias cannot qualify a nested class.
package net.minecraft

typealias class_1657 = net.minecraft.world.entity.player.Player
typealias class_1661 = net.minecraft.world.entity.player.Inventory
typealias class_1703 = net.minecraft.world.inventory.AbstractContainerMenu
typealias class_1799 = net.minecraft.world.item.ItemStack
typealias class_1887 = net.minecraft.world.item.enchantment.Enchantment
typealias class_1890 = net.minecraft.world.item.enchantment.EnchantmentHelper
typealias class_2248 = net.minecraft.world.level.block.Block
typealias class_2338 = net.minecraft.core.BlockPos
typealias class_2378<T> = net.minecraft.core.Registry<T>
typealias class_2561 = net.minecraft.network.chat.Component
typealias class_2960 = net.minecraft.resources.ResourceLocation
typealias class_3222 = net.minecraft.server.level.ServerPlayer
typealias class_3917<T> = net.minecraft.world.inventory.MenuType<T>
typealias class_3929 = net.minecraft.client.gui.screens.MenuScreens
typealias class_5321<T> = net.minecraft.resources.ResourceKey<T>
typealias class_6880<T> = net.minecraft.core.Holder<T>
typealias class_7923 = net.minecraft.core.registries.BuiltInRegistries
typealias class_8710 = net.minecraft.network.protocol.common.custom.CustomPacketPayload
