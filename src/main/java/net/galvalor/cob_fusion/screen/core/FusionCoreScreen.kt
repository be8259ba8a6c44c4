/*
 * Builds the client screen for the fusion menu from a declarative spec. Each call to create makes
 * its own FusionUiState, which builds the UI tree from the screen controller. The spec ties that
 * state's open and dispose hooks to the screen's lifecycle. Every screen made here shares one
 * theme and one window spec.
 */
package net.galvalor.cob_fusion.screen.core

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.galvalor.brecher_core.client.DeclarativeMenuScreen
import net.galvalor.brecher_core.client.UiMenuScreenFactory
import net.galvalor.brecher_core.ui.UiScrollbarPolicy
import net.galvalor.brecher_core.ui.screen.UiMenuLayout
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec
import net.galvalor.brecher_core.ui.screen.UiOverflow
import net.galvalor.brecher_core.ui.screen.UiWindowChrome
import net.galvalor.brecher_core.ui.screen.UiWindowSize
import net.galvalor.brecher_core.ui.screen.UiWindowSpec
import net.galvalor.brecher_core.ui.theme.UiElevation
import net.galvalor.brecher_core.ui.theme.UiTheme
import net.galvalor.brecher_core.ui.theme.UiThemes
import net.galvalor.cob_fusion.menu.FusionMenu

@OnlyIn(Dist.CLIENT)
object FusionCoreScreen {

    private val GRAPHITE: UiTheme = UiThemes.COBBLEMON_GRAPHITE_CHARCOAL
    /**
     * A graphite theme variant with square corners and flat elevation.
     */
    internal val THEME: UiTheme = GRAPHITE.derive("cobblemon_fusion")
        .metrics(GRAPHITE.metrics().withCornerRadius(0))
        .elevation(UiElevation.FLAT)
        .build()

    /**
     * A centered medium window with title and close chrome that scrolls when its content
     * overflows. Its height is capped at a fraction of 0.945, and it does not pause the game.
     */
    internal val WINDOW: UiWindowSpec =
        UiWindowSpec.centered(UiWindowSize.MEDIUM)
            .chrome(UiWindowChrome.TITLE_CLOSE)
            .overflow(UiOverflow.AUTO_SCROLL)
            .scrollbarPolicy(UiScrollbarPolicy.OVERLAY)
            .maximumHeightFraction(0.945)
            .pauseScreen(false)
            .rootSurface(true)
            .build()

    @JvmStatic
    fun create(
        menu: FusionMenu,
        inventory: Inventory,
        title: Component,
    ): DeclarativeMenuScreen<FusionMenu> {
        // The state is created on each call and captured by the builder lambda, so each screen
        // instance keeps its own selection.
        val state = FusionUiState(menu, inventory)
        val spec = UiMenuScreenSpec.builder(menu, inventory, title) { context ->
            state.build(context.controller())
        }
            .layout(UiMenuLayout.sessionOnly())
            .theme(THEME)
            .window(WINDOW)
            .onOpen { state.open() }
            .onDispose { state.dispose() }
            .build()
        return UiMenuScreenFactory.create(spec)
    }
}
