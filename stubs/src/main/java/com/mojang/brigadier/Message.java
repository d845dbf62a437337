// Stand-in for brigadier's Message (com.mojang.brigadier.Message), for running the mod outside the game.
package com.mojang.brigadier;

/**
 * A piece of text a command shows; Minecraft's Text is one.
 */
public interface Message {
    String getString();
}
