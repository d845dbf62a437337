// Stand-in for MaLiLib's ConfigOptionChangeListenerButton (fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton), for running the mod outside the game.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

/**
 * Listener of an option's own button (which has already changed the option when this runs):
 * enables the reset button while the option differs from its default, then tells the optional
 * dirty listener.
 */
public class ConfigOptionChangeListenerButton implements IButtonActionListener {
    private final IConfigResettable config;
    private final ButtonGeneric resetButton;
    private final IButtonActionListener dirtyListener;

    public ConfigOptionChangeListenerButton(IConfigResettable config, ButtonGeneric resetButton, IButtonActionListener dirtyListener) {
        this.config = config;
        this.resetButton = resetButton;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.resetButton.setEnabled(this.config.isModified());
        if (this.dirtyListener != null) {
            this.dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }
}
