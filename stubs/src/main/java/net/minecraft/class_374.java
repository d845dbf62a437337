// Stand-in for Minecraft's ToastManager (net.minecraft.class_374), for running the mod outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Records every toast shown (title and description text) instead of drawing it. */
public class class_374 {
    private final List<Toast> toasts = new ArrayList<>();

    class_374() {
    }

    synchronized void add(class_2561 title, class_2561 description) {
        toasts.add(new Toast(title == null ? "" : title.getString(), description == null ? "" : description.getString()));
    }

    /** For the host: every toast shown so far, oldest first. */
    public synchronized List<Toast> hostToasts() {
        return List.copyOf(toasts);
    }

    /** For the host: one shown toast. */
    public record Toast(String title, String description) {
    }
}
