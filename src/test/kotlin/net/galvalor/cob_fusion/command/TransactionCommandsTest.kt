/*
 * Fuses Pokémon in the example's game through the station's menu, then types the journal commands
 * /cob_fusion recent, player and rollback as its operator and checks the answers in chat, the
 * party, the journal across a restart, its expiry and the enable_commands switch.
 */
package net.galvalor.cob_fusion.command

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import example.Game
import net.galvalor.cob_fusion.GameTest
import net.galvalor.cob_fusion.fusion.CatalystMode
import net.galvalor.cob_fusion.fusion.FusionTransaction
import net.galvalor.cob_fusion.fusion.FusionTransactionManager
import net.galvalor.cob_fusion.fusion.IVStore
import net.galvalor.cob_fusion.menu.FusionMenu
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.UUID

/**
 * One game runs for the whole class, so the party and the journal carry over between tests. Each
 * test catches its own Pokémon and refers to them only by UUID.
 */
class TransactionCommandsTest : GameTest() {
    /** brecher_breeding is loaded, so a fusion passes the donor's breeding restrictions on. */
    override fun prepare() {
        Files.writeString(runDir.resolve("mods.txt"), "brecher_breeding\n")
    }

    private val party get() = Cobblemon.storage.getParty(game.player)
    private val chat get() = game.client.connection.chatLog

    /**
     * The catch command's new Pokémon is found by comparing party UUIDs before and after. Setting
     * every permanent IV to iv makes fusion results predictable.
     */
    private fun catch(iv: Int): Pokemon {
        val before = party.map { it.uuid }
        game.run("catch pikachu 20")
        return party.first { it.uuid !in before }.also { p -> Stats.PERMANENT.forEach { p.setIV(it, iv) } }
    }

    /** Uses the station and fuses with a gold catalyst, as the screen's fuse button asks. */
    private fun fuse(base: Pokemon, donor: Pokemon): FusionTransaction {
        game.run("give cob_fusion:gold_fusion_catalyst")
        game.run("use")
        (game.player.containerMenu as FusionMenu).performFusion(base.uuid, donor.uuid, null, CatalystMode.GOLD, true)
        return FusionTransactionManager.getRecentTransactions(game.server).first { it.pokemon2UUID == donor.uuid }
    }

    /**
     * The chat size is recorded before the command runs, so only the lines it added are returned,
     * with the chat prefix stripped.
     */
    private fun answers(command: String): List<String> =
        chat.size.let { n -> game.run(command); chat.drop(n).map { it.removePrefix("[chat] ") } }

    private fun answer(command: String): String = answers(command).last()

    @Test
    @Tag("loader")
    fun `recent and player list the fusions and rollback of the latest returns its donor`() {
        val base = catch(0)
        val first = fuse(base, catch(10))
        val donor = catch(20)
        // Fusing the same base again makes second the latest fusion for that base, which is the
        // only one rollback accepts.
        val second = fuse(base, donor)
        val recent = answers("/cob_fusion recent")
        assertTrue(recent.containsAll(listOf("Recent fusion transactions:", "- ${first.id}: Player ${Game.PLAYER_ID}", "- ${second.id}: Player ${Game.PLAYER_ID}")), "$recent")
        val listed = answers("/cob_fusion player Player")
        assertTrue(listed.containsAll(listOf("Fusion transactions for Player:", "- ${first.id}", "- ${second.id}")), "$listed")
        assertEquals(
            "Rollback successful: Changed base Pokemon fields were restored and the consumed donor was returned without its previously returned held item.",
            answer("/cob_fusion rollback ${second.id}")
        )
        assertNotNull(party.get(donor.uuid))
        // Undoing second leaves the base with the IVs that the first fusion produced.
        assertEquals(first.resultIVs, IVStore.from(base.ivs))
    }

    @Test
    fun `rollback answers unknown, conflicting, offline and missing transactions, then undoes a breeding change`() {
        val base = catch(0)
        val first = fuse(base, catch(10))
        val latest = fuse(base, catch(20).also { it.persistentData.putBoolean("brecher_breeding:sterile", true) })
        val unknown = UUID.randomUUID()
        // A random player UUID is never online, which gives the online message. The missing entry
        // uses the real player, but its base UUID is in neither the party nor the PC.
        val offline = latest.copy(id = UUID.randomUUID(), playerUUID = UUID.randomUUID(), pokemon1UUID = UUID.randomUUID())
        val missing = offline.copy(id = UUID.randomUUID(), playerUUID = Game.PLAYER_ID)
        listOf(offline, missing).forEach { FusionTransactionManager.recordTransaction(it, game.server) }
        // A gold catalyst keeps the higher of each IV, so after the latest fusion the base's HP is
        // 20. Setting it to 5 makes latest conflict, and first stays blocked because it is not the
        // latest.
        base.setIV(Stats.HP, 5)
        mapOf(
            unknown to "Transaction not found: $unknown",
            first.id to "Rollback conflict: A newer fusion for this base Pokemon must be rolled back first.",
            latest.id to "Rollback conflict: The base Pokemon changed after this fusion; rollback was not applied.",
            offline.id to "Player must be online to rollback fusion",
            missing.id to "Base Pokemon (${missing.pokemon1UUID}) not found in party or PC",
        ).forEach { (id, message) -> assertEquals(message, answer("/cob_fusion rollback $id")) }

        // The base inherited the sterile flag from the latest donor.
        base.setIV(Stats.HP, 20)
        // With HP back at 20 the base matches latest's result again, so this rollback goes through
        // and removes the inherited flag.
        answer("/cob_fusion rollback ${latest.id}")
        assertFalse(base.persistentData.contains("brecher_breeding:sterile"), chat.last())
    }

    @Test
    fun `the journal survives a restart and refuses then prunes entries older than expiry_minutes`() {
        val base = catch(0)
        val kept = fuse(base, catch(10))
        // The copy is dated 30 minutes earlier and uses its own base UUID, so it does not become
        // the latest fusion for base.
        val old = kept.copy(id = UUID.randomUUID(), pokemon1UUID = UUID.randomUUID(), timestamp = kept.timestamp - 30 * 60_000)
        FusionTransactionManager.recordTransaction(old, game.server)
        // Restarting in the same run folder shows that both entries are reloaded from the saved
        // journal.
        game.quit()
        game = Game.start(game.loader, runDir, System.out)
        val recent = answers("/cob_fusion recent")
        assertTrue(recent.containsAll(listOf("- ${kept.id}: Player ${Game.PLAYER_ID}", "- ${old.id}: Player ${Game.PLAYER_ID}")), "$recent")

        // With a 10-minute window, the 30-minute-old entry is refused as expired. The second
        // attempt reports it as not found, which shows the entry was pruned.
        configure("expiry_minutes" to 10)
        assertEquals("Transaction has expired. Rollback window was 10 minutes.", answer("/cob_fusion rollback ${old.id}"))
        assertEquals("Transaction not found: ${old.id}", answer("/cob_fusion rollback ${old.id}"))
        // The window is widened back, because the game and its config are shared with the class's
        // other tests.
        configure("expiry_minutes" to 60)
    }

    @Test
    fun `with enable_commands false only reload remains`() {
        // Disabling commands leaves reload as the only command sent to the client, so recent fails
        // to parse. The text from " at " onward is dropped because it gives the parse position.
        configure("enable_commands" to false)
        assertEquals(listOf("/cob_fusion reload"), game.client.connection.commands)
        assertEquals("Incorrect argument for command", answer("/cob_fusion recent").substringBefore(" at "))
        configure("enable_commands" to true)
    }
}
