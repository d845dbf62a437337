/*
 * Holds one pending tooltip in static fields, so drawing code can record a hovered element's
 * tooltip and render it later in the frame, on top of everything else. set ignores a null or empty
 * list and keeps any earlier tooltip, while clear drops only the lines and leaves the stale
 * coordinates.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Stores tooltip lines and the mouse position so the tooltip can be rendered later.
 */
final class DlcTooltipContext {
    private static List<class_5481> lines;
    private static int mouseX;
    private static int mouseY;

    private DlcTooltipContext() {
    }

    static void clear() {
        lines = null;
    }

    static void set(List<class_5481> tooltipLines, int mx, int my) {
        if (tooltipLines == null || tooltipLines.isEmpty()) {
            return;
        }
        lines = tooltipLines;
        mouseX = mx;
        mouseY = my;
    }

    static void render(class_332 guiGraphics, class_327 font) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        guiGraphics.method_51447(font, lines, mouseX, mouseY);
    }
}
