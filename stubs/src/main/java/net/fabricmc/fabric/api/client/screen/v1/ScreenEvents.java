// Stand-in for Fabric API's ScreenEvents (net.fabricmc.fabric.api.client.screen.v1.ScreenEvents), for running the mod outside the game.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * AFTER_INIT fires at the end of every screen init (open and resize). The per-screen events live on
 * their screen and start empty again on each of its inits; the client fires afterRender after the
 * screen's render.
 */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = Event.create(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, scaledWidth, scaledHeight);
        }
    });

    private ScreenEvents() {
    }

    /**
     * Fabric API also has BEFORE_INIT and beforeRender, which this stub lacks.
     */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return perScreen(screen, "afterRender", () -> Event.create(listeners -> (current, context, mouseX, mouseY, delta) -> {
            for (AfterRender listener : listeners) {
                listener.afterRender(current, context, mouseX, mouseY, delta);
            }
        }));
    }

    @SuppressWarnings("unchecked")
    static <T> Event<T> perScreen(class_437 screen, String name, Supplier<Event<T>> factory) {
        if (screen == null) {
            throw new NullPointerException("screen");
        }
        return (Event<T>) screen.fabric_getEvents().computeIfAbsent(name, key -> factory.get());
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
