// Stand-in for MaLiLib's IConfigBoolean (fi.dy.masa.malilib.config.IConfigBoolean), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * An on/off option; config lists show it as a toggle button.
 */
public interface IConfigBoolean extends IConfigValue {
    boolean getBooleanValue();

    void setBooleanValue(boolean value);
}
