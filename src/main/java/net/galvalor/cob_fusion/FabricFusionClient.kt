/*
 * Sets up the client side: it binds the fusion menu type to FusionCoreScreen so opening that menu
 * shows the screen, and runs FusionUiClientTicker at the end of every client tick. It also passes
 * validation results from the server to their handler. The companion's sendToServer is the client
 * send path that the platform layer forwards to.
 */
package net.galvalor.cob_fusion

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_3929
import net.minecraft.class_8710
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.network.FusionPayloads
import net.galvalor.cob_fusion.screen.core.FusionCoreScreen
import net.galvalor.cob_fusion.screen.core.FusionUiClientTicker

@Suppress("UNUSED", "MemberVisibilityCanBePrivate")
class FabricFusionClient : ClientModInitializer {
    override fun onInitializeClient() {
        class_3929.method_17542(
            FusionRegistries.FUSION_MENU_TYPE.get()
        ) { menu: FusionMenu, inventory, title -> FusionCoreScreen.create(menu, inventory, title) }

        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick {
            FusionUiClientTicker.onClientTick()
        })

        ClientPlayNetworking.registerGlobalReceiver(FusionPayloads.FusionValidationResultPayload.TYPE) { payload, context ->
            FusionPayloads.FusionValidationResultPayload.handle(payload, context.player())
        }
    }

    companion object {
        /**
         * Kept in this client-only class so Fabric client networking is referenced from here
         * alone.
         */
        internal fun sendToServer(payload: class_8710): Unit = ClientPlayNetworking.send(payload)
    }
}
