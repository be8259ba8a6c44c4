/*
 * Keeps one client-side validation record and moves it through the pending, expired and answered
 * states, running the listener after each change. begin always replaces the record. expire and
 * applyResponse hand the change to the held record, and if there is no record or the record
 * returns null, nothing changes and they return false. A request therefore has to be started with
 * begin before a reply can land.
 */
package net.galvalor.cob_fusion.menu

import java.util.UUID

import net.minecraft.network.chat.Component
import net.galvalor.cob_fusion.fusion.FusionBreedingRestrictions

/**
 * Client-side holder for the current validation result.
 *
 * <p>The listener is notified whenever the held validation changes.
 */
class FusionClientValidationState {
    /**
     * Only this class can replace the record, so every change also runs the listener.
     */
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

    /**
     * When the record is already empty, clear returns false and skips the listener, so observers
     * never get a callback with no change.
     */
    fun clear(): Boolean {
        if (current == null) {
            return false
        }
        current = null
        listener?.run()
        return true
    }

    fun expire(baseUuid: UUID, donorUuid: UUID, message: Component): Boolean {
        val expired = current?.expirePending(baseUuid, donorUuid, message) ?: return false
        current = expired
        listener?.run()
        return true
    }

    fun applyResponse(
        baseUuid: UUID,
        donorUuid: UUID,
        valid: Boolean,
        message: Component,
        consumeSecondPokemon: Boolean,
        breedingRestrictions: FusionBreedingRestrictions = FusionBreedingRestrictions.NONE
    ): Boolean {
        val next = current?.applyResponse(
            baseUuid,
            donorUuid,
            valid,
            message,
            consumeSecondPokemon,
            breedingRestrictions
        ) ?: return false
        current = next
        listener?.run()
        return true
    }
}
