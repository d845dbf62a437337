// Stand-in for MaLiLib's SliderCallbackDouble (fi.dy.masa.malilib.config.gui.SliderCallbackDouble), for running the mod outside the game.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

import java.util.Locale;

/**
 * Maps a slider position linearly onto a decimal option's range, shows the value with two
 * decimals and enables the reset button while the option differs from its default.
 */
public class SliderCallbackDouble implements ISliderCallback {
    private final IConfigDouble config;
    private final ButtonGeneric resetButton;

    public SliderCallbackDouble(IConfigDouble config, ButtonGeneric resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        double min = this.config.getMinDoubleValue();
        double range = this.config.getMaxDoubleValue() - min;
        return range <= 0.0 ? 0.0 : (this.config.getDoubleValue() - min) / range;
    }

    @Override
    public void setValueRelative(double relativeValue) {
        double min = this.config.getMinDoubleValue();
        double range = this.config.getMaxDoubleValue() - min;
        double clamped = Math.max(0.0, Math.min(1.0, relativeValue));
        this.config.setDoubleValue(min + clamped * range);
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.format(Locale.ROOT, "%.2f", this.config.getDoubleValue());
    }
}
