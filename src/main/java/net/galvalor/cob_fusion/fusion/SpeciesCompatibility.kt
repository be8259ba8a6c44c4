package net.galvalor.cob_fusion.fusion

/**
 * Species compatibility modes that control which Pokemon can be fused together.
 */
enum class SpeciesCompatibility(val configValue: String) {
    /** Only identical species can fuse (totodile + totodile) */
    EXACT("exact"),

    /** Any Pokemon in the same evolution family can fuse (totodile + croconaw) */
    EVOLUTIONARY_LINE("evolutionary_line"),

    /** Pokemon that can breed together can fuse (totodile + lotad if they share egg group) */
    EGG_GROUP("egg_group"),

    /** Any Pokemon can fuse with any other Pokemon (pikachu + totodile) */
    ANY("any");

    companion object {
        /**
         * Parse a string config value into a SpeciesCompatibility enum.
         * Falls back to EXACT if invalid value provided.
         */
        fun fromConfig(value: String): SpeciesCompatibility {
            // Input is lowercased, so "Egg_Group" parses. Empty or unknown values become EXACT.
            return entries.find { it.configValue == value.lowercase() } ?: EXACT
        }

        /**
         * Get all valid config values, separated by commas.
         */
        fun validValues(): String = entries.joinToString(", ") { it.configValue }
    }
}
