// Stand-in for MaLiLib's IButtonActionListener (fi.dy.masa.malilib.gui.button.IButtonActionListener), for running the mod outside the game.
package fi.dy.masa.malilib.gui.button;

/**
 * Told when a button is pressed, after the button's own action.
 */
public interface IButtonActionListener {
    void actionPerformedWithButton(ButtonBase button, int mouseButton);
}
