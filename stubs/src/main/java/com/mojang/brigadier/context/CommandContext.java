// Stand-in for brigadier's CommandContext (com.mojang.brigadier.context.CommandContext), for running the mod outside the game.
package com.mojang.brigadier.context;

/**
 * What one command run gets: the source that ran it.
 */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
