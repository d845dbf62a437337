package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the DLC list: a type group header, a folder header (with the items below it for
 * the group toggle), an item, the redirect header or a redirect entry. Fields a row type does not
 * use stay null (or false, or an empty list).
 */
public class DlcListRow {
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM,
        REDIRECT_HEADER,
        REDIRECT_ITEM
    }

    private final RowType type;
    private final DlcType groupType;
    private final String label;
    private final List<DlcItem> items;
    private final boolean rootPath;
    private final DlcItem item;
    private final DlcRedirectEntry redirectEntry;

    private DlcListRow(RowType type, DlcType groupType, String label, List<DlcItem> items, boolean rootPath,
                       DlcItem item, DlcRedirectEntry redirectEntry) {
        this.type = type;
        this.groupType = groupType;
        this.label = label;
        this.items = items == null ? List.of() : items;
        this.rootPath = rootPath;
        this.item = item;
        this.redirectEntry = redirectEntry;
    }

    public static DlcListRow groupHeader(DlcType type) {
        return new DlcListRow(RowType.GROUP_HEADER, type, null, null, false, null, null);
    }

    public static DlcListRow pathHeader(String label, List<DlcItem> items, boolean rootPath) {
        return new DlcListRow(RowType.PATH_HEADER, null, label, items, rootPath, null, null);
    }

    public static DlcListRow item(DlcItem item) {
        return new DlcListRow(RowType.ITEM, null, null, null, false, item, null);
    }

    public static DlcListRow redirectHeader(String label) {
        return new DlcListRow(RowType.REDIRECT_HEADER, null, label, null, false, null, null);
    }

    public static DlcListRow redirectItem(DlcRedirectEntry entry) {
        return new DlcListRow(RowType.REDIRECT_ITEM, null, null, null, false, null, entry);
    }

    public RowType getType() {
        return type;
    }

    public DlcType getGroupType() {
        return groupType;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public List<DlcItem> getItems() {
        return items;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    public DlcItem getItem() {
        return item;
    }

    public DlcRedirectEntry getRedirectEntry() {
        return redirectEntry;
    }
}
