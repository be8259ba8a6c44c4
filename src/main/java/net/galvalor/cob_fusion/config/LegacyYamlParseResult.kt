/*
 * Holds the parsed root map or null, its diagnostics and an optional cause.
 */
package net.galvalor.cob_fusion.config

internal data class LegacyYamlParseResult(
    val root: Map<String, Any>?,
    val diagnostics: List<ConfigDiagnostic>,
    val cause: Throwable? = null,
)
