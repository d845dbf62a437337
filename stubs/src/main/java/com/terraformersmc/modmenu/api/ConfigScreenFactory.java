// Stand-in for Mod Menu's ConfigScreenFactory (com.terraformersmc.modmenu.api.ConfigScreenFactory), for running the mod outside the game.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

/**
 * Builds a mod's config screen; Mod Menu passes its own current screen as the parent.
 */
@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
