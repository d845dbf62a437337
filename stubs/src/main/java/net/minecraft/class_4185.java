// Stand-in for Minecraft's ButtonWidget (net.minecraft.class_4185), for running the mod outside the game.
package net.minecraft;

/** A button: a left click calls its press action with the button; it draws its message centred. */
public class class_4185 extends class_339 {
    /**
     * In the game this default supplier turns the message into narration text, but here it is
     * null, which the constructor never reads.
     */
    protected static final class_7841 field_40754 = null;

    private final class_4241 onPress;

    /**
     * The narration supplier is ignored in this stub, while the game's button keeps it to build
     * what is narrated.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), field_22763 ? 0xFF6F6F6F : 0xFF2F2F2F);
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), x + method_25368() / 2, y + (method_25364() - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public interface class_7841 {
    }

    /** Builder: position and size (default 150x20 at 0,0), then {@code method_46431} builds the button. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
