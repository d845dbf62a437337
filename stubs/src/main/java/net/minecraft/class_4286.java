// Stand-in for Minecraft's CheckboxWidget (net.minecraft.class_4286), for running the mod outside the game.
package net.minecraft;

/** A 17 px box followed by its label; a click toggles it. Drawn as the text "[x] label" or "[ ] label". */
public class class_4286 extends class_339 {
    private static final int BOX = 17;

    private final class_327 font;
    private boolean checked;

    private class_4286(int x, int y, class_2561 label, class_327 font, boolean checked) {
        super(x, y, BOX + 4 + font.method_27525(label), BOX, label);
        this.font = font;
        this.checked = checked;
    }

    public static class_8931 method_54787(class_2561 label, class_327 font) {
        return new class_8931(label, font);
    }

    public boolean method_20372() {
        return checked;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        // The game's checkbox also reports each change to a callback set on its builder; this stub
        // has no callback.
        checked = !checked;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + BOX, y + BOX, 0xFF404040);
        context.method_51433(font, (checked ? "[x] " : "[ ] ") + method_25369().getString(), x, y + (BOX - 8) / 2, 0xE0E0E0, true);
    }

    /** Builder: position (default 0,0) and initial state (default unchecked), then {@code method_54788} builds. */
    public static class class_8931 {
        private final class_2561 label;
        private final class_327 font;
        private int x;
        private int y;
        private boolean checked;

        class_8931(class_2561 label, class_327 font) {
            this.label = label;
            this.font = font;
        }

        public class_8931 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8931 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_4286 method_54788() {
            return new class_4286(x, y, label, font, checked);
        }
    }
}
