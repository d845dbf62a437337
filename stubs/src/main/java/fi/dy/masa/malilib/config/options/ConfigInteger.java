// Stand-in for MaLiLib's ConfigInteger (fi.dy.masa.malilib.config.options.ConfigInteger), for running the mod outside the game.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigSlider;

/**
 * A whole-number option kept within [min, max]; config lists show it as a slider when useSlider is
 * set, otherwise as a text field.
 */
public class ConfigInteger extends ConfigBase implements IConfigInteger, IConfigSlider {
    private final int defaultValue;
    private final int minValue;
    private final int maxValue;
    private final boolean useSlider;
    private int value;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, boolean useSlider, String comment,
                         String prettyName) {
        super(name, comment, prettyName);
        this.minValue = minValue;
        this.maxValue = Math.max(minValue, maxValue);
        this.useSlider = useSlider;
        this.defaultValue = clamp(defaultValue);
        this.value = this.defaultValue;
    }

    @Override
    public int getIntegerValue() {
        return this.value;
    }

    @Override
    public void setIntegerValue(int value) {
        // No change callback runs here, unlike MaLiLib, where a changed value calls
        // onValueChanged.
        this.value = clamp(value);
    }

    @Override
    public int getMinIntegerValue() {
        return this.minValue;
    }

    @Override
    public int getMaxIntegerValue() {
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
     * Parses a whole number (surrounding spaces allowed) and clamps it; anything else is ignored.
     */
    @Override
    public void setValueFromString(String value) {
        if (value == null) {
            return;
        }
        try {
            this.setIntegerValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public boolean isModified() {
        return this.value != this.defaultValue;
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }

    private int clamp(int value) {
        return Math.max(this.minValue, Math.min(this.maxValue, value));
    }
}
