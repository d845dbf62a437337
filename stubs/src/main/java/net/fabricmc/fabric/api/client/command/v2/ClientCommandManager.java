// Stand-in for Fabric API's ClientCommandManager (net.fabricmc.fabric.api.client.command.v2.ClientCommandManager), for running the mod outside the game.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * Builders for client-side commands.
 */
public final class ClientCommandManager {
    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }
}
