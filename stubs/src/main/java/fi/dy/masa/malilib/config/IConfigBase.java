// Stand-in for MaLiLib's IConfigBase (fi.dy.masa.malilib.config.IConfigBase), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * A named config option as the config screens list it.
 */
public interface IConfigBase {
    String getName();

    /**
     * The label shown in a config list; may be null or blank, in which case the name is shown.
     */
    String getConfigGuiDisplayName();

    /**
     * The hover text of the option's label (a translation key or plain text).
     */
    String getComment();
}
