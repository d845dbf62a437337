// Stand-in for brigadier's RootCommandNode (com.mojang.brigadier.tree.RootCommandNode), for running the mod outside the game.
package com.mojang.brigadier.tree;

/**
 * The nameless root of a dispatcher's tree; every registered command is one of its children.
 */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
