// Stand-in for Minecraft's LanguageManager (net.minecraft.class_1076), for running the mod outside the game.
package net.minecraft;

/** Answers the language chosen in the options (field_1883, "en_us" by default). */
public class class_1076 {
    private final class_310 client;

    class_1076(class_310 client) {
        this.client = client;
    }

    public String method_4669() {
        return client.field_1690.field_1883;
    }
}
