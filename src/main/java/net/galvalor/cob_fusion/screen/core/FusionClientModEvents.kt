/*
 * Wires up client-side events: install registers a screen factory for the fusion menu type on the
 * mod bus, and forwards every post-phase client tick to FusionUiClientTicker through the global
 * NeoForge bus.
 */
package net.galvalor.cob_fusion.screen.core

import net.minecraft.client.gui.screens.MenuScreens
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent
import net.neoforged.neoforge.common.NeoForge
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.FusionRegistries

object FusionClientModEvents {
    fun install(modBus: IEventBus) {
        modBus.addListener(::registerMenuScreens)
        // Client tick events are posted on the game bus, not the mod bus, so this listener is
        // added there.
        NeoForge.EVENT_BUS.addListener { _: ClientTickEvent.Post ->
            FusionUiClientTicker.onClientTick()
        }
    }

    private fun registerMenuScreens(event: RegisterMenuScreensEvent) {
        BrecherCobblemonFusion.LOGGER.info("Registering Brecher Core fusion menu screen")
        event.register(
            FusionRegistries.FUSION_MENU_TYPE.get(),
            MenuScreens.ScreenConstructor { menu, inventory, title ->
                FusionCoreScreen.create(menu, inventory, title)
            }
        )
    }
}
