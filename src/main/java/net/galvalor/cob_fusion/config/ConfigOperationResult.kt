/*
 * Represents a configuration operation's outcome as either a success, which carries the loaded
 * snapshot and the action that produced it, or a failure, which carries diagnostics; each renders
 * a one-line summary.
 */
package net.galvalor.cob_fusion.config

import java.nio.file.Path

sealed interface ConfigOperationResult {
    /**
     * sourcePath defaults to configPath, and only the MIGRATED_LEGACY summary shows both paths.
     */
    data class Success(
        val snapshot: ConfigSnapshot,
        val action: ConfigAction,
        val configPath: Path,
        val sourcePath: Path = configPath,
        val warnings: List<ConfigDiagnostic> = emptyList()
    ) : ConfigOperationResult {
        fun summary(): String =
            when (action) {
                ConfigAction.LOADED -> "Loaded fusion configuration from $configPath"
                ConfigAction.CREATED_DEFAULT -> "Created and loaded default fusion configuration at $configPath"
                ConfigAction.MIGRATED_LEGACY -> "Migrated and loaded fusion configuration from $sourcePath to $configPath"
            }
    }

    data class Failure(
        val path: Path?,
        val diagnostics: List<ConfigDiagnostic>,
        val cause: Throwable? = null
    ) : ConfigOperationResult {
        /**
         * Uses the first ERROR diagnostic, then any first diagnostic, then a generic message that
         * adds " at <path>" only when path is non-null.
         */
        fun summary(): String =
            diagnostics.firstOrNull { it.severity == ConfigDiagnosticSeverity.ERROR }?.render()
                ?: diagnostics.firstOrNull()?.render()
                ?: "Unknown configuration failure${path?.let { " at $it" }.orEmpty()}"
    }
}
