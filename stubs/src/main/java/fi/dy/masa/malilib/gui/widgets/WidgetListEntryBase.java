// Stand-in for MaLiLib's WidgetListEntryBase (fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

/**
 * One row of a list widget, showing one entry of the list's data. The list makes rows afresh
 * whenever it is laid out or scrolled.
 */
public class WidgetListEntryBase<TYPE> extends WidgetContainer {
    protected final TYPE entry;

    protected WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height);
        this.entry = entry;
    }
}
