/*
 * Starts the mod through the example's game on the loader named by the "loader" property, as the
 * console does, and checks what the start leaves behind: the content in the registries, the
 * default config file, the commands the player is sent and the core initialization.
 */
package net.galvalor.cob_fusion

import com.cobblemon.mod.common.api.events.CobblemonEvents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.nio.file.Files

@Tag("loader")
class LoaderStartTest : GameTest() {
    @Test
    fun `start registers the content, writes the config, sends the commands and initializes once`() {
        assertNotNull(BuiltInRegistries.BLOCK.get(id("fusion_station")))
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("fusion_station")))
        assertNotNull(BuiltInRegistries.MENU.get(id("fusion_menu")))
        val tabItems = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("fusion"))!!.displayItems
            .map { BuiltInRegistries.ITEM.getKey(it.item)!!.path }
        assertEquals(
            listOf(
                "fusion_station", "gold_fusion_catalyst", "iron_fusion_catalyst", "corrupted_fusion_catalyst",
                "small_pokemon_soul", "medium_pokemon_soul", "large_pokemon_soul", "giant_pokemon_soul",
            ),
            tabItems,
        )
        assertTrue(Files.readString(configPath).contains("[soul_drops]"))
        assertTrue("/cob_fusion reload" in game.client.connection.commands)
        assertEquals(1, CobblemonEvents.LOOT_DROPPED.subscriberCount())
    }

    private fun id(path: String) = ResourceLocation.fromNamespaceAndPath("cob_fusion", path)
}
