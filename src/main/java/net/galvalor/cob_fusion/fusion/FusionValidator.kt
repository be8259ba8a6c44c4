/*
 * Decides whether two Pokémon may be fused and returns a ValidationResult holding either success
 * or a translatable message for the first rule that failed. validate runs its checks in a fixed
 * order and reads each setting from FusionConfig on every call. It returns at the first failure,
 * so a pair that breaks several rules reports only the earliest one. Species compatibility depends
 * on the configured mode: exact species identity, a shared root species found by walking
 * pre-evolutions, or egg-group breeding rules. The legendary, starter, Ultra Beast and Paradox
 * checks match lowercased species labels.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.pokemon.Pokemon

import kotlin.math.abs

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

/**
 * Validates whether two Pokémon can be fused together.
 */
object FusionValidator {

    fun validate(pokemon1: Pokemon, pokemon2: Pokemon, player: Player): ValidationResult {
        // Can't fuse the same Pokémon with itself
        if (pokemon1.uuid == pokemon2.uuid) {
            // Passing the same individual twice is rejected before any configuration is read.
            return ValidationResult(false, Component.translatable("message.cob_fusion.cannot_fuse_self"))
        }

        // Check species compatibility based on mode
        val speciesCompatibility = net.galvalor.cob_fusion.config.FusionConfig.speciesCompatibility
        // This when has no else branch, so a new SpeciesCompatibility value will not compile until
        // it gets a branch here and in the message selection below.
        val speciesCompatible = when (speciesCompatibility) {
            SpeciesCompatibility.EXACT ->
                pokemon1.species.resourceIdentifier == pokemon2.species.resourceIdentifier

            SpeciesCompatibility.EVOLUTIONARY_LINE ->
                areInSameEvolutionLine(pokemon1, pokemon2)

            SpeciesCompatibility.EGG_GROUP ->
                canBreedTogether(pokemon1, pokemon2)

            SpeciesCompatibility.ANY -> true
        }

        if (!speciesCompatible) {
            // The mode is read again to pick the message. ANY marks every pair compatible above,
            // and its empty-message branch here keeps the when exhaustive.
            val message = when (net.galvalor.cob_fusion.config.FusionConfig.speciesCompatibility) {
                SpeciesCompatibility.EXACT ->
                    Component.translatable("message.cob_fusion.same_species_required")

                SpeciesCompatibility.EVOLUTIONARY_LINE ->
                    Component.translatable("message.cob_fusion.same_evolution_line_required")

                SpeciesCompatibility.EGG_GROUP ->
                    Component.translatable("message.cob_fusion.same_egg_group_required")

                SpeciesCompatibility.ANY ->
                    net.minecraft.network.chat.Component.empty()
            }
            return ValidationResult(false, message)
        }

        // Check minimum level requirement
        if (net.galvalor.cob_fusion.config.FusionConfig.minPokemonLevel > 1) {
            // A minimum of 1 or less skips both level checks. pokemon1 is tested first, so with a
            // minimum of 20 and levels 15 and 10, the message names pokemon1.
            if (pokemon1.level < net.galvalor.cob_fusion.config.FusionConfig.minPokemonLevel) {
                return ValidationResult(
                    false,
                    Component.translatable(
                        "message.cob_fusion.min_level",
                        pokemon1.getDisplayName(),
                        net.galvalor.cob_fusion.config.FusionConfig.minPokemonLevel
                    )
                )
            }
            if (pokemon2.level < net.galvalor.cob_fusion.config.FusionConfig.minPokemonLevel) {
                return ValidationResult(
                    false,
                    Component.translatable(
                        "message.cob_fusion.min_level",
                        pokemon2.getDisplayName(),
                        net.galvalor.cob_fusion.config.FusionConfig.minPokemonLevel
                    )
                )
            }
        }

        // Check maximum level difference
        if (net.galvalor.cob_fusion.config.FusionConfig.maxLevelDifference > 0) {
            // abs makes the argument order irrelevant. Levels 30 and 42 give 12, and with a
            // maximum of 10 the message receives 10 and then 12. A maximum of 0 or less disables
            // this check.
            val levelDiff = abs(pokemon1.level - pokemon2.level)
            if (levelDiff > net.galvalor.cob_fusion.config.FusionConfig.maxLevelDifference) {
                return ValidationResult(
                    false,
                    Component.translatable(
                        "message.cob_fusion.max_level_difference",
                        net.galvalor.cob_fusion.config.FusionConfig.maxLevelDifference,
                        levelDiff
                    )
                )
            }
        }

        // Check same type requirement
        if (net.galvalor.cob_fusion.config.FusionConfig.sameTypeRequired) {
            // Passes when at least one type name appears in both Pokémon's current forms.
            if (!shareType(pokemon1, pokemon2)) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.same_type_required"))
            }
        }

        // Check fusion limit per Pokémon
        val maxFusions = net.galvalor.cob_fusion.config.FusionConfig.maxFusionsPerPokemon
        // Only -1 switches the cap off. Any other value is a limit compared with >=, so a cap of 3
        // rejects a count of 3, and a cap of 0 rejects every Pokémon. Only pokemon1's stored count
        // is read here.
        if (maxFusions != -1) {
            val count1 = pokemon1.persistentData.getInt(FusionTrackingSnapshot.FUSION_COUNT_KEY)
            if (count1 >= maxFusions) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.fusion_limit_reached", pokemon1.getDisplayName()))
            }
        }

        // Check if legendary fusion is allowed
        if (!net.galvalor.cob_fusion.config.FusionConfig.allowLegendaryFusion) {
            // Either Pokémon carrying a matching label blocks the fusion. The starter, Ultra Beast
            // and Paradox checks below follow the same pattern.
            if (isLegendary(pokemon1) || isLegendary(pokemon2)) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.cannot_fuse_legendary"))
            }
        }

        // Check if starter fusion is allowed
        if (net.galvalor.cob_fusion.config.FusionConfig.preventFusingStarters) {
            if (isStarter(pokemon1) || isStarter(pokemon2)) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.cannot_fuse_starter"))
            }
        }

        // Check if Ultra Beast fusion is allowed
        if (net.galvalor.cob_fusion.config.FusionConfig.preventFusingUltraBeasts) {
            if (isUltraBeast(pokemon1) || isUltraBeast(pokemon2)) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.cannot_fuse_ultra_beast"))
            }
        }

        // Check if Paradox fusion is allowed
        if (net.galvalor.cob_fusion.config.FusionConfig.preventFusingParadox) {
            if (isParadox(pokemon1) || isParadox(pokemon2)) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.cannot_fuse_paradox"))
            }
        }

        // Check if shiny fusion is allowed
        if (!net.galvalor.cob_fusion.config.FusionConfig.allowShinyFusion) {
            if (pokemon1.shiny || pokemon2.shiny) {
                return ValidationResult(false, Component.translatable("message.cob_fusion.cannot_fuse_shiny"))
            }
        }

        // Reached only when every enabled check has passed; no message is supplied.
        return ValidationResult(true)
    }

    private fun shareType(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        // Type names are lowercased on both sides before comparing. Fire/Flying against
        // Water/Flying shares "flying" and returns true.
        val types1 = pokemon1.form.types.map { it.name.lowercase() }
        val types2 = pokemon2.form.types.map { it.name.lowercase() }
        return types1.any { it in types2 }
    }

    fun canBreedTogether(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        return canBreedTogether(pokemon1.form.eggGroups, pokemon2.form.eggGroups)
    }

    /**
     * Takes bare egg-group collections so the rules do not depend on a Pokémon instance. The rules
     * are checked in order: Undiscovered on either side rejects, Ditto is handled next, and only
     * then are groups compared by overlap.
     */
    internal fun canBreedTogether(
        eggGroups1: Collection<EggGroup>,
        eggGroups2: Collection<EggGroup>
    ): Boolean {
        if (eggGroups1.contains(EggGroup.UNDISCOVERED) || eggGroups2.contains(EggGroup.UNDISCOVERED)) {
            return false
        }

        val firstIsDittoGroup = eggGroups1.contains(EggGroup.DITTO)
        val secondIsDittoGroup = eggGroups2.contains(EggGroup.DITTO)
        if (firstIsDittoGroup || secondIsDittoGroup) {
            // Ditto pairs only with a non-Ditto partner. Ditto with Field gives true, while Ditto
            // with Ditto gives false.
            return firstIsDittoGroup != secondIsDittoGroup
        }

        // A shared group is required, so if either collection is empty the result is false.
        return eggGroups1.any { it in eggGroups2 }
    }

    private fun isLegendary(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        // Mythical counts as legendary here, so allowLegendaryFusion governs both labels.
        return labels.contains("legendary") || labels.contains("mythical")
    }

    private fun isStarter(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        return labels.contains("starter")
    }

    private fun isUltraBeast(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        return labels.contains("ultra_beast")
    }

    private fun isParadox(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        return labels.contains("paradox")
    }

    /**
     * Check if two Pokémon are from the same evolutionary line.
     * This checks the evolution tree data from Cobblemon.
     */
    fun areInSameEvolutionLine(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        val root1 = getRootSpecies(pokemon1.species)
        val root2 = getRootSpecies(pokemon2.species)
        // Comparing the roots rather than direct links means any two species that descend from the
        // same base species count as one line, even on separate branches.
        return root1.resourceIdentifier == root2.resourceIdentifier
    }

    /**
     * Trace back through pre-evolutions to find the root species of an evolution line.
     * For example: Eevee -> Eevee (root), Pikachu -> Pichu (root)
     */
    private fun getRootSpecies(species: com.cobblemon.mod.common.pokemon.Species): com.cobblemon.mod.common.pokemon.Species {
        // The walk follows preEvolution links at most 10 times. On a longer chain it stops at the
        // tenth ancestor, which is returned as the root.
        var current = species
        var depth = 0
        val maxDepth = 10 // Prevent infinite loops

        // If this species has a pre-evolution, go back to the base form
        while (current.preEvolution != null && depth < maxDepth) {
            // The while condition has just checked that preEvolution is non-null.
            current = current.preEvolution!!.species
            depth++
        }

        return current
    }
}
