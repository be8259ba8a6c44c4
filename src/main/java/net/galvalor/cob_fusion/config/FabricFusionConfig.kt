/*
 * Loads the fusion TOML at mod init, then watches the file during each server run and reloads it
 * on change. Change callbacks are moved onto the server thread with server.execute, so reload
 * always runs there. The watcher field links start, stop and the callbacks: start replaces it,
 * stop clears it, and stale callbacks compare against it.
 */
package net.galvalor.cob_fusion.config

import com.electronwill.nightconfig.core.file.FileWatcher
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.server.MinecraftServer
import net.galvalor.cob_fusion.BrecherCobblemonFusion
import java.time.Duration

object FabricFusionConfig {
    private var watcher: FileWatcher? = null

    fun install() {
        FusionConfig.loadOrCreate()
        ServerLifecycleEvents.SERVER_STARTING.register(ServerLifecycleEvents.ServerStarting { server ->
            start(server)
        })
        ServerLifecycleEvents.SERVER_STOPPING.register(ServerLifecycleEvents.ServerStopping {
            stop()
        })
    }

    private fun start(server: MinecraftServer) {
        val configPath = FusionConfig.loader.configPath
        // Polls every 250 ms; failures are logged with a pointer to the manual reload command.
        val activeWatcher = FileWatcher(Duration.ofMillis(250), ::reportWatcherFailure)
        watcher = activeWatcher
        activeWatcher.addWatchFuture(configPath) {
            server.execute {
                // Ignore changes reported by a watcher that has since been replaced or stopped.
                if (watcher === activeWatcher) {
                    reload(server)
                }
            }
        }.exceptionally {
            reportWatcherFailure(it)
            null
        }
        // Reloads once at start so edits made while no server was running apply without waiting
        // for a file change.
        reload(server)
    }

    private fun reload(server: MinecraftServer) {
        // Read before reloading so the old and new flags can be compared; only a successful reload
        // that changes the flag resends command trees.
        val commandsWereEnabled = FusionConfig.enableFusionCommands
        val result = FusionConfig.reload()
        if (result is ConfigOperationResult.Success && commandsWereEnabled != result.snapshot.enableFusionCommands) {
            // Resend the command tree so clients see the commands appear or disappear.
            val players = server.method_3760().method_14571()
            val commands = server.method_3734()
            for (player in players) commands.method_9241(player)
        }
    }

    private fun stop() {
        val activeWatcher = watcher
        // Cleared before stopping, so a change callback still queued on the server sees a
        // different watcher and skips its reload.
        watcher = null
        activeWatcher?.stop()
    }

    private fun reportWatcherFailure(error: Throwable) {
        BrecherCobblemonFusion.LOGGER.warn(
            "Could not watch the fusion TOML. Use /cob_fusion reload to apply edits.",
            error
        )
    }
}
