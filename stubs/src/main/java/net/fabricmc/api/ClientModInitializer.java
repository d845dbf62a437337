// Stand-in for Fabric Loader's ClientModInitializer (net.fabricmc.api.ClientModInitializer), for running the mod outside the game.
package net.fabricmc.api;

/**
 * A "client" entrypoint: the host calls {@link #onInitializeClient()} once, after every main entrypoint.
 */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
