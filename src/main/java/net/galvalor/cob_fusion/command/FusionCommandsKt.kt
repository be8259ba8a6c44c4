@file:JvmName("FusionCommandsKt")

package net.galvalor.cob_fusion.command

import net.galvalor.cob_fusion.config.ConfigOperationResult

/**
 * True only when the reload flipped enableFusionCommands. An unchanged value needs no resend.
 */
internal fun adminCommandTreeChanged(
    commandsWereEnabled: Boolean,
    result: ConfigOperationResult.Success,
): Boolean = commandsWereEnabled != result.snapshot.enableFusionCommands

/**
 * For example, two warnings give "<summary> with 2 configuration warnings; see the server log for
 * details".
 */
internal fun configReloadSummary(result: ConfigOperationResult.Success): String =
    if (result.warnings.isEmpty()) {
        result.summary()
    } else {
        val warningLabel = if (result.warnings.size == 1) "warning" else "warnings"
        "${result.summary()} with ${result.warnings.size} configuration $warningLabel; see the server log for details"
    }
