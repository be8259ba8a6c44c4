/*
 * Holds the size constants and constraint builders for the fusion screen. The root width may run
 * from 280 to 420, preferring 420. adaptiveSpec picks one of three arrangements of the base, donor
 * and result panels from the width breakpoints.
 */
package net.galvalor.cob_fusion.screen.core

import net.galvalor.brecher_core.ui.UiAdaptiveArrangement
import net.galvalor.brecher_core.ui.UiAdaptiveSpec
import net.galvalor.brecher_core.ui.UiInsets
import net.galvalor.brecher_core.ui.UiKey
import net.galvalor.brecher_core.ui.UiSizeConstraints

internal object FusionUiLayout {
    const val MINIMUM_WIDTH: Int = 280
    const val PREFERRED_WIDTH: Int = 420
    const val MAXIMUM_WIDTH: Int = 420
    const val TWO_COLUMN_BREAKPOINT: Int = 360
    const val THREE_COLUMN_BREAKPOINT: Int = 388

    val ROOT_PADDING: UiInsets = UiInsets(3, 7, 9, 8)

    val RESULT_COLUMN_MARGIN: UiInsets = UiInsets(0, 2, 0, 2)
    const val CANDIDATE_MODEL_SCALE: Float = 32f
    const val CANDIDATE_MODEL_VERTICAL_OFFSET: Float = -4f
    const val RESULT_MODEL_SCALE: Float = 48f
    const val RESULT_MODEL_VERTICAL_OFFSET: Float = -28f
    const val PARTY_BUTTON_HEIGHT: Int = 16
    const val RESULT_PANEL_MINIMUM_HEIGHT: Int = 104

    /**
     * Below 360 the panels stack in a column in the order base, donor, result. From 360 they use a
     * two-column grid, with the result spanning both columns under base and donor. From 388 they
     * use a 13-unit grid with the result in the middle, so 4 + 5 + 4 = 13 gives the result
     * slightly more room.
     */
    fun adaptiveSpec(baseKey: UiKey, resultKey: UiKey, donorKey: UiKey): UiAdaptiveSpec =
        UiAdaptiveSpec.builder(
            UiAdaptiveArrangement.column()
                .order(baseKey, donorKey, resultKey)
                .build(),
        )
            .breakpoint(
                TWO_COLUMN_BREAKPOINT,
                UiAdaptiveArrangement.grid(2)
                    .order(baseKey, donorKey, resultKey)
                    .span(resultKey, 2)
                    .build(),
            )
            .breakpoint(
                THREE_COLUMN_BREAKPOINT,
                UiAdaptiveArrangement.grid(13)
                    .order(baseKey, resultKey, donorKey)
                    .span(baseKey, 4)
                    .span(resultKey, 5)
                    .span(donorKey, 4)
                    .build(),
            )
            .build()

    fun rootSize(): UiSizeConstraints = UiSizeConstraints.width(
        MINIMUM_WIDTH,
        PREFERRED_WIDTH,
        MAXIMUM_WIDTH,
    )

    fun candidateModelSize(): UiSizeConstraints = UiSizeConstraints.range(
        68,
        76,
        Int.MAX_VALUE,
        52,
        56,
        62,
    )

    fun resultModelSize(): UiSizeConstraints = UiSizeConstraints.range(
        80,
        88,
        Int.MAX_VALUE,
        72,
        78,
        84,
    )
}
