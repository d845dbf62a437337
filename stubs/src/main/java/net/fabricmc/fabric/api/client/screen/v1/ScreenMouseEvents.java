// Stand-in for Fabric API's ScreenMouseEvents (net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents), for running the mod outside the game.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

/**
 * Per-screen "allow" events, asked by the client before the screen gets the click, release or scroll;
 * the first listener that returns false cancels it. They start empty again on each init of the screen.
 */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    /**
     * This stub has only the allow events; Fabric API also has before and after click, release and
     * scroll events per screen.
     */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ScreenEvents.perScreen(screen, "allowMouseClick", () -> Event.create(listeners -> (current, mouseX, mouseY, button) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(current, mouseX, mouseY, button)) {
                    return false;
                }
            }
            return true;
        }));
    }

    public static Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return ScreenEvents.perScreen(screen, "allowMouseRelease", () -> Event.create(listeners -> (current, mouseX, mouseY, button) -> {
            for (AllowMouseRelease listener : listeners) {
                if (!listener.allowMouseRelease(current, mouseX, mouseY, button)) {
                    return false;
                }
            }
            return true;
        }));
    }

    public static Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return ScreenEvents.perScreen(screen, "allowMouseScroll", () -> Event.create(listeners -> (current, mouseX, mouseY, horizontalAmount, verticalAmount) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(current, mouseX, mouseY, horizontalAmount, verticalAmount)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
