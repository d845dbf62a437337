// Stand-in for Minecraft's Keyboard (net.minecraft.class_309), for running the mod outside the game.
package net.minecraft;

/** Holds the clipboard text (empty at start); nothing reaches the system clipboard. */
public class class_309 {
    private volatile String clipboard = "";

    class_309() {
    }

    public String method_1460() {
        return clipboard;
    }

    public void method_1455(String text) {
        clipboard = text == null ? "" : text;
    }
}
