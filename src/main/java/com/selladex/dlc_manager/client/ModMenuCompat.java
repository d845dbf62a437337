/*
 * Registers the mod's config screen with ModMenu by returning a constructor reference, so each
 * request builds a fresh DlcPathConfigScreen.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.screen.DlcPathConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return DlcPathConfigScreen::new;
    }
}
