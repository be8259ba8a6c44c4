// Stand-in for Minecraft 1.21.1 (not the real game): what the client end does with game packets.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public interface ClientGamePacketListener {
    void handleOpenScreen(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData);

    void handleContainerClose(int containerId);

    void handleSystemChat(Component message, boolean overlay);

    void handleCommands(List<String> usage);

    /** A copy of every slot of the player's inventory, in slot order. */
    void handleContainerContent(List<ItemStack> inventoryItems);

    void handleSound(ResourceLocation sound, BlockPos pos);
}
