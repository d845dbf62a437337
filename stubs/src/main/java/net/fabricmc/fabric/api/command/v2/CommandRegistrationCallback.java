// Stand-in for Fabric API's CommandRegistrationCallback (net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback), for running the mod outside the game.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

/**
 * Fired once by the host with the server's command dispatcher. There are no registries or
 * environments here, so {@code registryAccess} and {@code environment} are whatever the host passes
 * (the host example passes null).
 */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, registryAccess, environment) -> {
        for (CommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess, environment);
        }
    });

    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
