// Stand-in for MaLiLib's ConfigDouble (fi.dy.masa.malilib.config.options.ConfigDouble), for running the mod outside the game.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigSlider;

/**
 * A decimal option kept within [min, max]; config lists show it as a slider when useSlider is set,
 * otherwise as a text field.
 */
public class ConfigDouble extends ConfigBase implements IConfigDouble, IConfigSlider {
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;
    private final boolean useSlider;
    private double value;

    public ConfigDouble(String name, double defaultValue, double minValue, double maxValue, boolean useSlider,
                        String comment, String prettyName) {
        super(name, comment, prettyName);
        this.minValue = minValue;
        this.maxValue = Math.max(minValue, maxValue);
        this.useSlider = useSlider;
        this.defaultValue = clamp(defaultValue);
        this.value = this.defaultValue;
    }

    @Override
    public double getDoubleValue() {
        return this.value;
    }

    @Override
    public void setDoubleValue(double value) {
        this.value = clamp(value);
    }

    @Override
    public double getMinDoubleValue() {
        return this.minValue;
    }

    @Override
    public double getMaxDoubleValue() {
        return this.maxValue;
    }

    @Override
    public boolean shouldUseSlider() {
        return this.useSlider;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    /**
     * Parses a finite decimal number (surrounding spaces allowed) and clamps it; anything else is
     * ignored.
     */
    @Override
    public void setValueFromString(String value) {
        if (value == null) {
            return;
        }
        try {
            double parsed = Double.parseDouble(value.trim());
            if (Double.isFinite(parsed)) {
                this.setDoubleValue(parsed);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public boolean isModified() {
        return Double.compare(this.value, this.defaultValue) != 0;
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }

    private double clamp(double value) {
        return Math.max(this.minValue, Math.min(this.maxValue, value));
    }
}
