// Stand-in for Fabric API's ServerLifecycleEvents (net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents), for running the mod outside the game.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Server lifecycle events; the host fires {@link #SERVER_STARTING} before a world is loaded. */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = Event.create(listeners -> server -> {
        for (ServerStarting listener : listeners) {
            listener.onServerStarting(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }
}
