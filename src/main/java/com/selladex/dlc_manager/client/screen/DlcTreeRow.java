package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * What a row of the DLC list and of the server DLC list share: its kind, the type of a group
 * header, the label and items of a folder header, and the item of an item row, where {@code I}
 * is the list's item class. Fields a row kind does not use stay null (or false, or an empty list).
 */
abstract class DlcTreeRow<I> {
    private final DlcListRow.RowType type;
    private final DlcType groupType;
    private final String label;
    private final List<I> items;
    private final boolean rootPath;
    private final I item;

    DlcTreeRow(DlcListRow.RowType type, DlcType groupType, String label, List<I> items, boolean rootPath, I item) {
        this.type = type;
        this.groupType = groupType;
        this.label = label;
        // A null list becomes an immutable empty list, so getItems never returns null.
        this.items = items == null ? List.of() : items;
        this.rootPath = rootPath;
        this.item = item;
    }

    public DlcListRow.RowType getType() {
        return type;
    }

    /**
     * Null for every row kind except a group header.
     */
    public DlcType getGroupType() {
        return groupType;
    }

    public String getLabel() {
        // Rows without a label, such as group headers and item rows, read as "".
        return label == null ? "" : label;
    }

    public List<I> getItems() {
        return items;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    /**
     * Null for every row kind except an item row.
     */
    public I getItem() {
        return item;
    }
}
