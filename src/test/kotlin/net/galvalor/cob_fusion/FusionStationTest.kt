/*
 * Gives the example's player catalysts and uses the placed fusion station: the catalyst shows its
 * name and tooltip, and the station opens a FusionMenu on the server and the same one, with its
 * screen, on the client.
 */
package net.galvalor.cob_fusion

import net.galvalor.cob_fusion.menu.FusionMenu
import net.minecraft.client.gui.screens.inventory.MenuAccess
import net.minecraft.world.item.Item
import net.minecraft.world.item.TooltipFlag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

@Tag("loader")
class FusionStationTest : GameTest() {
    @Test
    fun `a given catalyst shows its name and tooltip`() {
        game.run("give cob_fusion:gold_fusion_catalyst 2")
        val stack = game.player.inventory.getItem(0)
        val lines = stack.getTooltipLines(Item.TooltipContext.EMPTY, game.player, TooltipFlag.NORMAL).map { it.string }
        assertEquals(2, stack.count)
        assertEquals(listOf("Gold Fusion Catalyst", "Fuses all IVs: the base keeps the higher of each"), lines)
    }

    @Test
    fun `using the station opens the fusion menu on the server and the client`() {
        game.run("use")
        val serverMenu = game.player.containerMenu as FusionMenu
        val clientMenu = game.client.player!!.containerMenu as FusionMenu
        assertEquals(serverMenu.containerId, clientMenu.containerId)
        assertSame(clientMenu, (game.client.screen as MenuAccess<*>).menu)
    }
}
