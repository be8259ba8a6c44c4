/*
 * Registers the operator-only /fusion command tree with four branches: reload, rollback
 * <transaction_id>, recent and player <player>. Reload reruns YamlConfig.reload. Rollback turns
 * its argument into a UUID, asks FusionTransactionManager to undo that transaction on the server,
 * and maps each RollbackResult kind to a chat reply. Recent and player only read transaction lists
 * from the same manager and print them. Every handler returns 1 after a success reply and 0 after
 * a failure reply, as Brigadier expects.
 */
package net.galvalor.cob_fusion.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.network.chat.Component
import net.galvalor.cob_fusion.config.YamlConfig
import net.galvalor.cob_fusion.fusion.FusionTransactionManager
import java.util.UUID

object FusionCommands {

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        // The permission check sits on the root literal, so all four branches need permission
        // level 2 before any of them resolves.
        dispatcher.register(
            Commands.literal("fusion")
                .requires { it.hasPermission(2) } // Requires operator permission
                .then(
                    Commands.literal("reload")
                        .executes { context ->
                            try {
                                // Any exception from the reload is caught and reported to the
                                // caller with its message, and the command returns 0 instead of
                                // failing the dispatch.
                                YamlConfig.reload()
                                // Passing true as the second argument also broadcasts the feedback
                                // to other operators. The lambda builds the message only when it
                                // is sent.
                                context.source.sendSuccess(
                                    { Component.literal("Successfully reloaded fusion configuration") },
                                    true
                                )
                                1
                            } catch (e: Exception) {
                                context.source.sendFailure(
                                    Component.literal("Failed to reload configuration: ${e.message}")
                                )
                                0
                            }
                        }
                )
                .then(
                    Commands.literal("rollback")
                        .then(
                            Commands.argument("transaction_id", StringArgumentType.string())
                                .executes { context ->
                                    val transactionId = try {
                                        // StringArgumentType.string accepts hyphens without
                                        // quotes, so a plain UUID parses. A malformed value makes
                                        // UUID.fromString throw IllegalArgumentException, which is
                                        // caught below.
                                        UUID.fromString(StringArgumentType.getString(context, "transaction_id"))
                                    } catch (e: IllegalArgumentException) {
                                        context.source.sendFailure(
                                            Component.literal("Invalid transaction ID format")
                                        )
                                        // Returns 0 from the executes lambda straight away, so the
                                        // manager is never called with a bad ID.
                                        return@executes 0
                                    }

                                    val server = context.source.server
                                    val result = FusionTransactionManager.rollbackTransaction(transactionId, server)

                                    // Only Success is broadcast and returns 1. NotFound, Expired,
                                    // PlayerOffline and PokemonNotFound each send the manager's
                                    // message to the caller alone and return 0.
                                    when (result) {
                                        is FusionTransactionManager.RollbackResult.Success -> {
                                            context.source.sendSuccess(
                                                { Component.literal("Rollback successful: ${result.message}") },
                                                true
                                            )
                                            1
                                        }
                                        is FusionTransactionManager.RollbackResult.NotFound -> {
                                            context.source.sendFailure(Component.literal(result.message))
                                            0
                                        }
                                        is FusionTransactionManager.RollbackResult.Expired -> {
                                            context.source.sendFailure(Component.literal(result.message))
                                            0
                                        }
                                        is FusionTransactionManager.RollbackResult.PlayerOffline -> {
                                            context.source.sendFailure(Component.literal(result.message))
                                            0
                                        }
                                        is FusionTransactionManager.RollbackResult.PokemonNotFound -> {
                                            context.source.sendFailure(Component.literal(result.message))
                                            0
                                        }
                                    }
                                }
                        )
                )
                .then(
                    Commands.literal("recent")
                        .executes { context ->
                            val transactions = FusionTransactionManager.getRecentTransactions()

                            // Replies here use false, so they go only to the caller. The full list
                            // from the manager is printed with no cap.
                            if (transactions.isEmpty()) {
                                context.source.sendSuccess(
                                    { Component.literal("No recent fusion transactions") },
                                    false
                                )
                            } else {
                                context.source.sendSuccess(
                                    { Component.literal("Recent fusion transactions:") },
                                    false
                                )

                                // Each line shows the transaction ID and the player's UUID, not
                                // the player's name.
                                transactions.forEach { transaction ->
                                    context.source.sendSuccess(
                                        { Component.literal("- ${transaction.id}: Player ${transaction.playerUUID}") },
                                        false
                                    )
                                }
                            }

                            // Returns 1 even when the list is empty, because an empty listing
                            // still counts as success.
                            1
                        }
                )
                .then(
                    Commands.literal("player")
                        .then(
                            Commands.argument("player", EntityArgument.player())
                                .executes { context ->
                                    val player = EntityArgument.getPlayer(context, "player")
                                    // EntityArgument.player resolves to exactly one online player,
                                    // so this branch cannot look up players who are offline.
                                    val transactions = FusionTransactionManager.getPlayerTransactions(player.uuid)

                                    if (transactions.isEmpty()) {
                                        context.source.sendSuccess(
                                            { Component.literal("No fusion transactions for ${player.name.string}") },
                                            false
                                        )
                                    } else {
                                        context.source.sendSuccess(
                                            { Component.literal("Fusion transactions for ${player.name.string}:") },
                                            false
                                        )

                                        // Prints at most ten IDs, in the order the manager returns
                                        // them. For example, 25 transactions give the header plus
                                        // 10 lines.
                                        transactions.take(10).forEach { transaction ->
                                            context.source.sendSuccess(
                                                { Component.literal("- ${transaction.id}") },
                                                false
                                            )
                                        }
                                    }

                                    1
                                }
                        )
                )
        )
    }
}
