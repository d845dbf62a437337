// Stand-in for Fabric Loader's ModMetadata (net.fabricmc.loader.api.metadata.ModMetadata), for running the mod outside the game.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a loaded mod declares; only its version is read. */
public interface ModMetadata {
    Version getVersion();
}
