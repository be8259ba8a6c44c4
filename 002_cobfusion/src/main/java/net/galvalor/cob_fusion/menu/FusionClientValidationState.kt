/*
 * Keeps the client's one current validation and runs the registered listener after each change;
 * setListener replaces any earlier listener. begin always replaces the current value with a
 * pending one. expire and applyResponse pass their arguments to the current value and store what
 * it returns. They return false and skip the listener when there is no current value or the call
 * returns null. clear reports whether anything was removed.
 */
package net.galvalor.cob_fusion.menu

import java.util.UUID
import net.minecraft.network.chat.Component

/**
 * Holds the current client-side validation and notifies a single listener
 * whenever it changes.
 */
class FusionClientValidationState {
    var current: FusionMenu.ClientValidation? = null
        private set

    private var listener: Runnable? = null

    fun setListener(next: Runnable?) {
        listener = next
    }

    fun begin(baseUuid: UUID, donorUuid: UUID) {
        current = FusionMenu.ClientValidation.pending(baseUuid, donorUuid)
        listener?.run()
    }

    fun clear(): Boolean {
        if (current == null) return false
        current = null
        listener?.run()
        return true
    }

    fun expire(baseUuid: UUID, donorUuid: UUID, message: Component): Boolean {
        val updated = current?.expirePending(baseUuid, donorUuid, message) ?: return false
        current = updated
        listener?.run()
        return true
    }

    fun applyResponse(
        baseUuid: UUID,
        donorUuid: UUID,
        valid: Boolean,
        message: Component,
        consumeSecondPokemon: Boolean
    ): Boolean {
        val updated = current?.applyResponse(
            baseUuid,
            donorUuid,
            valid,
            message,
            consumeSecondPokemon
        ) ?: return false
        current = updated
        listener?.run()
        return true
    }
}
