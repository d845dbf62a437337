// Stand-in for brigadier's Command (com.mojang.brigadier.Command), for running the mod outside the game.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * What a command node runs; the returned int is the command's result.
 */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
