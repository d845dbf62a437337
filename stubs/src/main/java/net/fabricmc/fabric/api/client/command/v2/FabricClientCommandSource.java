// Stand-in for Fabric API's FabricClientCommandSource (net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource), for running the mod outside the game.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/**
 * Who runs a client command; it shows the command's feedback and errors to the player (the host
 * example prints them).
 */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);
}
