package net.galvalor.brecher_core.client;

import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class UiMenuScreenFactory {
    private UiMenuScreenFactory() {}

    /** A new screen for one opening of the spec's menu. */
    public static <M extends AbstractContainerMenu> DeclarativeMenuScreen<M> create(UiMenuScreenSpec<M> spec) {
        return new DeclarativeMenuScreen<>(spec);
    }
}
