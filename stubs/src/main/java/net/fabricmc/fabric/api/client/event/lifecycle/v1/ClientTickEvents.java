// Stand-in for Fabric API's ClientTickEvents (net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents), for running the mod outside the game.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Fired by the client's tick (class_310.hostTick) once per tick, after the screen's tick. */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(listeners -> client -> {
        for (EndTick listener : listeners) {
            listener.onEndTick(client);
        }
    });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
