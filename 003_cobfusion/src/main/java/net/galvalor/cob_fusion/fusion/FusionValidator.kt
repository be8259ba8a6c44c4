package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.world.entity.player.Player
import net.galvalor.cob_fusion.config.YamlConfig
import kotlin.math.abs

/**
 * Validates whether two Pokemon can be fused together.
 * Applies species compatibility, level limits, type requirements, and special Pokemon restrictions.
 */
object FusionValidator {

    /**
     * Validates that two Pokemon can be fused.
     */
    fun validate(
        pokemon1: Pokemon,
        pokemon2: Pokemon,
        player: Player
    ): ValidationResult {
        // Check if same Pokemon
        if (pokemon1.uuid == pokemon2.uuid) {
            // Checked first so that one Pokemon passed as both arguments is always rejected, even
            // under ANY, which would otherwise accept it.
            return ValidationResult(false, "Cannot fuse a Pokemon with itself.")
        }

        // Check species compatibility (controls what can fuse with what)
        val speciesCompatible = when (YamlConfig.speciesCompatibility) {
            // Compares resource identifiers, so different forms of one species count as the same
            // species.
            SpeciesCompatibility.EXACT -> pokemon1.species.resourceIdentifier == pokemon2.species.resourceIdentifier
            SpeciesCompatibility.EVOLUTIONARY_LINE -> areInSameEvolutionLine(pokemon1, pokemon2)
            SpeciesCompatibility.EGG_GROUP -> canBreedTogether(pokemon1, pokemon2)
            SpeciesCompatibility.ANY -> true
        }
        if (!speciesCompatible) {
            val message = when (YamlConfig.speciesCompatibility) {
                SpeciesCompatibility.EXACT -> "Pokemon must be the same species."
                SpeciesCompatibility.EVOLUTIONARY_LINE -> "Pokemon must be in the same evolutionary line."
                SpeciesCompatibility.EGG_GROUP -> "Pokemon must be breeding compatible (same egg group)."
                // This branch is never taken, because ANY always sets speciesCompatible to true;
                // it exists only to make the when exhaustive.
                SpeciesCompatibility.ANY -> ""
            }
            return ValidationResult(false, message)
        }

        // Check minimum level requirement
        if (YamlConfig.minPokemonLevel > 1) {
            if (pokemon1.level < YamlConfig.minPokemonLevel) {
                return ValidationResult(false, "${pokemon1.getDisplayName().string} must be at least level ${YamlConfig.minPokemonLevel}.")
            }
            if (pokemon2.level < YamlConfig.minPokemonLevel) {
                return ValidationResult(false, "${pokemon2.getDisplayName().string} must be at least level ${YamlConfig.minPokemonLevel}.")
            }
        }

        // Check max level difference
        if (YamlConfig.maxLevelDifference > 0) {
            val levelDiff = abs(pokemon1.level - pokemon2.level)
            if (levelDiff > YamlConfig.maxLevelDifference) {
                return ValidationResult(false, "Level difference too large (max ${YamlConfig.maxLevelDifference}, actual $levelDiff).")
            }
        }

        // Check same type requirement
        if (YamlConfig.sameTypeRequired) {
            if (!shareType(pokemon1, pokemon2)) {
                return ValidationResult(false, "Pokemon must share at least one type.")
            }
        }

        // Check fusion limits
        val maxFusions = YamlConfig.maxFusionsPerPokemon
        // -1 means unlimited. Only the first Pokemon's stored count is compared. With a maximum of
        // 3, a count of 3 is already rejected.
        if (maxFusions != -1) {
            val fusionCount1 = pokemon1.persistentData.getInt(FusionTrackingSnapshot.FUSION_COUNT_KEY)
            if (fusionCount1 >= maxFusions) {
                return ValidationResult(false, "${pokemon1.getDisplayName().string} has reached fusion limit.")
            }
        }

        // Check legendary restrictions
        if (!YamlConfig.allowLegendaryFusion) {
            // Checks return on the first failure, so the player only sees the earliest rule that
            // was broken.
            if (isLegendary(pokemon1) || isLegendary(pokemon2)) {
                return ValidationResult(false, "Cannot fuse legendary Pokemon.")
            }
        }

        // Check starter restrictions
        if (YamlConfig.preventFusingStarters) {
            if (isStarter(pokemon1) || isStarter(pokemon2)) {
                return ValidationResult(false, "Cannot fuse starter Pokemon.")
            }
        }

        // Check Ultra Beast restrictions
        if (YamlConfig.preventFusingUltraBeasts) {
            if (isUltraBeast(pokemon1) || isUltraBeast(pokemon2)) {
                return ValidationResult(false, "Cannot fuse Ultra Beasts.")
            }
        }

        // Check Paradox restrictions
        if (YamlConfig.preventFusingParadox) {
            if (isParadox(pokemon1) || isParadox(pokemon2)) {
                return ValidationResult(false, "Cannot fuse Paradox Pokemon.")
            }
        }

        // Check shiny restrictions
        if (!YamlConfig.allowShinyFusion) {
            if (pokemon1.shiny || pokemon2.shiny) {
                return ValidationResult(false, "Cannot fuse shiny Pokemon.")
            }
        }

        return ValidationResult(true)
    }

    /**
     * Checks if two Pokemon share at least one type.
     * Does not require both to be dual-type.
     */
    private fun shareType(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        // Type names are lowercased before comparing. A single-type Pokemon passes if its type
        // matches either type of a dual-type partner.
        val types1 = pokemon1.form.types.map { it.name.lowercase() }
        val types2 = pokemon2.form.types.map { it.name.lowercase() }
        return types1.any { it in types2 }
    }

    /**
     * Checks if two Pokemon are from the same evolutionary family.
     * Uses Cobblemon's preEvolution chain to find root species.
     */
    fun areInSameEvolutionLine(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        val root1 = getRootSpecies(pokemon1.species)
        val root2 = getRootSpecies(pokemon2.species)

        // Both species resolve to their chain's root, so Croconaw and Feraligatr match through
        // Totodile.
        return root1.resourceIdentifier == root2.resourceIdentifier
    }

    /**
     * Traverses the evolution tree to find the root (base) species.
     * Follows preEvolution chain until reaching a species with no preEvolution.
     *
     * @param species The species to find the root of
     * @return The root species of this Pokemon's evolutionary line
     */
    private fun getRootSpecies(species: Species): Species {
        var current = species
        var depth = 0
        // After 10 steps the loop stops and returns whatever species it reached, which may not be
        // the true root.
        val maxDepth = 10  // Prevent infinite loops in case of circular references

        // Follow the preEvolution chain back to the root
        while (current.preEvolution != null && depth < maxDepth) {
            // Non-null per the loop condition. The property is read again because it cannot be
            // smart-cast.
            current = current.preEvolution!!.species
            depth++
        }

        return current
    }

    /**
     * Checks if two Pokemon can breed together based on egg groups.
     * Ditto can always breed with any Pokemon except another Ditto.
     * Undiscovered Pokemon cannot breed.
     */
    fun canBreedTogether(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        val species1 = pokemon1.species
        val species2 = pokemon2.species

        val form1 = pokemon1.form
        val form2 = pokemon2.form

        // Check for Ditto (can breed with any non-Ditto)
        if (species1.name == "ditto" || species2.name == "ditto") {
            // This runs before the Undiscovered check, so Ditto pairs with any non-Ditto,
            // including Undiscovered species.
            return species1.name != species2.name  // Ditto × non-Ditto = OK, Ditto × Ditto = No
        }

        // Egg groups come from the form rather than the species, so alternate forms use their own
        // groups.
        val eggGroups1 = form1.eggGroups
        val eggGroups2 = form2.eggGroups

        // Undiscovered cannot breed
        if (eggGroups1.contains(EggGroup.UNDISCOVERED) || eggGroups2.contains(EggGroup.UNDISCOVERED)) {
            return false
        }

        // Check for shared egg group
        return eggGroups1.any { it in eggGroups2 }
    }

    /**
     * Checks if a Pokemon is legendary or mythical.
     * Uses Cobblemon's label system.
     */
    private fun isLegendary(pokemon: Pokemon): Boolean {
        // Labels are lowercased so the match does not depend on the casing in species data.
        val labels = pokemon.species.labels.map { it.lowercase() }
        return "legendary" in labels || "mythical" in labels
    }

    /**
     * Checks if a Pokemon is a starter.
     * Uses Cobblemon's label system.
     */
    private fun isStarter(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        return "starter" in labels
    }

    /**
     * Checks if a Pokemon is an Ultra Beast.
     * Uses Cobblemon's label system.
     */
    private fun isUltraBeast(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        return "ultra_beast" in labels
    }

    /**
     * Checks if a Pokemon is a Paradox Pokemon.
     * Uses Cobblemon's label system.
     */
    private fun isParadox(pokemon: Pokemon): Boolean {
        val labels = pokemon.species.labels.map { it.lowercase() }
        return "paradox" in labels
    }
}
