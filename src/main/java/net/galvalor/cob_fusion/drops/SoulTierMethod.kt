/*
 * Maps config strings to soul tier methods and rejects unknown values.
 */
package net.galvalor.cob_fusion.drops

enum class SoulTierMethod(val configValue: String) {
    BST("bst"),
    IV("iv"),
    HYBRID("hybrid");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "BST" throws IllegalArgumentException.
         */
        fun fromConfigValue(value: String): SoulTierMethod =
            entries.firstOrNull { it.configValue == value }
                ?: throw IllegalArgumentException("Unknown soul tier method '$value'")
    }
}
