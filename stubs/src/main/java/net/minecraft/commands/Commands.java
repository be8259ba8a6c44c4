// Stand-in for Minecraft 1.21.1 (not the real game): the server's command dispatcher and its helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.server.level.ServerPlayer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();
    /** Hooks run by every new Commands (loaders register their command events here). */
    public static final List<Consumer<Commands>> ON_CREATE = new ArrayList<>();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandBuildContext buildContext;

    public Commands(CommandBuildContext buildContext) {
        this.buildContext = buildContext;
        for (Consumer<Commands> hook : List.copyOf(ON_CREATE)) hook.accept(this);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public CommandBuildContext getBuildContext() { return buildContext; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs "/command" (the slash is optional) for the source; errors go back to the source in red. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command").withStyle(ChatFormatting.RED));
        }
    }

    /** Sends the player the usage lines of every command it may run. */
    public void sendCommands(ServerPlayer player) {
        if (player.connection == null) return;
        List<String> usage = new ArrayList<>();
        for (String u : dispatcher.getAllUsage(dispatcher.getRoot(), player.createCommandSourceStack(), true)) usage.add("/" + u);
        player.connection.send(new ClientboundCommandsPacket(usage));
    }

    /** Intermediary twin of sendCommands. */
    public void method_9241(ServerPlayer player) { sendCommands(player); }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
