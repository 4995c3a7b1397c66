// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player (payload sent to the server) or the client player (sent to the client). */
    Player player();

    /** Runs the task on the main thread; everything already runs there in this start, so now. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
