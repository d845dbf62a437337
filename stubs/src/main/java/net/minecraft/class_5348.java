// Stand-in for Minecraft's StringVisitable (net.minecraft.class_5348), for running the mod outside the game.
package net.minecraft;

public interface class_5348 {
    String getString();
}
