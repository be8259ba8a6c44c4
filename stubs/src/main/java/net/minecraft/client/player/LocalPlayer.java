// Stand-in for Minecraft 1.21.1 (not the real game): the player on the client side of the connection.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final Minecraft minecraft;
    private final Connection connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, Connection connection, UUID id, String name) {
        super(level, id, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Closes the open menu here and tells the server. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Closes the menu and its screen on the client only (also used when the server closes it). */
    public void clientSideCloseContainer() {
        boolean screenShowsMenu = minecraft.screen instanceof MenuAccess<?> access && access.getMenu() == containerMenu;
        if (screenShowsMenu) {
            containerMenu = inventoryMenu;     // the screen's removed() tells the menu
        } else {
            doCloseContainer();
        }
        minecraft.setScreen(null);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (minecraft.getConnection() != null) minecraft.getConnection().handleSystemChat(message, overlay);
    }
}
