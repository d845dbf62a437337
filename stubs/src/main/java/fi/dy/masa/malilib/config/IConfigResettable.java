// Stand-in for MaLiLib's IConfigResettable (fi.dy.masa.malilib.config.IConfigResettable), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * An option that knows its default value.
 */
public interface IConfigResettable {
    /**
     * Whether the current value differs from the default.
     */
    boolean isModified();

    void resetToDefault();
}
