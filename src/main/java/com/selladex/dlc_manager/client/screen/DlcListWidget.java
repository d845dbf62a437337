package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;

import java.util.Collection;
import java.util.List;

/**
 * The DLC list of {@link DlcMaLiLibScreen}. It shows the screen's own row list, which the screen
 * refills in place; type and redirect headers are 18 px high, folder headers and entries 22 px.
 */
public class DlcListWidget extends WidgetListBase<DlcListRow, DlcListEntry> {
    private final List<DlcListRow> rows;

    public DlcListWidget(int x, int y, int width, int height, List<DlcListRow> rows) {
        super(x, y, width, height);
        // The list is kept by reference, so the screen's in-place refills are what the widget
        // shows.
        this.rows = rows;
    }

    @Override
    protected Collection<DlcListRow> getAllEntries() {
        return this.rows;
    }

    @Override
    protected int getBrowserEntryHeightFor(DlcListRow row) {
        // A null row gets the regular height.
        if (row != null && (row.getType() == DlcListRow.RowType.GROUP_HEADER
                || row.getType() == DlcListRow.RowType.REDIRECT_HEADER)) {
            return 18;
        }
        return this.browserEntryHeight;
    }

    @Override
    protected DlcListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcListRow row) {
        // Each widget takes its row's height, so headers and entries keep their spacing.
        return new DlcListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(row), isOdd, row, listIndex);
    }
}
