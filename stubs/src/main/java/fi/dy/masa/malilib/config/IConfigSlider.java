// Stand-in for MaLiLib's IConfigSlider (fi.dy.masa.malilib.config.IConfigSlider), for running the mod outside the game.
package fi.dy.masa.malilib.config;

/**
 * An option that a config list may show as a slider instead of a text field.
 */
public interface IConfigSlider extends IConfigResettable {
    boolean shouldUseSlider();
}
