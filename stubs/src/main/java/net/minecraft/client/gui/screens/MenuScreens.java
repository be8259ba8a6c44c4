// Stand-in for Minecraft 1.21.1 (not the real game): which screen the client opens for each menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MenuScreens {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        ScreenConstructor<?, ?> previous = SCREENS.put(type, constructor);
        // A repeat registration only warns and replaces, where Minecraft throws
        // IllegalStateException.
        if (previous != null && previous != constructor) LOGGER.warn("Replacing the screen registered for menu type {}", type);
    }

    /** Fabric intermediary name of {@link #register}. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void method_17542(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        register(type, constructor);
    }

    /**
     * Builds the screen for the menu the client player has just opened (its containerMenu, which must have
     * the given id) and shows it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", type);
            return;
        }
        // Reuses the player's open menu, where Minecraft builds a new one from the type and makes
        // it the player's containerMenu.
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (menu == null || menu.containerId != containerId || menu.getType() != type) {
            LOGGER.warn("No open menu {} of type {} on the client player", containerId, type);
            return;
        }
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.setScreen(screen);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
