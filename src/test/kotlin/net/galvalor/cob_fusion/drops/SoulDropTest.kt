/*
 * Defeats wild Pokémon as the example's player after editing the soul-drop config and reloading
 * it: the drops picked up are souls tiered by base stats with their tooltips, none when disabled;
 * Looting on the held item counts, and a kill by no one or a fake player drops nothing when a
 * player kill is required.
 */
package net.galvalor.cob_fusion.drops

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.galvalor.cob_fusion.FusionRegistries
import net.galvalor.cob_fusion.GameTest
import net.minecraft.core.registries.Registries
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.item.enchantment.Enchantments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.UUID

@Tag("loader")
class SoulDropTest : GameTest() {
    @Test
    fun `defeated Pokemon drop souls tiered by base stats, and none when disabled`() {
        // Each configure call edits the config and reloads it; a chance of 1.0 makes every kill
        // drop, and the tier method is a TOML string, hence the inner quotes.
        configure("enabled" to true, "base_chance" to 1.0, "tier_method" to "\"bst\"")
        game.run("defeat magikarp 10")
        game.run("defeat mewtwo 70")
        configure("enabled" to false)
        // The disabled kill must add nothing, so only the two earlier souls appear below.
        game.run("defeat mewtwo 70")
        // Gathers the tooltip lines of every non-empty stack in slot order; each soul gives its
        // name and one description line, so a third soul or any other item would lengthen the
        // list.
        val lines = game.player.inventory.items.filter { !it.isEmpty }
            .flatMap { it.getTooltipLines(Item.TooltipContext.EMPTY, game.player, TooltipFlag.NORMAL).map { l -> l.string } }
        assertEquals(
            listOf(
                "Small Pokémon Soul", "Dropped by a defeated Pokémon",
                "Giant Pokémon Soul", "Dropped by an exceptional defeated Pokémon",
            ),
            lines,
        )
    }

    @Test
    fun `Looting on the held item raises the chance and only a real player's kill counts when required`() {
        // With a base of 0 and no level scaling, Looting is the only source: level 2 × 0.5 = 1.0,
        // a certain drop, while no Looting means none.
        configure("enabled" to true, "player_kill_required" to true, "base_chance" to 0.0, "scale_with_level" to false, "looting_bonus" to 0.5)
        val looting = game.player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING)
        assertEquals(0, drops(game.player))
        // The enchanted catalyst goes in the off hand, and the second assertion shows its Looting
        // still counts.
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(FusionRegistries.GOLD_FUSION_CATALYST.get()).apply { enchant(looting, 2) })
        assertEquals(1, drops(game.player))
        configure("base_chance" to 1.0)
        // With the chance at 1.0, neither a kill by no one nor one by a fake player drops anything
        // while a player kill is required.
        assertEquals(listOf(0, 0), listOf(drops(null), drops(fakePlayer())))
        configure("player_kill_required" to false)
        assertEquals(1, drops(null))
    }

    /**
     * Creates a level 10 wild Eevee in the overworld and counts the stacks its defeat returns,
     * rather than what reaches the inventory.
     */
    private fun drops(attacker: LivingEntity?): Int {
        val wild = PokemonEntity(game.server.overworld(), PokemonSpecies.getByName("eevee")!!.create(10))
        return wild.defeat(attacker).size
    }

    /**
     * The loader property picks the FakePlayer type of the running platform.
     */
    private fun fakePlayer(): LivingEntity = if (System.getProperty("loader") == "fabric") {
        net.fabricmc.fabric.api.entity.FakePlayer.get(game.server.overworld())
    } else {
        net.neoforged.neoforge.common.util.FakePlayer(game.server.overworld(), UUID.randomUUID(), "fake")
    }
}
