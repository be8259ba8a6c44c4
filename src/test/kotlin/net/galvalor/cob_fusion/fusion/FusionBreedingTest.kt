/*
 * Starts the example's game with brecher_breeding listed in the run folder's mods.txt: validation
 * carries the breeding restrictions the pair would pass on, and the fusion sets them on the base.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.Cobblemon
import net.galvalor.cob_fusion.GameTest
import net.galvalor.cob_fusion.menu.FusionMenu
import net.galvalor.cob_fusion.network.FusionPayloads
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.nio.file.Files

@Tag("loader")
class FusionBreedingTest : GameTest() {
    /**
     * Runs before the game starts, so the listed brecher_breeding mod is loaded for this game.
     */
    override fun prepare() {
        Files.writeString(runDir.resolve("mods.txt"), "brecher_breeding\n")
    }

    @Test
    fun `with brecher_breeding loaded the base inherits the donor's breeding restrictions`() {
        game.catchPokemon("pikachu", 20, false)
        game.catchPokemon("pikachu", 20, true)
        // The party holds only these two, in catch order: the first is the base and the second the
        // donor.
        val (base, donor) = Cobblemon.storage.getParty(game.player).toList()
        // Only the donor has the sterile flag, so a flag on the base afterwards can only have come
        // from the fusion.
        donor.persistentData.putBoolean("brecher_breeding:sterile", true)
        game.run("give cob_fusion:gold_fusion_catalyst 1")
        game.run("use")
        val menu = game.client.player!!.containerMenu as FusionMenu
        // Starts validation on the client's menu before sending the request, as the screen does.
        menu.beginValidation(base.uuid, donor.uuid)
        FusionPayloads.sendValidateSelection(menu.containerId, base.uuid, donor.uuid)
        // Lets the server handle the request and its answer reach the client menu before it is
        // read.
        game.settle()
        // Validation already reports the restriction the fusion will pass on, before anything is
        // committed.
        assertEquals(FusionBreedingRestrictions(sterile = true), menu.clientValidation!!.breedingRestrictions)
        // Gold takes the higher of each IV, so no single stat is chosen and the index is −1.
        FusionPayloads.sendPerformFusion(menu.containerId, base.uuid, donor.uuid, -1, CatalystMode.GOLD, true)
        game.settle()
        // After the fusion the base carries the flag it did not have before.
        assertTrue(base.persistentData.getBoolean("brecher_breeding:sterile"))
    }
}
