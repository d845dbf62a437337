// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer), for running the mod outside the game.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.class_5218;

/** A server as far as its world folder goes. */
public class MinecraftServer {
    private final Path worldDir;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
    }

    /** getSavePath: the world folder resolved with the save path's relative name. */
    public Path method_27050(class_5218 savePath) {
        return worldDir.resolve(savePath.method_27423()).normalize();
    }
}
