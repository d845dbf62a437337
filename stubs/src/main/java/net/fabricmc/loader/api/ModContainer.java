// Stand-in for Fabric Loader's ModContainer (net.fabricmc.loader.api.ModContainer), for running the mod outside the game.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod, as {@link FabricLoader#getModContainer(String)} hands it out. */
public interface ModContainer {
    ModMetadata getMetadata();
}
