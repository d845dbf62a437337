// Stand-in for Minecraft's CommandManager (net.minecraft.class_2170), for running the mod outside the game.
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * Builders for server commands.
 */
public final class class_2170 {
    private class_2170() {
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }
}
