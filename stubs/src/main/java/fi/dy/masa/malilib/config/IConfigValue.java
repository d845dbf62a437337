// Stand-in for MaLiLib's IConfigValue (fi.dy.masa.malilib.config.IConfigValue), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * An option whose value can be read and written as a string.
 */
public interface IConfigValue extends IConfigBase, IConfigResettable {
    String getStringValue();

    /**
     * Sets the value from its string form; a string the option cannot parse leaves the value as it is.
     */
    void setValueFromString(String value);
}
