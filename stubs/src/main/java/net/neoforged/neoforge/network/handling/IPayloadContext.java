// Stand-in for NeoForge 21.1 (not the real loader): what a payload handler knows about the receiving side.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player on the receiving end: the sender's ServerPlayer on the server, the local player on the client. */
    Player player();

    PacketFlow flow();

    Connection connection();

    /** Runs the task on the main game thread (now, if already on it); the future completes when it has run. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
