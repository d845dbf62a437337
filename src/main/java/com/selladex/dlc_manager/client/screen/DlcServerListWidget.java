package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;

import java.util.Collection;
import java.util.List;

/**
 * The DLC list of {@link DlcServerMaLiLibScreen}. It shows the screen's own row list, which the
 * screen refills in place, and makes its rows with the screen, whose toggle, dirty and tooltip
 * logic they use. Type headers are 18 px high, folder headers and items 22 px.
 */
public class DlcServerListWidget extends WidgetListBase<DlcServerListRow, DlcServerListEntry> {
    /**
     * The screen's own list, kept by reference, so when the screen refills it in place the widget
     * shows the new rows.
     */
    private final List<DlcServerListRow> rows;
    private final DlcServerMaLiLibScreen screen;

    public DlcServerListWidget(int x, int y, int width, int height, List<DlcServerListRow> rows,
                               DlcServerMaLiLibScreen screen) {
        super(x, y, width, height);
        this.rows = rows;
        this.screen = screen;
    }

    @Override
    protected Collection<DlcServerListRow> getAllEntries() {
        return this.rows;
    }

    @Override
    protected int getBrowserEntryHeightFor(DlcServerListRow row) {
        // Null rows, folder headers and items all use the default browser entry height.
        if (row != null && row.getType() == DlcListRow.RowType.GROUP_HEADER) {
            return 18;
        }
        return this.browserEntryHeight;
    }

    @Override
    protected DlcServerListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcServerListRow row) {
        // The entry is sized by the same height rule the list uses to lay out rows, so each widget
        // fills its slot.
        return new DlcServerListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(row), isOdd, row,
                listIndex, this.screen);
    }
}
