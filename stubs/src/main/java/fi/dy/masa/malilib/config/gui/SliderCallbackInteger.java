// Stand-in for MaLiLib's SliderCallbackInteger (fi.dy.masa.malilib.config.gui.SliderCallbackInteger), for running the mod outside the game.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

/**
 * Maps a slider position linearly onto a whole-number option's range (rounded to the nearest
 * number) and enables the reset button while the option differs from its default.
 */
public class SliderCallbackInteger implements ISliderCallback {
    private final IConfigInteger config;
    private final ButtonGeneric resetButton;

    public SliderCallbackInteger(IConfigInteger config, ButtonGeneric resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        long min = this.config.getMinIntegerValue();
        long range = this.config.getMaxIntegerValue() - min;
        return range <= 0 ? 0.0 : (double) (this.config.getIntegerValue() - min) / range;
    }

    @Override
    public void setValueRelative(double relativeValue) {
        long min = this.config.getMinIntegerValue();
        long range = this.config.getMaxIntegerValue() - min;
        double clamped = Math.max(0.0, Math.min(1.0, relativeValue));
        this.config.setIntegerValue((int) (min + Math.round(clamped * range)));
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.valueOf(this.config.getIntegerValue());
    }
}
