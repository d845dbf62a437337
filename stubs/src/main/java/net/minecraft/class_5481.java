// Stand-in for Minecraft's OrderedText (net.minecraft.class_5481), for running the mod outside the game.
package net.minecraft;

/** One line of styled code points, walked in order. */
@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true;

    boolean accept(class_5224 visitor);
}
