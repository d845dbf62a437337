// Stand-in for Minecraft's SystemToast (net.minecraft.class_370), for running the mod outside the game.
package net.minecraft;

public class class_370 {
    private class_370() {
    }

    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.add(title, description);
    }

    /** The toast kind; the mod uses one. */
    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037();

        private class_9037() {
        }
    }
}
