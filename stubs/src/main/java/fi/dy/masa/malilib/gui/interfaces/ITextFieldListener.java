// Stand-in for MaLiLib's ITextFieldListener (fi.dy.masa.malilib.gui.interfaces.ITextFieldListener), for running the mod outside the game.
package fi.dy.masa.malilib.gui.interfaces;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;

/**
 * Told when typing changes a text field's text.
 */
public interface ITextFieldListener<T extends GuiTextFieldGeneric> {
    void onTextChange(T textField);
}
