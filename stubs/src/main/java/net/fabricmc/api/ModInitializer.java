// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api.ModInitializer), for running the mod outside the game.
package net.fabricmc.api;

/**
 * A "main" entrypoint: the host calls {@link #onInitialize()} once on start, on both sides.
 */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
