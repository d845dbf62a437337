// Stand-in for Mod Menu's ModMenuApi (com.terraformersmc.modmenu.api.ModMenuApi), for running the mod outside the game.
package com.terraformersmc.modmenu.api;

/**
 * The "modmenu" entrypoint: tells Mod Menu how to build the mod's config screen.
 */
public interface ModMenuApi {
    /**
     * Real Mod Menu gives this method a default; in this stub every entrypoint must implement it.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
