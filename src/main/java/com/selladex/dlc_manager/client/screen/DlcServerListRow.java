package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the server DLC list: a type group header, a folder header (with its items for the
 * group toggle) or a server item. It shares the row kinds of {@link DlcListRow.RowType}; the
 * redirect kinds never occur here.
 */
public class DlcServerListRow {
    private final DlcListRow.RowType type;
    private final DlcType groupType;
    private final String label;
    private final List<DlcServerItem> items;
    private final boolean rootPath;
    private final DlcServerItem item;

    private DlcServerListRow(DlcListRow.RowType type, DlcType groupType, String label, List<DlcServerItem> items,
                             boolean rootPath, DlcServerItem item) {
        this.type = type;
        this.groupType = groupType;
        this.label = label;
        this.items = items == null ? List.of() : items;
        this.rootPath = rootPath;
        this.item = item;
    }

    public static DlcServerListRow groupHeader(DlcType type) {
        return new DlcServerListRow(DlcListRow.RowType.GROUP_HEADER, type, null, null, false, null);
    }

    public static DlcServerListRow pathHeader(String label, List<DlcServerItem> items, boolean rootPath) {
        return new DlcServerListRow(DlcListRow.RowType.PATH_HEADER, null, label, items, rootPath, null);
    }

    public static DlcServerListRow item(DlcServerItem item) {
        return new DlcServerListRow(DlcListRow.RowType.ITEM, null, null, null, false, item);
    }

    public DlcListRow.RowType getType() {
        return type;
    }

    public DlcType getGroupType() {
        return groupType;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public List<DlcServerItem> getItems() {
        return items;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    public DlcServerItem getItem() {
        return item;
    }
}
