// Stand-in for Minecraft's TextContent (net.minecraft.class_7417), for running the mod outside the game.
package net.minecraft;

/** What a text holds before its siblings: a literal string or a translation (class_2588). */
public interface class_7417 {
}
