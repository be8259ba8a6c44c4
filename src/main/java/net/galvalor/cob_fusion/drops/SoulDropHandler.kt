/*
 * Hooks Cobblemon's loot-dropped event and may append one soul item to the drop list. The policy
 * is rebuilt from the current config snapshot on every event, so reloaded settings apply without
 * re-registering. A drop needs a PokemonEntity with a Pokemon, and, when a player kill is
 * required, a last attacker that is a real, non-fake Player. The chance comes from base
 * probability, Pokemon level and Looting. A successful roll then picks the item id from a tier
 * based on BST and IV total.
 */
package net.galvalor.cob_fusion.drops

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.drop.DropEntry
import com.cobblemon.mod.common.api.drop.ItemDropEntry
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.enchantment.Enchantments
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import net.galvalor.cob_fusion.config.FusionConfig
import net.galvalor.cob_fusion.platform.Services
import kotlin.math.max
import kotlin.random.Random

/**
 * Adds a tier-specific Pokemon Soul to the loot dropped by Pokemon.
 */
object SoulDropHandler {
    fun register() {
        CobblemonEvents.LOOT_DROPPED.subscribe(Priority.NORMAL) { event: LootDroppedEvent ->
            val policy = SoulDropPolicy.from(FusionConfig.currentSnapshot())
            // When disabled, the drop list is left untouched.
            if (!policy.enabled) return@subscribe

            val entity = event.entity as? PokemonEntity ?: return@subscribe
            val pokemon = entity.pokemon ?: return@subscribe

            // When a player kill is not required, a null or non-player attacker still proceeds,
            // with a Looting level of 0.
            val attacker = entity.lastHurtByMob
            if (policy.playerKillRequired) {
                if (attacker !is Player) return@subscribe
                if (Services.platform.isFakePlayer(attacker)) return@subscribe
            }

            // The registry lookup is skipped unless a player attacked and Looting can change the
            // chance.
            val lootingLevel = if (attacker is Player && policy.probability.lootingBonus > 0.0) {
                getLootingLevel(attacker)
            } else {
                0
            }

            // Uniform in [0, 1); the success test itself is done by rollSucceeds.
            val roll = Random.nextDouble()
            val chance = SoulDropProbability.finalChance(policy.probability, pokemon.level, lootingLevel)
            if (!SoulDropProbability.rollSucceeds(chance, roll)) return@subscribe

            // Tier stats are only computed after the roll succeeds.
            val bst = SoulTierCalculator.calculateBST(pokemon)
            val ivTotal = SoulTierCalculator.calculateIVTotal(pokemon)
            val tier = SoulTierCalculator.determineTier(bst, ivTotal, policy.tiering)

            addSoulDrop(event.drops, tier.itemId)

            // The guard skips formatting when debug is off; a chance of 0.125 would be logged as
            // 12.5.
            if (LOGGER.isDebugEnabled) {
                LOGGER.debug(
                    "Soul dropped: {} from {} (BST: {}, IVs: {}, Level: {}, Chance: {}%)",
                    tier.displayName,
                    pokemon.species.name,
                    bst,
                    ivTotal,
                    pokemon.level,
                    "%.1f".format(chance * 100),
                )
            }
        }

        // Reflects the config at registration only, so later reloads change behavior but not this
        // message; toInt truncates, so a base of 0.055 logs as 5.
        val currentPolicy = SoulDropPolicy.from(FusionConfig.currentSnapshot())

        LOGGER.info(
            "Registered tiered Pokemon Soul drop handler (method: {}, player-kill: {}, base: {}%)",
            currentPolicy.tiering.method.configValue,
            currentPolicy.playerKillRequired,
            (currentPolicy.probability.baseChance * 100).toInt(),
        )
    }

    /**
     * Returns the higher Looting level of the two hands, and 0 when any lookup step throws, for
     * example if the enchantment is missing from the registry.
     */
    private fun getLootingLevel(player: Player): Int {
        return try {
            val registryAccess = player.registryAccess()
            val lootingEnchant = registryAccess
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.LOOTING)

            val mainHand = Services.platform.enchantmentLevel(player.getMainHandItem(), lootingEnchant)
            val offHand = Services.platform.enchantmentLevel(player.getOffhandItem(), lootingEnchant)
            max(mainHand, offHand)
        } catch (e: Exception) {
            LOGGER.debug("Failed to get Looting level: {}", e.message)
            0
        }
    }

    private fun addSoulDrop(drops: MutableList<DropEntry>, itemId: String) {
        // A fixed entry: 100 percent chance, one item, selectable at most once, under the
        // cob_fusion namespace.
        val soulEntry = ItemDropEntry().apply {
            this.item = ResourceLocation.fromNamespaceAndPath("cob_fusion", itemId)
            this.percentage = 100.0f
            this.quantity = 1
            this.maxSelectableTimes = 1
        }
        drops.add(soulEntry)
    }

    private val LOGGER = BrecherCobblemonFusion.LOGGER
}
