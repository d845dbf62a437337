// Stand-in for brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions.CommandSyntaxException), for running the mod outside the game.
package com.mojang.brigadier.exceptions;

/**
 * Thrown when a command line names no runnable command or the source may not use it.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
