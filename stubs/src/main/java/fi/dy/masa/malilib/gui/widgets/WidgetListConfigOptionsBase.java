// Stand-in for MaLiLib's WidgetListConfigOptionsBase (fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

/**
 * A list of config option rows with a label column (maxLabelWidth) and a control column
 * (configWidth), which can tell whether its options were changed.
 */
public abstract class WidgetListConfigOptionsBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> extends WidgetListBase<TYPE, WIDGET> {
    protected int maxLabelWidth;
    protected int configWidth;

    protected WidgetListConfigOptionsBase(int x, int y, int width, int height, int configWidth) {
        super(x, y, width, height);
        this.configWidth = configWidth;
    }

    /**
     * Whether an option holds another value than when last saved, or a text field holds text its
     * option does not have.
     */
    public abstract boolean wereConfigsModified();

    /**
     * Writes the text of every shown text field into its option.
     */
    public abstract void applyPendingModifications();

    /**
     * Takes the options' current values as their unmodified state.
     */
    public abstract void clearConfigsModifiedFlag();
}
