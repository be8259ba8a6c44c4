/*
 * The rules the fusion jobs rest on: the validator's rules as the config sets them, the donor's
 * held item dropped from a full inventory, each catalyst's effect, the commit's rollback of the steps it started, the request gate's rates, the
 * validation retries and the breeding inheritance.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import net.galvalor.cob_fusion.GameTest
import net.galvalor.cob_fusion.network.FusionPayloads
import net.galvalor.cob_fusion.network.FusionRequestGate
import net.galvalor.cob_fusion.network.ValidationRetryPolicy
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.UUID

class FusionRulesTest : GameTest() {
    @Test
    fun `the validator applies the rules the config turns on`() {
        // The defaults are read once; each case restores them first, so one case's settings never
        // carry into the next.
        val defaults = Files.readString(configPath)
        // Builds unowned Pokémon that are never in the party; the validator is called on them
        // directly.
        fun mon(name: String, level: Int = 20, shiny: Boolean = false) =
            PokemonSpecies.getByName(name)!!.create(level).also { it.shiny = shiny }
        // A Pokémon already fused once, to reach the limit of 1 set in its case.
        val fused = mon("pikachu").also { it.persistentData.putInt("brecher_fusion_count", 1) }
        // Lifts the species rule so that later cases can pair different species and reach the rule
        // they test.
        val any = "species_compatibility" to "\"any\""
        // Each case gives the settings to write, the pair and the expected message, or "valid";
        // for example 20 and 30 differ by 10, over the allowed 5, and the level-25 minimum names
        // Pikachu at level 20.
        val cases = listOf(
            Triple(listOf(), mon("pikachu") to mon("eevee"), "Both Pokémon must be the same species."),
            Triple(listOf("species_compatibility" to "\"evolutionary_line\""), mon("pikachu") to mon("pichu"), "valid"),
            Triple(listOf("species_compatibility" to "\"evolutionary_line\""), mon("pikachu") to mon("eevee"), "Both Pokémon must be in the same evolution line."),
            Triple(listOf("species_compatibility" to "\"egg_group\""), mon("pikachu") to mon("ditto"), "valid"),
            Triple(listOf("species_compatibility" to "\"egg_group\""), mon("pichu") to mon("ditto"), "Both Pokémon must share an egg group."),
            Triple(listOf("min_pokemon_level" to "25"), mon("pikachu", 30) to mon("pikachu", 20), "Pikachu must be at least level 25."),
            Triple(listOf("max_level_difference" to "5"), mon("pikachu", 20) to mon("pikachu", 30), "The level difference may be at most 5 (it is 10)."),
            Triple(listOf(any, "same_type_required" to "true"), mon("pikachu") to mon("eevee"), "Both Pokémon must share a type."),
            Triple(listOf("max_fusions_per_pokemon" to "1"), fused to mon("pikachu"), "Pikachu has reached its fusion limit."),
            Triple(listOf(any, "allow_legendary" to "false"), mon("pikachu") to mon("mewtwo"), "Legendary Pokémon cannot be fused."),
            Triple(listOf(any, "prevent_starters" to "true"), mon("bulbasaur") to mon("pikachu"), "Starter Pokémon cannot be fused."),
            Triple(listOf(any, "prevent_ultra_beasts" to "true"), mon("pikachu") to mon("nihilego"), "Ultra Beasts cannot be fused."),
            Triple(listOf(any, "prevent_paradox" to "true"), mon("pikachu") to mon("greattusk"), "Paradox Pokémon cannot be fused."),
            Triple(listOf("allow_shiny" to "false"), mon("pikachu") to mon("pikachu", shiny = true), "Shiny Pokémon cannot be fused."),
        )
        for ((settings, pair, expected) in cases) {
            Files.writeString(configPath, defaults)
            configure(*settings.toTypedArray())
            // The player is passed in alongside the pair; the expected text is compared with
            // "valid" or the rule's message.
            val result = FusionValidator.validate(pair.first, pair.second, game.player)
            assertEquals(expected, if (result.isValid) "valid" else result.message.string, "$settings")
        }
    }

    @Test
    fun `the donor's held item is dropped at the player when the inventory is full`() {
        repeat(2) { game.catchPokemon("pikachu", 20, false) }
        val (base, donor) = Cobblemon.storage.getParty(game.player).toList()
        // HP 0 on the base and 31 on the donor make the gold fusion change something, so it
        // commits.
        base.setIV(Stats.HP, 0)
        donor.setIV(Stats.HP, 31)
        donor.swapHeldItem(ItemStack(item("small_pokemon_soul")), false)
        // Fills every main inventory slot with full stacks of catalysts: using one leaves 63
        // behind, so no slot is free and the returned soul must be dropped.
        game.player.inventory.items.replaceAll { ItemStack(item("gold_fusion_catalyst"), 64) }
        game.run("use")
        // The menu id is read from the server player's open menu, not the client's.
        FusionPayloads.sendPerformFusion(game.player.containerMenu.containerId, base.uuid, donor.uuid, -1, CatalystMode.GOLD, true)
        game.settle()
        // The drop notice comes before the completion message.
        assertEquals(
            listOf("Your inventory is full; [Small Pokémon Soul] was dropped at your feet.", "Fusion complete! Pikachu grew stronger."),
            game.client.connection.chatLog.takeLast(2).map { it.removePrefix("[chat] ") },
        )
        // The soul is the only item entity in the overworld.
        assertEquals(listOf(item("small_pokemon_soul")), game.server.overworld().allEntities.filterIsInstance<ItemEntity>().map { it.item.item })
    }

    private fun item(path: String) = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cob_fusion", path))!!

    @Test
    fun `gold takes the higher of each IV and the shine, iron raises and corrupted lowers the chosen IV`() {
        // Gold takes 15, 20, 5, 31, 9 and 12 and the donor's shine; iron lifts the chosen HP from
        // 10 to the donor's 15; corrupted drops the chosen Attack from 20 to the donor's 3;
        // neither takes the shine.
        val base = IVStore(10, 20, 5, 31, 0, 12)
        val donor = IVStore(15, 3, 5, 30, 9, 12)
        assertEquals(FusionPreview(IVStore(15, 20, 5, 31, 9, 12), true), FusionLogic.preview(base, false, donor, true, CatalystMode.GOLD, null))
        assertEquals(FusionPreview(IVStore(15, 20, 5, 31, 0, 12), false), FusionLogic.preview(base, false, donor, true, CatalystMode.IRON, Stats.HP))
        assertEquals(FusionPreview(IVStore(10, 3, 5, 31, 0, 12), false), FusionLogic.preview(base, false, donor, true, CatalystMode.CORRUPTED, Stats.ATTACK))
        // Iron on Attack with the donor's 3 under the base's 20 changes nothing, so wouldChange is
        // false.
        assertEquals(false, FusionLogic.wouldChange(base, false, donor, false, CatalystMode.IRON, Stats.ATTACK))
    }

    @Test
    fun `a failing commit step undoes the started steps in reverse order`() {
        // The forward steps in order, then the restore steps in the order they always run.
        val forward = "consumeCatalyst applyBaseMutation removeDonor returnDonorHeldItem"
        val restore = "restoreBaseIVs restoreBaseShiny restoreBaseTracking restoreDonor restoreCatalyst"
        // Each case names the failing step, whether the fusion consumes the donor, and the
        // expected reason and call trace. A failed catalyst only restores the catalyst; a failed
        // journal is discarded before the restores; without donor consumption the donor steps and
        // restoreDonor never run; "" matches no step, so the commit succeeds.
        val cases = listOf(
            Triple("consumeCatalyst", true, "CATALYST_UNAVAILABLE: consumeCatalyst restoreCatalyst"),
            Triple("removeDonor", true, "DONOR_REMOVAL_FAILED: consumeCatalyst applyBaseMutation removeDonor $restore"),
            Triple("returnDonorHeldItem", true, "HELD_ITEM_RETURN_FAILED: $forward $restore"),
            Triple("recordJournal", true, "EFFECT_EXCEPTION: $forward recordJournal discardJournal $restore"),
            Triple("applyBaseMutation", false, "EFFECT_EXCEPTION: consumeCatalyst applyBaseMutation restoreBaseIVs restoreBaseShiny restoreBaseTracking restoreCatalyst"),
            Triple("", false, "Success: consumeCatalyst applyBaseMutation recordJournal"),
        )
        for ((failing, consumesDonor, expected) in cases) {
            val effects = RecordingEffects(failing, consumesDonor)
            val result = FusionCommitCoordinator.commit(effects)
            // Failures are compared by the name of their reason; any other result counts as
            // "Success".
            val outcome = if (result is FusionCommitResult.Failure) result.reason.name else "Success"
            assertEquals(expected, "$outcome: ${effects.calls.joinToString(" ")}")
        }
    }

    /** Records each step; the failing one returns false, or throws when it returns nothing. */
    private class RecordingEffects(private val failing: String, override val consumesDonor: Boolean) : FusionCommitEffects {
        /**
         * Every step appends its name here in call order, and that order is what the cases
         * compare.
         */
        val calls = mutableListOf<String>()
        private fun step(name: String): Boolean {
            calls += name
            // Only the step named as failing reports false.
            return name != failing
        }
        /**
         * For the steps that return nothing, a false step becomes an IllegalStateException thrown
         * by check.
         */
        private fun action(name: String) = check(step(name)) { "$name failed" }
        override fun consumeCatalyst() = step("consumeCatalyst")
        override fun applyBaseMutation() = action("applyBaseMutation")
        override fun removeDonor() = step("removeDonor")
        override fun returnDonorHeldItem() = step("returnDonorHeldItem")
        override fun recordJournal() = action("recordJournal")
        override fun discardJournal() = action("discardJournal")
        override fun restoreBaseIVs() = action("restoreBaseIVs")
        override fun restoreBaseShiny() = action("restoreBaseShiny")
        override fun restoreBaseTracking() = action("restoreBaseTracking")
        override fun restoreDonor() = action("restoreDonor")
        override fun restoreCatalyst() = action("restoreCatalyst")
    }

    @Test
    fun `the request gate lets a burst through, then one request per refill interval`() {
        // Times are in nanoseconds. Validation allows a burst of 32 and then one every 100_000_000
        // ns; perform allows 3 and then one every 1_000_000_000 ns.
        val gate = FusionRequestGate()
        assertEquals(32, (1..40).count { gate.tryAcquireValidation(0) })
        // One nanosecond before the interval is refused, the interval itself admits one, and a
        // second request at the same time is refused again.
        assertEquals(listOf(false, true, false), listOf(99_999_999L, 100_000_000L, 100_000_000L).map { gate.tryAcquireValidation(it) })
        assertEquals(3, (1..5).count { gate.tryAcquirePerform(0) })
        assertEquals(listOf(false, true, false), listOf(999_999_999L, 1_000_000_000L, 1_000_000_000L).map { gate.tryAcquirePerform(it) })
    }

    @Test
    fun `validation is retried twice, 20 ticks apart, then expires, and a change of pair stops it`() {
        // From tick 0 the retries come at ticks 20 and 40, the pair expires at 60, and nothing is
        // answered afterwards.
        val policy = ValidationRetryPolicy()
        val (base, donor) = UUID.randomUUID() to UUID.randomUUID()
        policy.begin(base, donor, 0)
        assertEquals("NONE RETRY NONE RETRY EXPIRE NONE", listOf(19L, 20, 39, 40, 60, 80).joinToString(" ") { policy.tick(base, donor, it, true).name })
        policy.begin(base, donor, 0)
        // A different donor stops the retry, and the original donor at tick 20 then gets NONE too,
        // so the retry does not resume.
        assertEquals("NONE NONE", listOf(UUID.randomUUID(), donor).joinToString(" ") { policy.tick(base, it, 20, true).name })
    }

    @Test
    fun `breeding restrictions are inherited only with brecher_breeding loaded and change only unset flags`() {
        val sterile = CompoundTag().apply { putBoolean("brecher_breeding:sterile", true) }
        val neutered = CompoundTag().apply { putBoolean("neutered", true) }
        // With brecher_breeding not loaded nothing is inherited, whatever the tags hold.
        assertEquals(FusionBreedingRestrictions.NONE, FusionBreedingRestrictions.inherit(sterile, neutered, false))
        // Combines the sterile flag and the neutered key into one set of restrictions, where
        // neutered appears as doNotBreed.
        val both = FusionBreedingRestrictions.inherit(sterile, neutered, true)
        assertEquals(FusionBreedingRestrictions(sterile = true, doNotBreed = true), both)
        // Against a tag that already has the sterile flag, the change writes only the neutered
        // key.
        assertEquals(setOf("neutered"), both.changesTo(sterile)!!.toNBT().allKeys)
    }
}
