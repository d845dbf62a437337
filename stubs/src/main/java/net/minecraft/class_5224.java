// Stand-in for Minecraft's CharacterVisitor (net.minecraft.class_5224), for running the mod outside the game.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    /** Returns false to stop the walk. */
    boolean accept(int index, class_2583 style, int codePoint);
}
