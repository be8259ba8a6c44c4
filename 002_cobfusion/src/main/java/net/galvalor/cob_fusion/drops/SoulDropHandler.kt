/*
 * Adds a tiered soul item to a Pokemon's loot when Cobblemon fires its loot-dropped event. Each
 * event reads the current config snapshot into a policy, filters by entity type and killer,
 * computes a chance from level and Looting, and rolls against it. On success the tier comes from
 * base stats and IV total, and one guaranteed item entry is appended to the event's mutable drop
 * list.
 */
package net.galvalor.cob_fusion.drops

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.drop.DropEntry
import com.cobblemon.mod.common.api.drop.ItemDropEntry
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

import kotlin.random.Random

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.enchantment.Enchantments
import net.neoforged.neoforge.common.util.FakePlayer
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.config.FusionConfig

/**
 * Handles soul drops from Pokemon
 */
object SoulDropHandler {
    
    private val LOGGER = BrecherCobblemonFusion.LOGGER
    
    /**
     * Register the soul drop handler
     */
    fun register() {
        CobblemonEvents.LOOT_DROPPED.subscribe(Priority.NORMAL) { event: LootDroppedEvent ->
            val policy = SoulDropPolicy.from(FusionConfig.currentSnapshot())
            if (!policy.enabled) return@subscribe

            // Only handle Pokemon entities
            val entity = event.entity
            if (entity !is PokemonEntity) return@subscribe
            val pokemon = entity.pokemon ?: return@subscribe

            // Check if killed by player
            val sourceEntity = entity.lastHurtByMob
            if (policy.playerKillRequired && (sourceEntity !is Player || sourceEntity is FakePlayer)) return@subscribe

            // Get Looting enchantment level
            val lootingLevel = if (sourceEntity is Player && policy.probability.lootingBonus > 0) {
                getLootingLevel(sourceEntity)
            } else 0

            // Example: base 0.05, level 50 × multiplier 0.001, Looting 2 × bonus 0.01 gives 0.05 +
            // 0.05 + 0.02 = 0.12.
            val finalChance = SoulDropProbability.finalChance(
                config = policy.probability,
                pokemonLevel = pokemon.level,
                lootingLevel = lootingLevel,
            )
            // Random.nextDouble() yields [0, 1), which rollSucceeds requires.
            if (!SoulDropProbability.rollSucceeds(finalChance, Random.nextDouble())) return@subscribe

            // Calculate soul tier
            val bst = SoulTierCalculator.calculateBST(pokemon)
            val ivTotal = SoulTierCalculator.calculateIVTotal(pokemon)
            val tier = SoulTierCalculator.determineTier(bst, ivTotal, policy.tiering)

            // Add the soul drop to the drop list
            addSoulDrop(event.drops, tier.itemId)

            // The guard skips the String.format work when debug logging is off.
            if (LOGGER.isDebugEnabled) {
                LOGGER.debug(
                    "Soul dropped: {} from {} (BST: {}, IVs: {}, Level: {}, Chance: {}%)",
                    tier.displayName,
                    pokemon.species.name,
                    bst,
                    ivTotal,
                    pokemon.level,
                    String.format("%.1f", finalChance * 100),
                )
            }
        }

        // This snapshot only feeds the startup log; later events read their own.
        val policy = SoulDropPolicy.from(FusionConfig.currentSnapshot())
        LOGGER.info(
            "Registered tiered Pokemon Soul drop handler (method: {}, player-kill: {}, base: {}%)",
            policy.tiering.method.configValue,
            policy.playerKillRequired,
            (policy.probability.baseChance * 100).toInt(),
        )
    }
    
    /**
     * Get the Looting enchantment level from the attacking player
     */
    private fun getLootingLevel(player: Player): Int {
        // Any failure, such as a registry without Looting, yields 0, so the drop still rolls
        // without the Looting bonus.
        return try {
            val registry = player.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
            val lootingEnchant = registry.getOrThrow(Enchantments.LOOTING)

            // Check both hands for Looting enchantment
            val mainHandLevel = player.mainHandItem.getEnchantmentLevel(lootingEnchant)
            val offHandLevel = player.offhandItem.getEnchantmentLevel(lootingEnchant)

            // Takes the higher hand: main hand 0 and off hand 3 gives 3.
            maxOf(mainHandLevel, offHandLevel)
        } catch (e: Exception) {
            LOGGER.debug("Failed to get Looting level: {}", e.message)
            0
        }
    }
    
    /**
     * Add a soul drop to the drop list
     */
    private fun addSoulDrop(drops: MutableList<DropEntry>, itemId: String) {
        val entry = ItemDropEntry()
        entry.item = ResourceLocation.fromNamespaceAndPath("cob_fusion", itemId)
        entry.percentage = 100f // Always drop once selected (100f = 100%)
        entry.quantity = 1
        // The entry is chosen at most once and yields a single item.
        entry.maxSelectableTimes = 1
        
        // Add to drop list
        drops.add(entry)
    }
}
