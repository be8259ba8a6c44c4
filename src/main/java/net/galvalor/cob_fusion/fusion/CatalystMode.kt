/*
 * Lists the three catalyst modes, with no behaviour attached here.
 */
package net.galvalor.cob_fusion.fusion

enum class CatalystMode {
    GOLD,
    IRON,
    CORRUPTED
}
