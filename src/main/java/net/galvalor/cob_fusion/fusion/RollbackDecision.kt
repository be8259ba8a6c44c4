/*
 * Lists the outcomes a fusion rollback check can report.
 */
package net.galvalor.cob_fusion.fusion

enum class RollbackDecision { ALLOWED, NOT_LATEST, BASE_STATE_CHANGED, UNSUPPORTED_TRANSACTION }
