// Stand-in for Minecraft's DrawContext (net.minecraft.class_332), for running the mod outside the game.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Records the text drawn on it, one entry per text draw call (tooltip lines as "[tooltip] ..."), in
 * draw order; fills only paint and leave no record. Text whose line lies wholly outside the active
 * scissor area (after the matrix stack's scale) is not recorded, since it would not be seen.
 */
public class class_332 {
    private final List<String> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** For the host and tests: an empty context to render into. */
    public class_332() {
    }

    /** For the host: the text drawn so far, in order. */
    public List<String> hostDrawnText() {
        return List.copyOf(drawn);
    }

    /**
     * Empty in this stub: nothing is painted, unlike Minecraft's DrawContext, which fills the
     * rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int rgb) {
        record(text, y, font);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int rgb) {
        record(text.getString(), y, font);
    }

    public void method_35719(class_327 font, class_5481 text, int centerX, int y, int rgb) {
        record(class_327.plain(text), y, font);
    }

    public int method_51433(class_327 font, String text, int x, int y, int rgb, boolean shadow) {
        record(text, y, font);
        return x + font.method_1727(text);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int rgb, boolean shadow) {
        String value = text.getString();
        record(value, y, font);
        return x + font.method_1727(value);
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int rgb, boolean shadow) {
        record(class_327.plain(text), y, font);
        return x + font.method_30880(text);
    }

    public void method_51447(class_327 font, List<? extends class_5481> lines, int mouseX, int mouseY) {
        for (class_5481 line : lines) {
            drawn.add("[tooltip] " + class_327.plain(line));
        }
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        // Only the y range is kept and x is ignored; Minecraft clips on both axes.
        int[] area = {y1, y2};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[]{Math.max(y1, outer[0]), Math.min(y2, outer[1])};
        }
        scissors.push(area);
    }

    public void method_44380() {
        // An empty stack is ignored here; Minecraft's DrawContext throws on scissor stack
        // underflow.
        scissors.poll();
    }

    private void record(String text, int y, class_327 font) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int[] area = scissors.peek();
        if (area != null) {
            float top = y * matrices.scaleY();
            float bottom = (y + font.field_2000) * matrices.scaleY();
            if (bottom <= area[0] || top >= area[1]) {
                return;
            }
        }
        drawn.add(text);
    }
}
