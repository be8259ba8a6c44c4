package net.galvalor.cob_fusion.config

/**
 * One configuration problem, located by [path].
 */
data class ConfigDiagnostic(
    val severity: ConfigDiagnosticSeverity,
    val kind: ConfigDiagnosticKind,
    val path: String,
    val message: String,
) {
    /**
     * Single-line form; severity and kind are left out.
     */
    fun render(): String = "$path: $message"
}
