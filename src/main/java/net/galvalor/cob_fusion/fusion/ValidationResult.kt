package net.galvalor.cob_fusion.fusion

import net.minecraft.network.chat.Component

/**
 * Result of a fusion validation: a validity flag plus an optional message.
 */
data class ValidationResult(
    val isValid: Boolean,
    val message: Component = Component.empty()
)
