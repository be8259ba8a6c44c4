/*
 * Builds one Brigadier command tree under "cob_fusion" that only sources with permission level 2
 * can use, and registers it. The reload branch reloads FusionConfig. If reloading flips
 * enableFusionCommands, it resends the command tree to every online player, then reports a summary
 * or the failure. The rollback, recent and player branches stay in the tree but are gated by a
 * requires check on FusionConfig.enableFusionCommands. That check is read each time a source's
 * tree is built or a command runs, so these branches appear and disappear with the live setting.
 * Each executor returns 1 on success and 0 on failure, which Brigadier passes on as the command
 * result.
 */
package net.galvalor.cob_fusion.command

import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.UuidArgument
import net.minecraft.network.chat.Component
import net.galvalor.cob_fusion.config.ConfigOperationResult
import net.galvalor.cob_fusion.config.FusionConfig
import net.galvalor.cob_fusion.fusion.FusionTransactionManager

object FusionCommands {
    /**
     * The whole tree is built by this one call.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("cob_fusion")
                .requires { it.hasPermission(2) } // Requires operator permission
                .then(Commands.literal("reload")
                    .executes { context ->
                        val commandsWereEnabled = FusionConfig.enableFusionCommands
                        // commandsWereEnabled must be read before reload() runs, because the
                        // reload replaces the values FusionConfig exposes. Without it there would
                        // be nothing to compare the new setting against.
                        when (val result = FusionConfig.reload()) {
                            is ConfigOperationResult.Success -> {
                                // Clients cache the command tree they were sent, so the gated
                                // branches would keep showing or stay hidden until the tree is
                                // resent. This resend happens only when the flag actually changed.
                                if (adminCommandTreeChanged(commandsWereEnabled, result)) {
                                    context.source.server.playerList.players.forEach { player ->
                                        context.source.server.commands.sendCommands(player)
                                    }
                                }
                                // The true flag also shares the message with other operators and
                                // the log, so a config change is visible beyond the sender.
                                context.source.sendSuccess({ Component.literal(configReloadSummary(result)) }, true)
                                1
                            }
                            is ConfigOperationResult.Failure -> {
                                // On Failure the command returns 0 and does not resend any trees.
                                context.source.sendFailure(
                                    Component.literal(
                                        "Failed to reload configuration: ${result.summary()}. Previous settings were retained; see the server log for details."
                                    )
                                )
                                0
                            }
                        }
                    }
                )
                .then(Commands.literal("rollback")
                    .requires { FusionConfig.enableFusionCommands }
                    .then(Commands.argument("transaction_id", net.minecraft.commands.arguments.UuidArgument.uuid())
                        .executes { context ->
                            val transactionId = UuidArgument.getUuid(context, "transaction_id")
                            
                            // The UUID is parsed by UuidArgument, so a malformed id is rejected
                            // before this call is reached.
                            val result = FusionTransactionManager.rollbackTransaction(
                                transactionId,
                                context.source.server
                            )
                            
                            // This when is the lambda's Int result, so it must cover every
                            // RollbackResult case. A new case needs its own branch.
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
                                is FusionTransactionManager.RollbackResult.Conflict -> {
                                    // Conflict and RestorationFailed get a prefix. The other
                                    // failure cases send their message unchanged.
                                    context.source.sendFailure(Component.literal("Rollback conflict: ${result.message}"))
                                    0
                                }
                                is FusionTransactionManager.RollbackResult.RestorationFailed -> {
                                    context.source.sendFailure(Component.literal("Rollback failed: ${result.message}"))
                                    0
                                }
                            }
                        }
                    )
                )
                .then(Commands.literal("recent")
                    .requires { FusionConfig.enableFusionCommands }
                    .executes { context ->
                        val transactions = FusionTransactionManager.getRecentTransactions(
                            context.source.server
                        )
                        
                        // An empty list is still reported as success and returns 1.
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
                            
                            // Every returned transaction is listed, with no cap, unlike the player
                            // branch.
                            transactions.forEach { tx ->
                                context.source.sendSuccess(
                                    { Component.literal("- ${tx.id}: Player ${tx.playerUUID}") },
                                    false
                                )
                            }
                        }
                        
                        1
                    }
                )
                .then(Commands.literal("player")
                    .requires { FusionConfig.enableFusionCommands }
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes { context ->
                            val player = EntityArgument.getPlayer(context, "player")
                            // Lookup is by the resolved player's UUID. EntityArgument.player()
                            // needs exactly one online player, so offline players cannot be named
                            // here.
                            val transactions = FusionTransactionManager.getPlayerTransactions(
                                context.source.server,
                                player.uuid
                            )
                            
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
                                
                                // Only the first 10 entries are shown, in the order
                                // getPlayerTransactions returns them. For example, 25 transactions
                                // print the header plus 10 lines.
                                transactions.take(10).forEach { tx ->
                                    context.source.sendSuccess(
                                        { Component.literal("- ${tx.id}") },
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

/**
 * Compares the flag captured before the reload with the reloaded snapshot's value. For example,
 * true before and false after returns true and triggers the resend, while true and true returns
 * false.
 */
internal fun adminCommandTreeChanged(
    commandsWereEnabled: Boolean,
    result: ConfigOperationResult.Success,
): Boolean = commandsWereEnabled != result.snapshot.enableFusionCommands

/**
 * For example, two warnings give "<summary> with 2 configuration warnings; see the server log for
 * details".
 */
internal fun configReloadSummary(result: ConfigOperationResult.Success): String =
    if (result.warnings.isEmpty()) {
        // With no warnings, the plain summary is used with nothing appended.
        result.summary()
    } else {
        // Picks singular or plural: one warning gives "with 1 configuration warning".
        val warningLabel = if (result.warnings.size == 1) "warning" else "warnings"
        "${result.summary()} with ${result.warnings.size} configuration $warningLabel; see the server log for details"
    }
