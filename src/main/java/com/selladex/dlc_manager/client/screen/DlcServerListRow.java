package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the server DLC list: a type group header, a folder header (with its items for the
 * group toggle) or a server item. It shares the row kinds of {@link DlcListRow.RowType}; the
 * redirect kinds never occur here.
 */
public class DlcServerListRow extends DlcTreeRow<DlcServerItem> {
    private DlcServerListRow(DlcListRow.RowType type, DlcType groupType, String label, List<DlcServerItem> items,
                             boolean rootPath, DlcServerItem item) {
        super(type, groupType, label, items, rootPath, item);
    }

    /**
     * A group header carries only its type; its label reads as "" and its item list as empty.
     */
    public static DlcServerListRow groupHeader(DlcType type) {
        return new DlcServerListRow(DlcListRow.RowType.GROUP_HEADER, type, null, null, false, null);
    }

    /**
     * The items are the folder's server items, which the folder's group toggle acts on.
     */
    public static DlcServerListRow pathHeader(String label, List<DlcServerItem> items, boolean rootPath) {
        return new DlcServerListRow(DlcListRow.RowType.PATH_HEADER, null, label, items, rootPath, null);
    }

    /**
     * An item row has no label and no items; only getItem is set.
     */
    public static DlcServerListRow item(DlcServerItem item) {
        return new DlcServerListRow(DlcListRow.RowType.ITEM, null, null, null, false, item);
    }
}
