// Stand-in for Minecraft's Util (net.minecraft.class_156), for running the mod outside the game.
package net.minecraft;

public class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    /** The operating system; opening a URL only records it on the client (see class_310.hostOpenedUrls). */
    public static class class_158 {
        private class_158() {
        }

        public void method_670(String url) {
            class_310.method_1551().recordOpenedUrl(url);
        }
    }
}
