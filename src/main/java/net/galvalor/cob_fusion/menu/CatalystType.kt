package net.galvalor.cob_fusion.menu

/**
 * Types of catalysts available for fusion
 */
enum class CatalystType {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinals.
     */
    IRON,
    GOLD,
    CORRUPTED
}
