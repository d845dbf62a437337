// Stand-in for Fabric API's ClientCommandRegistrationCallback (net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback), for running the mod outside the game.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

/**
 * Fired once by the host with the client's command dispatcher. There are no registries here, so
 * {@code registryAccess} is whatever the host passes (the host example passes null).
 */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess);
        }
    });

    /**
     * registryAccess is an Object here, where Fabric API passes a CommandRegistryAccess.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
