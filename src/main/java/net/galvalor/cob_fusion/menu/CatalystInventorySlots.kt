/*
 * Totals item counts over, or finds the first matching slot among, indices 0–35 and 40.
 */
package net.galvalor.cob_fusion.menu

object CatalystInventorySlots {
    private val indices = (0..35) + 40

    fun count(itemCountAt: (Int) -> Int): Int = indices.sumOf(itemCountAt)

    fun firstMatching(matches: (Int) -> Boolean): Int? = indices.firstOrNull(matches)
}
