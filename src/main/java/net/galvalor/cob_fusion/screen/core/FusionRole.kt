package net.galvalor.cob_fusion.screen.core

/**
 * Selection roles presented by the fusion client.
 */
internal enum class FusionRole(val id: String) {
    /**
     * Each id is the lowercase string form of its role.
     */
    BASE("base"),
    DONOR("donor"),
}
