/*
 * Decides whether two Pokemon may be fused by running a fixed sequence of checks, most of them
 * switched on or tuned by YamlConfig values read at call time. The first failing check returns a
 * ValidationResult with a player-facing message, and a valid result comes back only when every
 * enabled check passes. Private helpers compare types and egg groups and test species labels after
 * lowercasing them. No state is kept between calls, so the outcome follows the current config, and
 * the order of checks decides which message is shown when several rules fail.
 */
package net.galvalor.cob_fusion.fusion

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.world.entity.player.Player
import net.galvalor.cob_fusion.config.YamlConfig
import kotlin.math.abs

object FusionValidator {
    
    /**
     * Validates if two Pokemon can be fused based on configuration settings
     */
    fun validate(pokemon1: Pokemon, pokemon2: Pokemon, player: Player): ValidationResult {
        // Check if using same Pokemon
        if (pokemon1.uuid == pokemon2.uuid) {
            // Comparing by uuid rejects the same Pokemon passed twice before any configurable rule
            // runs.
            return ValidationResult(false, "Cannot fuse a Pokemon with itself.")
        }
        
        // Check same species requirement
        if (YamlConfig.sameSpeciesOnly && pokemon1.species.resourceIdentifier != pokemon2.species.resourceIdentifier) {
            // Only the species identifier is compared, so this check looks at species and not at
            // form.
            return ValidationResult(false, "Different species cannot be fused.")
        }
        
        // Check minimum level
        if (YamlConfig.minPokemonLevel > 1) {
            // A minimum of 1 or less skips this block. With a minimum of 10, a level 9 pokemon1
            // fails here and pokemon2 is not examined.
            if (pokemon1.level < YamlConfig.minPokemonLevel) {
                return ValidationResult(false, "${pokemon1.getDisplayName().string} must be at least level ${YamlConfig.minPokemonLevel}.")
            }
            if (pokemon2.level < YamlConfig.minPokemonLevel) {
                return ValidationResult(false, "${pokemon2.getDisplayName().string} must be at least level ${YamlConfig.minPokemonLevel}.")
            }
        }
        
        // Check level difference
        if (YamlConfig.maxLevelDifference > 0) {
            // A limit of 0 or less disables this rule. For example, levels 30 and 45 with a limit
            // of 10 give a levelDiff of 15, which fails.
            val levelDiff = abs(pokemon1.level - pokemon2.level)
            if (levelDiff > YamlConfig.maxLevelDifference) {
                return ValidationResult(false, "Level difference too large (max ${YamlConfig.maxLevelDifference}, actual $levelDiff).")
            }
        }
        
        // Check type requirement
        if (YamlConfig.sameTypeRequired && !shareType(pokemon1, pokemon2)) {
            return ValidationResult(false, "Pokemon must share at least one type.")
        }
        
        // Check fusion limit
        val maxFusions = YamlConfig.maxFusionsPerPokemon
        // A limit of -1 means unlimited. Otherwise the stored count of pokemon1 is compared, so
        // with a limit of 3 a stored count of 3 fails.
        if (maxFusions != -1) {
            val fusionCount1 = pokemon1.persistentData.getInt(FusionTrackingSnapshot.FUSION_COUNT_KEY)
            if (fusionCount1 >= maxFusions) {
                return ValidationResult(false, "${pokemon1.getDisplayName().string} has reached fusion limit.")
            }
        }
        
        // Check legendary restriction
        if (!YamlConfig.allowLegendaryFusion && (isLegendary(pokemon1) || isLegendary(pokemon2))) {
            // Each restriction from here on rejects the pair if either Pokemon matches.
            return ValidationResult(false, "Cannot fuse legendary Pokemon.")
        }
        
        // Check starter Pokemon
        if (YamlConfig.preventFusingStarters && (isStarter(pokemon1) || isStarter(pokemon2))) {
            return ValidationResult(false, "Cannot fuse starter Pokemon.")
        }
        
        // Check Ultra Beasts
        if (YamlConfig.preventFusingUltraBeasts && (isUltraBeast(pokemon1) || isUltraBeast(pokemon2))) {
            return ValidationResult(false, "Cannot fuse Ultra Beasts.")
        }
        
        // Check Paradox Pokemon
        if (YamlConfig.preventFusingParadox && (isParadox(pokemon1) || isParadox(pokemon2))) {
            return ValidationResult(false, "Cannot fuse Paradox Pokemon.")
        }
        
        // Check shiny restriction
        if (!YamlConfig.allowShinyFusion && (pokemon1.shiny || pokemon2.shiny)) {
            return ValidationResult(false, "Cannot fuse shiny Pokemon.")
        }
        
        // Check breeding compatibility
        if (YamlConfig.respectBreedingMechanics && !canBreedTogether(pokemon1, pokemon2)) {
            // Runs last, so any earlier failure takes priority over this message.
            return ValidationResult(false, "These Pokemon are not compatible for fusion.")
        }
        
        return ValidationResult(true)
    }
    
    /**
     * Type names are lowercased before comparing. For example, Fire/Flying against Water/Flying
     * shares flying and passes.
     */
    private fun shareType(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        val types1 = pokemon1.form.types.map { it.name.lowercase() }
        val types2 = pokemon2.form.types.map { it.name.lowercase() }
        return types1.any { it in types2 }
    }

    /**
     * Ditto is settled by species name before the egg groups are read. Two Dittos fail, while
     * Ditto with any other species passes, even one in Undiscovered, because that check comes
     * later.
     */
    private fun canBreedTogether(pokemon1: Pokemon, pokemon2: Pokemon): Boolean {
        val species1 = pokemon1.species
        val species2 = pokemon2.species
        
        // Get egg groups directly from the forms
        val form1 = pokemon1.form
        val form2 = pokemon2.form
        
        // Ditto can breed with anything except another Ditto
        if (species1.name == "ditto" || species2.name == "ditto") {
            return species1.name != species2.name
        }
        
        // Get egg groups from forms
        val groups1 = form1.eggGroups
        val groups2 = form2.eggGroups
        
        // Undiscovered cannot breed
        if (groups1.contains(EggGroup.UNDISCOVERED) ||
            groups2.contains(EggGroup.UNDISCOVERED)) {
            // Undiscovered on either side blocks the pair even if the two share another group.
            // Otherwise one common egg group is enough.
            return false
        }
        
        // Check if they share any egg group
        return groups1.any { it in groups2 }
    }
    
    /**
     * Labels are lowercased, so label case does not matter; either legendary or mythical counts.
     */
    private fun isLegendary(pokemon: Pokemon): Boolean {
        // Check if species has proper labels for legendary status
        val labels = pokemon.species.labels.map { it.lowercase() }
        return labels.contains("legendary") || 
               labels.contains("mythical")
    }
    
    /**
     * Like the Ultra Beast and Paradox helpers below, this is a case-insensitive test for one
     * species label.
     */
    private fun isStarter(pokemon: Pokemon): Boolean {
        // Check for starter label
        return pokemon.species.labels.map { it.lowercase() }
            .contains("starter")
    }
    
    private fun isUltraBeast(pokemon: Pokemon): Boolean {
        // Check for ultra beast tag
        return pokemon.species.labels.map { it.lowercase() }
            .contains("ultra_beast")
    }
    
    private fun isParadox(pokemon: Pokemon): Boolean {
        // Check for paradox tag
        return pokemon.species.labels.map { it.lowercase() }
            .contains("paradox")
    }
}
