// Stand-in for brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher), for running the mod outside the game.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds a tree of literal commands and runs space-separated command lines against it.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Follows the words of {@code input} down the tree and runs the command of the node reached.
     * Fails when a word matches no child ("Unknown command"), when the source does not meet a
     * node's requirement ("No permission") or when the node reached has no command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        CommandNode<S> node = root;
        if (!line.isEmpty()) {
            for (String word : line.split("\\s+")) {
                CommandNode<S> child = node.getChild(word);
                if (child == null) {
                    throw new CommandSyntaxException("Unknown command: '" + word + "' in '" + line + "'");
                }
                // Real Brigadier skips children the source cannot use and reports an unknown
                // command; this stub names the permission instead.
                if (!child.canUse(source)) {
                    throw new CommandSyntaxException("No permission to use '" + word + "' in '" + line + "'");
                }
                node = child;
            }
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown command: '" + line + "' is incomplete");
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
