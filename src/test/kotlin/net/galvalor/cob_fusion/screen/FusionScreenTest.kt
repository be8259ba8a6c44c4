/*
 * Plays the fusion screen through the example's game: the party is a Pikachu with all IVs 0 (so a
 * gold fusion always changes it), an Eevee and a second Pikachu. Every test reopens the station,
 * which starts with the first two as base and donor, and finds what it clicks by its UI key.
 */
package net.galvalor.cob_fusion.screen

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.nio.file.Files
import java.util.UUID
import net.galvalor.brecher_core.client.DeclarativeMenuScreen
import net.galvalor.brecher_core.ui.UiKey
import net.galvalor.cob_fusion.GameTest
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.menu.FusionMenu.ClientValidationStatus.INVALID
import net.galvalor.cob_fusion.menu.FusionMenu.ClientValidationStatus.VALID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/**
 * Drives the game through text commands given to game.run and checks the fusion screen by reading
 * node rectangles back from the open DeclarativeMenuScreen. catchParty fills the party once and
 * keeps its UUIDs, which every test indexes. bounds finds a node by UI key and gives null when it
 * is absent. click sends a click at that node's centre. answer reads the client menu's latest
 * validation as a base, donor and status triple.
 */
class FusionScreenTest : GameTest() {
    private lateinit var party: List<UUID>

    @BeforeAll
    fun catchParty() {
        val store = Cobblemon.storage.getParty(game.player)
        store.add(PokemonSpecies.getByName("pikachu")!!.create(20).apply { Stats.PERMANENT.forEach { setIV(it, 0) } })
        game.run("catch eevee 20")
        game.run("catch pikachu 22")
        // Maps in the party's iteration order, so party[0], party[1] and party[2] are the first
        // Pikachu, the Eevee and the second Pikachu.
        party = store.map { it.uuid }
    }

    @Tag("loader")
    @Test
    fun `use opens the fusion screen with both party grids, the catalysts and the perform button`() {
        game.run("use")
        // Each of the three members needs both a base and a donor entry, so ten keys are checked
        // in all.
        val keys = party.flatMap { listOf("fusion:party:base:$it", "fusion:party:donor:$it") } +
            listOf("fusion:catalyst:gold", "fusion:catalyst:iron", "fusion:catalyst:corrupted", "fusion:perform")
        // The key is passed as the failure message, so a failing run names the node that is
        // absent.
        keys.forEach { assertNotNull(bounds(it), it) }
        val shot = runDir.resolve("screen.png")
        game.run("screenshot $shot")
        assertTrue(Files.size(shot) > 0)
    }

    @Test
    fun `clicking a party entry selects it, and only a valid answer opens the stats view`() {
        game.run("use")
        // With the starting pair of the first Pikachu and the Eevee, choosing iron yields INVALID,
        // and the stats view stays closed.
        click("fusion:catalyst:iron")
        click("fusion:result:view:stats")
        assertEquals(Triple(party[0], party[1], INVALID), answer())
        assertNull(bounds("fusion:stat:hp"))

        // Keeping the first Pikachu as base but switching the donor to the second Pikachu, with
        // iron still chosen, turns the answer VALID.
        click("fusion:party:donor:${party[2]}")
        click("fusion:result:view:stats")
        assertEquals(Triple(party[0], party[2], VALID), answer())
        assertNotNull(bounds("fusion:stat:hp"))
    }

    @Tag("loader")
    @Test
    fun `perform asks to confirm the donor's consumption in a modal that escape and cancel close`() {
        game.run("use")
        // Kept so that each close can be checked to leave this same screen open rather than
        // closing or replacing it.
        val screen = game.client.screen
        // The catalyst reaches the open screen only through the client ticker's refresh.
        game.run("give cob_fusion:gold_fusion_catalyst 1")
        game.run("tick")
        click("fusion:party:donor:${party[2]}")
        // 256 is GLFW's escape key code, so the loop opens the modal twice and closes it once by
        // escape and once by cancel.
        for (close in listOf({ game.run("key 256") }, { click("fusion:confirm:cancel") })) {
            click("fusion:perform")
            assertNotNull(bounds("fusion:confirm:accept"))
            close()
            assertNull(bounds("fusion:confirm:accept"))
            assertSame(screen, game.client.screen)
        }
    }

    private fun bounds(key: String) = (game.client.screen as DeclarativeMenuScreen<*>).nodeBounds(UiKey.of(key))

    private fun click(key: String) {
        // Throws if no node has the key, which fails the test.
        val b = bounds(key)!!
        // Bounds read as x, y, width, height, so this clicks the centre: for [10, 20, 40, 16] it
        // clicks 30, 28.
        game.run("click ${b[0] + b[2] / 2} ${b[1] + b[3] / 2}")
    }

    /**
     * Throws if the client has no validation answer yet.
     */
    private fun answer() = (game.client.player!!.containerMenu as FusionMenu).clientValidation!!
        .let { Triple(it.baseUuid, it.donorUuid, it.status) }
}
