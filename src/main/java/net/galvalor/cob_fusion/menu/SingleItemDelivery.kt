package net.galvalor.cob_fusion.menu

/**
 * Delivers one source item into an inventory, falling back to a spawn when
 * nothing was stored. Only an exact one-item gain in the matching count is
 * treated as an inventory delivery.
 */
internal object SingleItemDelivery {
    /**
     * Only zero or one passes; negative counts and counts above one fail.
     */
    fun hasValidSourceCount(count: Int): Boolean = count in 0..1

    fun deliver(
        countMatchingItems: () -> Int,
        addToInventory: () -> Unit,
        spawnFallback: () -> Boolean,
        fallbackIsPresent: () -> Boolean = { false }
    ): SingleItemDeliveryResult {
        // Counted first so the delta isolates this insertion: 3 before and 4 after gives
        // DELIVERED.
        val before = countMatchingItems()
        // A throw is ignored because the item may already be stored; the recount decides the
        // outcome.
        try {
            addToInventory()
        } catch (_: Exception) {
        }

        // Judge the insertion by the change in matching items, not by what add() reported.
        val inventoryDelta = countMatchingItems() - before
        return when (inventoryDelta) {
            // Nothing was stored; try the fallback.
            0 -> deliverFallback(spawnFallback, fallbackIsPresent)
            // Exactly one matching item was added.
            1 -> SingleItemDeliveryResult.DELIVERED
            // Any other change is ambiguous.
            else -> SingleItemDeliveryResult.NOT_DELIVERED
        }
    }

    private fun deliverFallback(
        spawnFallback: () -> Boolean,
        fallbackIsPresent: () -> Boolean
    ): SingleItemDeliveryResult {
        // fallbackIsPresent is only consulted when spawnFallback returns false.
        return try {
            // Delivered if the spawn reports success or the fallback is observed.
            if (spawnFallback() || fallbackIsPresent()) {
                SingleItemDeliveryResult.DELIVERED
            } else {
                SingleItemDeliveryResult.NOT_DELIVERED
            }
        } catch (_: Exception) {
            // The spawn may still have published the fallback before throwing.
            if (fallbackIsPresent()) SingleItemDeliveryResult.DELIVERED else SingleItemDeliveryResult.NOT_DELIVERED
        }
    }
}
