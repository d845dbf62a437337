// Stand-in for MaLiLib's IConfigInteger (fi.dy.masa.malilib.config.IConfigInteger), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * A whole-number option with an inclusive range.
 */
public interface IConfigInteger extends IConfigValue {
    int getIntegerValue();

    /**
     * Sets the value, clamped to the range.
     */
    void setIntegerValue(int value);

    int getMinIntegerValue();

    int getMaxIntegerValue();
}
