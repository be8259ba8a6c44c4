// Stand-in for Minecraft 1.21.1 (not the real game): the client's handler for packets from the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps received chat lines and command usage strings and prints chat, commands and sounds to
 * standard output, where Minecraft's listener shows chat and action-bar text on screen, builds a
 * command tree and plays sounds.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final List<String> chatLog = new ArrayList<>();
    private List<String> commands = List.of();

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }

    public void send(CustomPacketPayload payload) { connection.send(payload); }

    /** The usage lines of the commands the server lets this player run. */
    public List<String> getCommands() { return commands; }

    /** Every chat and action-bar line received, oldest first. */
    public List<String> getChatLog() { return Collections.unmodifiableList(chatLog); }

    @Override
    public void handleOpenScreen(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData) {
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory, extraData);
        minecraft.player.containerMenu = menu;
        MenuScreens.create(type, minecraft, containerId, title);
    }

    @Override
    public void handleContainerClose(int containerId) {
        if (minecraft.player.containerMenu != null && minecraft.player.containerMenu.containerId == containerId) {
            minecraft.player.clientSideCloseContainer();
        }
    }

    @Override
    public void handleSystemChat(Component message, boolean overlay) {
        String line = (overlay ? "[actionbar] " : "[chat] ") + message.getString();
        chatLog.add(line);
        System.out.println(line);
    }

    @Override
    public void handleCommands(List<String> usage) {
        commands = List.copyOf(usage);
        System.out.println("[commands] " + String.join(", ", commands));
    }

    @Override
    public void handleContainerContent(List<ItemStack> inventoryItems) {
        Inventory inventory = minecraft.player.getInventory();
        int n = Math.min(inventory.getContainerSize(), inventoryItems.size());
        for (int i = 0; i < n; i++) inventory.setItem(i, inventoryItems.get(i).copy());
    }

    @Override
    public void handleSound(ResourceLocation sound, BlockPos pos) {
        System.out.println("[sound] " + sound + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }
}
