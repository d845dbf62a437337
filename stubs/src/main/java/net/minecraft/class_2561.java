// Stand-in for Minecraft's Text (net.minecraft.class_2561), for running the mod outside the game.
package net.minecraft;

/** A text: content, style and sibling texts. Every text made here is a class_5250. */
public interface class_2561 extends class_5348 {
    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key, new Object[0]));
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args == null ? new Object[0] : args.clone()));
    }

    static class_5250 method_43470(String text) {
        return class_5250.literal(text);
    }

    static class_5250 method_43473() {
        return class_5250.literal("");
    }

    @Override
    String getString();

    class_7417 method_10851();

    class_5250 method_27661();
}
