// Stand-in for MaLiLib's ConfigOptionChangeListenerTextField (fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField), for running the mod outside the game.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

/**
 * Writes typed text into its option at once (text the option cannot parse leaves the value as it
 * is) and enables the reset button while the option differs from its default. Writing at once
 * keeps the edit when the list rebuilds its rows on scrolling.
 */
public class ConfigOptionChangeListenerTextField implements ITextFieldListener<GuiTextFieldGeneric> {
    private final IConfigValue config;
    private final GuiTextFieldGeneric textField;
    private final ButtonGeneric resetButton;

    public ConfigOptionChangeListenerTextField(IConfigValue config, GuiTextFieldGeneric textField, ButtonGeneric resetButton) {
        this.config = config;
        this.textField = textField;
        this.resetButton = resetButton;
    }

    @Override
    public void onTextChange(GuiTextFieldGeneric textField) {
        this.config.setValueFromString(this.textField.method_1882());
        this.resetButton.setEnabled(this.config.isModified());
    }
}
