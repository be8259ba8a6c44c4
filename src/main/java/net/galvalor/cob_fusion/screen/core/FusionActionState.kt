/*
 * Pairs a blocking reason with its fusion preview and validation; fusion can be performed only
 * when the reason is READY.
 */
package net.galvalor.cob_fusion.screen.core

import net.galvalor.cob_fusion.fusion.FusionPreview
import net.galvalor.cob_fusion.menu.FusionMenu

internal data class FusionActionState(
    val reason: FusionBlockingReason,
    val preview: FusionPreview?,
    val validation: FusionMenu.ClientValidation?,
) {
    val canPerform: Boolean
        get() = reason == FusionBlockingReason.READY
}
