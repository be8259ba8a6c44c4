/*
 * Implements the FusionPlatform interface with Fabric and game calls. It covers the config
 * location, mod checks, fake-player detection, registration into built-in registries under the
 * cob_fusion namespace, and creation of the block entity, creative tab and menu types. Menus open
 * through an extended factory that sends the block position to the client, where createMenuType's
 * factory rebuilds FusionMenu from it. Networking forwards to Fabric's client and server send
 * calls.
 */
package net.galvalor.cob_fusion.platform

import net.fabricmc.fabric.api.entity.FakePlayer
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_1761
import net.minecraft.class_1799
import net.minecraft.class_1887
import net.minecraft.class_1890
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_2378
import net.minecraft.class_2561
import net.minecraft.class_2591
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_5321
import net.minecraft.class_6880
import net.minecraft.class_7923
import net.minecraft.class_8710
import net.galvalor.cob_fusion.FabricFusionClient
import net.galvalor.cob_fusion.block.FusionBlockEntity
import net.galvalor.cob_fusion.menu.FusionMenu
import java.nio.file.Path
import java.util.function.Supplier

@Suppress("MemberVisibilityCanBePrivate", "ProtectedMemberInFinalClass")
class FabricFusionPlatform : FusionPlatform {
    override val configDirectory: Path
        get() = FabricLoader.getInstance().configDir

    override fun isModLoaded(id: String): Boolean = FabricLoader.getInstance().isModLoaded(id)

    override fun isFakePlayer(player: class_1657): Boolean = player is FakePlayer

    override fun enchantmentLevel(stack: class_1799, enchantment: class_6880<class_1887>): Int {
        return class_1890.method_8225(enchantment, stack)
    }

    override fun <T : Any?, V : T> register(
        registry: class_5321<out class_2378<T>>,
        id: String,
        factory: Supplier<V>
    ): Supplier<V> {
        // Finds the built-in registry named by the key's location; the unchecked cast relies on
        // that registry holding T.
        val builtInRegistry = class_7923.field_41167.method_10223(registry.method_29177()) as class_2378<T>
        // Registration is immediate and calls factory once, so id "core" is registered as
        // cob_fusion:core. The returned Supplier always yields this same instance.
        val value = class_2378.method_10230(builtInRegistry, class_2960.method_60655("cob_fusion", id), factory.get())
        @Suppress("RedundantSamConstructor")
        return Supplier { value }
    }

    override fun createBlockEntityType(block: class_2248): class_2591<FusionBlockEntity> {
        // ::FusionBlockEntity serves as the constructor for entities of this type, bound to the
        // single given block.
        return class_2591.class_2592.method_20528(::FusionBlockEntity, block).method_11034(null)
    }

    override fun creativeTabBuilder(): class_1761.class_7913 = FabricItemGroup.builder()

    override fun createMenuType(): ExtendedScreenHandlerType<FusionMenu, class_2338> {
        // The second argument is the codec for the block position sent at opening; the client
        // passes the decoded position to FusionMenu.create as data.
        return ExtendedScreenHandlerType<FusionMenu, class_2338>(
            { syncId, inventory, data -> FusionMenu.create(syncId, inventory, data) },
            class_2338.field_48404
        )
    }

    override fun openMenu(player: class_3222, entity: FusionBlockEntity, pos: class_2338) {
        player.method_17355(object : ExtendedScreenHandlerFactory<class_2338> {
            // This position is what the client receives as data in createMenuType's factory, while
            // the title and the server-side menu come from the block entity.
            override fun getScreenOpeningData(player: class_3222): class_2338 = pos
            override fun method_5476(): class_2561 = entity.method_5476()
            override fun createMenu(id: Int, inventory: class_1661, player: class_1657): class_1703 {
                return entity.createMenu(id, inventory, player)
            }
        })
    }

    override fun sendToServer(payload: class_8710) = FabricFusionClient.sendToServer(payload)

    override fun sendToPlayer(player: class_3222, payload: class_8710) {
        ServerPlayNetworking.send(player, payload)
    }
}
