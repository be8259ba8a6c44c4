/*
 * Forwards client ticks to at most one attached FusionUiState; detach clears it only if that same
 * instance is still attached.
 */
package net.galvalor.cob_fusion.screen.core

internal object FusionUiClientTicker {
    private var active: FusionUiState? = null

    fun attach(state: FusionUiState) {
        active = state
    }

    fun detach(state: FusionUiState) {
        if (active === state) active = null
    }

    fun onClientTick() {
        active?.tick()
    }
}
