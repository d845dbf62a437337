// Stand-in for MaLiLib's ConfigButtonBoolean (fi.dy.masa.malilib.gui.button.ConfigButtonBoolean), for running the mod outside the game.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.config.IConfigBoolean;

/**
 * The toggle of an on/off option in a config list: a click flips the option and relabels the
 * button ("true"/"false") before its listener runs.
 */
public class ConfigButtonBoolean extends ButtonGeneric {
    private final IConfigBoolean config;

    public ConfigButtonBoolean(int x, int y, int width, int height, IConfigBoolean config) {
        super(x, y, width, height, String.valueOf(config.getBooleanValue()));
        this.config = config;
    }

    /**
     * Shows the option's current value, e.g. after a reset.
     */
    public void updateDisplayString() {
        // Plain text here; MaLiLib colours true dark green, false dark red.
        this.setDisplayString(String.valueOf(this.config.getBooleanValue()));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        if (!this.isUsableAt(mouseX, mouseY, mouseButton)) {
            return false;
        }
        this.config.setBooleanValue(!this.config.getBooleanValue());
        this.updateDisplayString();
        return super.method_25402(mouseX, mouseY, mouseButton);
    }
}
