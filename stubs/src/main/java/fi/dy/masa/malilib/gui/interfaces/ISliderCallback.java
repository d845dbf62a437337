// Stand-in for MaLiLib's ISliderCallback (fi.dy.masa.malilib.gui.interfaces.ISliderCallback), for running the mod outside the game.
package fi.dy.masa.malilib.gui.interfaces;

/**
 * What a slider shows and sets: a value seen as a position from 0 (minimum) to 1 (maximum).
 */
public interface ISliderCallback {
    double getValueRelative();

    void setValueRelative(double relativeValue);

    String getFormattedDisplayValue();
}
