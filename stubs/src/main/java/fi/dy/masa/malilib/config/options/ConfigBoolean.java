// Stand-in for MaLiLib's ConfigBoolean (fi.dy.masa.malilib.config.options.ConfigBoolean), for running the mod outside the game.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigBoolean;

/**
 * An on/off option; its string form is "true" or "false".
 */
public class ConfigBoolean extends ConfigBase implements IConfigBoolean {
    private final boolean defaultValue;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment, String prettyName) {
        super(name, comment, prettyName);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public boolean getBooleanValue() {
        return this.value;
    }

    @Override
    public void setBooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    /**
     * Takes "true" or "false" in any case, ignoring surrounding spaces; anything else is ignored.
     */
    @Override
    public void setValueFromString(String value) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            this.value = true;
        } else if (trimmed.equalsIgnoreCase("false")) {
            this.value = false;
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
}
