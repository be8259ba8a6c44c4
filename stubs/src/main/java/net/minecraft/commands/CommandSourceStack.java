// Stand-in for Minecraft 1.21.1 (not the real game): who runs a command (a player or the console) and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandSourceStack {
    private static final Logger LOGGER = LogManager.getLogger();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final String name;
    private final int permissionLevel;

    /** player: null for the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, String name, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayer() { return player; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /** Tells the source; when broadcast, other operators and the log see it too. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        tell(text);
        // Sends the note to every other player with permission level 2 and logs it, with no check
        // of the sendCommandFeedback or logAdminCommands game rules that gate these copies in
        // Minecraft.
        if (broadcastToAdmins) {
            Component note = Component.literal("[" + name + ": " + text.getString() + "]").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.hasPermissions(2)) other.sendSystemMessage(note);
            }
            if (player != null) LOGGER.info("[{}: {}]", name, text.getString());
        }
    }

    public void sendFailure(Component message) { tell(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    private void tell(Component text) {
        if (player != null) player.sendSystemMessage(text);
        else System.out.println("[" + name + "] " + text.getString());
    }
}
