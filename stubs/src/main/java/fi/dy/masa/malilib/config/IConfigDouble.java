// Stand-in for MaLiLib's IConfigDouble (fi.dy.masa.malilib.config.IConfigDouble), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * A decimal option with an inclusive range.
 */
public interface IConfigDouble extends IConfigValue {
    double getDoubleValue();

    /**
     * Sets the value, clamped to the range.
     */
    void setDoubleValue(double value);

    double getMinDoubleValue();

    double getMaxDoubleValue();
}
