// Stand-in for MaLiLib's GuiModConfigs (fi.dy.masa.malilib.config.gui.GuiModConfigs), for running the mod outside the game.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.gui.GuiConfigsBase;

import java.util.List;

/**
 * A config screen over a fixed list of option rows, titled by a translation key. This stand-in
 * has no keybind search, so the modId and the search flag are only handed on as given.
 */
public class GuiModConfigs extends GuiConfigsBase {
    private final List<ConfigOptionWrapper> configs;
    private final boolean useKeybindSearch;

    public GuiModConfigs(String modId, List<ConfigOptionWrapper> configs, boolean useKeybindSearch, String titleKey) {
        super(10, 50, titleKey);
        this.configs = configs;
        this.useKeybindSearch = useKeybindSearch;
    }

    @Override
    public List<ConfigOptionWrapper> getConfigs() {
        return this.configs;
    }

    @Override
    public boolean useKeybindSearch() {
        return this.useKeybindSearch;
    }
}
