/*
 * Plain enum of three config outcome constants, with no fields or behavior.
 */
package net.galvalor.cob_fusion.config

enum class ConfigAction {
    LOADED,
    CREATED_DEFAULT,
    MIGRATED_LEGACY,
}
