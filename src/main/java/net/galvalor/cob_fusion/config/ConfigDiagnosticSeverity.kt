/*
 * Two severities for ConfigDiagnostic, WARNING declared before ERROR, with no behavior.
 */
package net.galvalor.cob_fusion.config

enum class ConfigDiagnosticSeverity {
    WARNING,
    ERROR,
}
