/*
 * Holds what a declarative menu screen is built from: the menu, the player inventory, the title,
 * the content function, the theme, the window and the open and dispose hooks. Instances are made
 * only through builder(...), which takes the four required parts and rejects null for each of them
 * at once. The optional parts start from defaults, and every setter rejects null, so no getter of
 * a built spec returns null. build() copies the builder's current fields into a new spec, so
 * setting them again afterwards leaves specs already built unchanged.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.function.Function;

import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Everything a declarative menu screen needs: its menu, content function, theme, window and
 * lifecycle hooks.
 */
public final class UiMenuScreenSpec<M extends AbstractContainerMenu> {
    private final M menu;
    private final Inventory inventory;
    private final Component title;
    private final Function<UiScreenContext, UiNode> content;
    private final UiTheme theme;
    private final UiWindowSpec window;
    private final Runnable onOpen;
    private final Runnable onDispose;

    /**
     * Copies the fields without checks because the builder has already rejected null in its
     * constructor and in every setter.
     */
    private UiMenuScreenSpec(Builder<M> b) {
        this.menu = b.menu;
        this.inventory = b.inventory;
        this.title = b.title;
        this.content = b.content;
        this.theme = b.theme;
        this.window = b.window;
        this.onOpen = b.onOpen;
        this.onDispose = b.onDispose;
    }

    public static <M extends AbstractContainerMenu> Builder<M> builder(M menu, Inventory inventory, Component title,
                                                                       Function<UiScreenContext, UiNode> content) {
        return new Builder<>(menu, inventory, title, content);
    }

    public M menu() { return menu; }
    public Inventory inventory() { return inventory; }
    public Component title() { return title; }
    public Function<UiScreenContext, UiNode> content() { return content; }
    public UiTheme theme() { return theme; }
    public UiWindowSpec window() { return window; }
    public Runnable onOpen() { return onOpen; }
    public Runnable onDispose() { return onDispose; }

    public static final class Builder<M extends AbstractContainerMenu> {
        private final M menu;
        private final Inventory inventory;
        private final Component title;
        private final Function<UiScreenContext, UiNode> content;
        /**
         * Default theme, used unless theme(...) replaces it.
         */
        private UiTheme theme = UiThemes.COBBLEMON_GRAPHITE_CHARCOAL;
        /**
         * Each builder builds its own default window: centred, MEDIUM width, no chrome,
         * AUTO_SCROLL overflow, overlay scrollbar, at most 0.9 of the screen height, pausing, with
         * a root surface.
         */
        private UiWindowSpec window = UiWindowSpec.centered(UiWindowSize.MEDIUM).build();
        /**
         * No-op defaults, so either hook can be run without a null check when the screen opens or
         * is disposed.
         */
        private Runnable onOpen = () -> {};
        private Runnable onDispose = () -> {};

        private Builder(M menu, Inventory inventory, Component title, Function<UiScreenContext, UiNode> content) {
            this.menu = Objects.requireNonNull(menu);
            this.inventory = Objects.requireNonNull(inventory);
            this.title = Objects.requireNonNull(title);
            this.content = Objects.requireNonNull(content);
        }

        /** Only the session-only layout exists, and it is what the screen does, so nothing is kept. */
        public Builder<M> layout(UiMenuLayout layout) { Objects.requireNonNull(layout); return this; }
        public Builder<M> theme(UiTheme theme) { this.theme = Objects.requireNonNull(theme); return this; }
        public Builder<M> window(UiWindowSpec window) { this.window = Objects.requireNonNull(window); return this; }
        public Builder<M> onOpen(Runnable onOpen) { this.onOpen = Objects.requireNonNull(onOpen); return this; }
        public Builder<M> onDispose(Runnable onDispose) { this.onDispose = Objects.requireNonNull(onDispose); return this; }

        /**
         * May be called more than once; each call makes a new spec from whatever the builder holds
         * at that moment.
         */
        public UiMenuScreenSpec<M> build() {
            return new UiMenuScreenSpec<>(this);
        }
    }
}
