// Stand-in for Fabric API's FabricClientCommandSource (net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource), for running the mod outside the game.
package net.fabricmc.fabric.api.client.command.v2;

/** Who runs a client command (the mod's client commands send it nothing). */
public interface FabricClientCommandSource {
}
