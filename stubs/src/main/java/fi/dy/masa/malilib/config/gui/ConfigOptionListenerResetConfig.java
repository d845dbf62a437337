// Stand-in for MaLiLib's ConfigOptionListenerResetConfig (fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig), for running the mod outside the game.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiBase;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.ConfigButtonBoolean;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

/**
 * Listener of a reset button: puts the option back to its default, lets the resetter (if any)
 * show the new value in the option's control, sets the reset button enabled iff the option still
 * differs from its default, and re-inits the given screen (if any).
 */
public class ConfigOptionListenerResetConfig implements IButtonActionListener {
    private final IConfigResettable config;
    private final ConfigResetterBase resetter;
    private final ButtonGeneric resetButton;
    private final GuiBase gui;

    public ConfigOptionListenerResetConfig(IConfigResettable config, ConfigResetterBase resetter, ButtonGeneric resetButton, GuiBase gui) {
        this.config = config;
        this.resetter = resetter;
        this.resetButton = resetButton;
        this.gui = gui;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.config.resetToDefault();
        if (this.resetter != null) {
            this.resetter.resetConfigOption();
        }
        this.resetButton.setEnabled(this.config.isModified());
        if (this.gui != null) {
            this.gui.initGui();
        }
    }

    /**
     * Shows an option's value in its control after a reset.
     */
    public abstract static class ConfigResetterBase {
        public abstract void resetConfigOption();
    }

    /**
     * Relabels an option's toggle button.
     */
    public static class ConfigResetterButton extends ConfigResetterBase {
        private final ButtonBase configButton;

        public ConfigResetterButton(ButtonBase configButton) {
            this.configButton = configButton;
        }

        @Override
        public void resetConfigOption() {
            if (this.configButton instanceof ConfigButtonBoolean toggle) {
                toggle.updateDisplayString();
            }
        }
    }

    /**
     * Puts the option's string value into its text field.
     */
    public static class ConfigResetterTextField extends ConfigResetterBase {
        private final IConfigValue config;
        private final GuiTextFieldGeneric textField;

        public ConfigResetterTextField(IConfigValue config, GuiTextFieldGeneric textField) {
            this.config = config;
            this.textField = textField;
        }

        @Override
        public void resetConfigOption() {
            this.textField.method_1852(this.config.getStringValue());
        }
    }
}
