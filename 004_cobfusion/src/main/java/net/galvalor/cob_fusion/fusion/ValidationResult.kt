/*
 * Outcome of a fusion check; message stays empty on success.
 */
package net.galvalor.cob_fusion.fusion

data class ValidationResult(
    val isValid: Boolean,
    val message: String = ""
)
