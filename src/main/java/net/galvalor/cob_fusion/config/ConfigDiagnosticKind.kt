/*
 * Plain enum of nine kinds for ConfigDiagnostic.kind, with no behavior.
 */
package net.galvalor.cob_fusion.config

enum class ConfigDiagnosticKind {
    IO,
    TOML_SYNTAX,
    LEGACY_YAML_SYNTAX,
    WRONG_TYPE,
    UNKNOWN_KEY,
    MISPLACED_KEY,
    OUT_OF_RANGE,
    INVALID_VALUE,
    DEPRECATED,
}
