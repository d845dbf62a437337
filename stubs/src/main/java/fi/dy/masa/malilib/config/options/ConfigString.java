// Stand-in for MaLiLib's ConfigString (fi.dy.masa.malilib.config.options.ConfigString), for running the mod outside the game.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigValue;

/**
 * A free-text option; null is stored as the empty string.
 */
public class ConfigString extends ConfigBase implements IConfigValue {
    private final String defaultValue;
    private String value;

    public ConfigString(String name, String defaultValue, String comment, String prettyName) {
        super(name, comment, prettyName);
        this.defaultValue = defaultValue == null ? "" : defaultValue;
        this.value = this.defaultValue;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    @Override
    public void setValueFromString(String value) {
        // No change callback runs here, unlike MaLiLib's ConfigString.
        this.value = value == null ? "" : value;
    }

    @Override
    public boolean isModified() {
        return !this.value.equals(this.defaultValue);
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }
}
