/*
 * Decides whether an incoming fusion packet may be handled. Validation and perform payloads have
 * to get through a gate that is made lazily for each connection. All other payloads always pass.
 */
package net.galvalor.cob_fusion.network

import io.netty.channel.Channel
import io.netty.util.AttributeKey

import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Per-channel admission point for all fusion packet handlers.
 *
 * <p>The gate is stored as an attribute of its Netty channel, so each
 * connection gets its own gate.
 */
object FusionRequestAdmission {
    private val gateKey = AttributeKey.valueOf<FusionRequestGate>("cob_fusion:fusion_request_gate")

    fun allow(channel: Channel, payload: CustomPacketPayload): Boolean = when (payload) {
        is FusionPayloads.ValidateSelectionPayload -> gate(channel).tryAcquireValidation()
        is FusionPayloads.PerformFusionPayload -> gate(channel).tryAcquirePerform()
        else -> true
    }

    private fun gate(channel: Channel): FusionRequestGate {
        val attribute = channel.attr(gateKey)
        // The fast path reuses the stored gate. If two threads race, setIfAbsent keeps the first
        // gate, so both threads get the same one.
        attribute.get()?.let { return it }

        val created = FusionRequestGate()
        return attribute.setIfAbsent(created) ?: created
    }
}
