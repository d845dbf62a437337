// Stand-in for Fabric Loader's Version (net.fabricmc.loader.api.Version), for running the mod outside the game.
package net.fabricmc.loader.api;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
