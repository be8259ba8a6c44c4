/*
 * Plays the fusion jobs through the example's game, the way the screen drives them: the client's
 * FusionPayloads senders, the server's payload handlers and FusionMenu, then game.settle().
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import net.galvalor.cob_fusion.GameTest
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.network.FusionPayloads
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

@Tag("loader")
class FusionJobsTest : GameTest() {
    /**
     * A getter, so each use fetches the player's party from storage again.
     */
    private val party get() = Cobblemon.storage.getParty(game.player)

    /**
     * Empties the party and the inventory after each test; catch() takes the newest Pokémon as the
     * last in the party, and inventory() must see only what the test gave.
     */
    @AfterEach
    fun clearPartyAndInventory() {
        // Copies the party before removing from it, so the loop does not iterate the storage it
        // changes.
        party.toList().forEach { party.remove(it) }
        game.player.inventory.items.replaceAll { ItemStack.EMPTY }
    }

    @Test
    fun `validation answers the pair as valid or with the rule's message`() {
        val (pikachu, otherPikachu, eevee) = listOf("pikachu", "pikachu", "eevee").map { catch(it) }
        val menu = open()
        // Pairs the first Pikachu with a second one, which is valid, and then with Eevee, which
        // breaks the default same-species rule.
        val answers = listOf(otherPikachu, eevee).map { donor ->
            menu.beginValidation(pikachu.uuid, donor.uuid)
            FusionPayloads.sendValidateSelection(menu.containerId, pikachu.uuid, donor.uuid)
            game.settle()
            // A valid answer has an empty message, so trimming turns "VALID " into "VALID".
            menu.clientValidation!!.let { "${it.status} ${it.message.string}".trim() }
        }
        assertEquals(listOf("VALID", "INVALID Both Pokémon must be the same species."), answers)
    }

    @Test
    fun `a gold fusion raises the base and takes the catalyst and donor, returning its item`() {
        // The six IVs are given in FusionLogic.STAT_ORDER, as catch() applies them.
        val base = catch("pikachu", listOf(10, 20, 5, 31, 0, 12))
        val donor = catch("pikachu", listOf(15, 3, 5, 30, 9, 12), shiny = true)
        // The donor holds a soul, so the test can check that the fusion hands the held item back
        // to the player.
        donor.swapHeldItem(ItemStack(item("small_pokemon_soul")), false)
        game.run("give cob_fusion:gold_fusion_catalyst 1")
        val menu = open()
        FusionPayloads.sendPerformFusion(menu.containerId, base.uuid, donor.uuid, -1, CatalystMode.GOLD, true)
        game.settle()
        // Gold keeps the higher of each pair, 10/15→15, 20/3→20, 5, 31/30→31, 0/9→9, 12, and takes
        // the donor's shine.
        assertEquals("15/20/5/31/9/12 shiny", "${base.ivs}" + if (base.shiny) " shiny" else "")
        assertEquals(listOf(base), party.toList())
        // The catalyst is gone and only the donor's soul remains in the inventory.
        assertEquals(listOf("small_pokemon_soul"), inventory().keys.toList())
        // The base's fusion count is now 1, and the journal holds an entry for it.
        assertEquals(1, base.persistentData.getInt("brecher_fusion_count"))
        assertNotNull(FusionTransactionJournal.get(game.server).latestForBase(base.uuid))
        assertEquals("[chat] Fusion complete! Pikachu grew stronger.", game.client.connection.chatLog.last())
        // A successful fusion leaves the client with no screen open.
        assertNull(game.client.screen)
    }

    @Test
    fun `a commit step that fails is rolled back and the player is told`() {
        val base = catch("pikachu", listOf(10, 10, 10, 10, 10, 10))
        val donor = catch("pikachu", listOf(20, 20, 20, 20, 20, 20))
        game.run("give cob_fusion:iron_fusion_catalyst 1")
        val menu = open()
        // The party storage fails once, as the donor leaves it.
        var failed = false
        // Throws on the first party change after which the donor is missing, which is its removal;
        // the flag keeps the restore's later changes from failing too.
        party.setChangeListener {
            if (!failed && party.get(donor.uuid) == null) {
                failed = true
                error("storage offline")
            }
        }
        // The finally detaches the listener even if the fusion call throws, so it cannot fail
        // later party changes.
        try {
            menu.beginValidation(base.uuid, donor.uuid)
            // Iron with stat index 0, the first stat of FusionLogic.STAT_ORDER, which the donor's
            // 20 would raise.
            FusionPayloads.sendPerformFusion(menu.containerId, base.uuid, donor.uuid, 0, CatalystMode.IRON, true)
            game.settle()
        } finally {
            party.setChangeListener(null)
        }
        // Every step is undone: the IVs, both Pokémon in their party order, the catalyst, the
        // base's data and the journal.
        assertEquals("10/10/10/10/10/10", "${base.ivs}")
        assertEquals(listOf(base.uuid, donor.uuid), party.map { it.uuid })
        assertEquals(mapOf("iron_fusion_catalyst" to 1), inventory())
        assertTrue(base.persistentData.isEmpty)
        assertNull(FusionTransactionJournal.get(game.server).latestForBase(base.uuid))
        // The player learns of the rollback through the menu's validation message.
        assertEquals("The fusion failed and was undone.", menu.clientValidation!!.message.string)
    }

    @Test
    fun `on NeoForge perform requests past the rate are dropped`() {
        // Skips the test unless the game runs on NeoForge.
        assumeTrue(game.loader == "neoforge")
        val base = catch("pikachu", listOf(31, 31, 31, 31, 31, 31))
        val donor = catch("pikachu", listOf(0, 0, 0, 0, 0, 0))
        val menu = open()
        // The wait lets the connection's perform bucket refill, so exactly three of the five
        // requests can be answered.
        Thread.sleep(3_000) // the connection's perform bucket fills again (one a second, three at most)
        val chat = game.client.connection.chatLog.size
        // A base at 31 everywhere cannot be raised by iron, so each accepted request only gets the
        // "would change nothing" answer and no fusion takes place.
        repeat(5) { FusionPayloads.sendPerformFusion(menu.containerId, base.uuid, donor.uuid, 0, CatalystMode.IRON, true) }
        game.settle()
        // Only the chat lines after the count taken above are compared: three answers, the other
        // two requests dropped.
        assertEquals(List(3) { "[chat] This fusion would change nothing." }, game.client.connection.chatLog.drop(chat))
    }

    private fun catch(species: String, ivs: List<Int>? = null, shiny: Boolean = false): Pokemon {
        game.catchPokemon(species, 20, shiny)
        // Takes the newly caught Pokémon as the party's last one and sets each given IV on the
        // stat at the same index of STAT_ORDER.
        return party.last().also { p -> ivs?.forEachIndexed { i, iv -> p.setIV(FusionLogic.STAT_ORDER[i], iv) } }
    }

    /** Uses the station; returns the client's menu. */
    private fun open(): FusionMenu {
        // Uses the station through the console's use verb, which opens the menu the client then
        // holds.
        game.run("use")
        return game.client.player!!.containerMenu as FusionMenu
    }

    private fun item(path: String) = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cob_fusion", path))!!

    /**
     * Maps each item's path to its count; associate keeps the last stack for a repeated item, so
     * two stacks of one item report only one stack's count.
     */
    private fun inventory() = game.player.inventory.items.filter { !it.isEmpty }
        .associate { BuiltInRegistries.ITEM.getKey(it.item)!!.path to it.count }
}
