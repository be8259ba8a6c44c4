package net.galvalor.cob_fusion.fusion

/**
 * Pure safety policy for donor consent.
 *
 * Consent must be renewed when the server would consume the donor but the
 * client did not expect the donor to be consumed.
 */
internal fun requiresRenewedDonorConsent(
    serverConsumesDonor: Boolean,
    clientExpectedDonorConsumption: Boolean,
): Boolean = serverConsumesDonor && !clientExpectedDonorConsumption
