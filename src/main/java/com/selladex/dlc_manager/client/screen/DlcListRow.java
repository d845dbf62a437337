/*
 * Rows are built only through the static factories, since the constructor is private. Each factory
 * fills just the fields its row type uses and passes null or false for the rest. Type, group,
 * label, items, root flag and item go to the DlcTreeRow superclass; only the redirect entry is
 * kept here.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the DLC list: a type group header, a folder header (with the items below it for
 * the group toggle), an item, the redirect header or a redirect entry.
 */
public class DlcListRow extends DlcTreeRow<DlcItem> {
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM,
        REDIRECT_HEADER,
        REDIRECT_ITEM
    }

    /**
     * Set only for REDIRECT_ITEM rows; every other factory passes null.
     */
    private final DlcRedirectEntry redirectEntry;

    /**
     * The argument order matches the superclass constructor, plus the redirect entry at the end.
     * The rootPath flag is only true when pathHeader is given true.
     */
    private DlcListRow(RowType type, DlcType groupType, String label, List<DlcItem> items, boolean rootPath,
                       DlcItem item, DlcRedirectEntry redirectEntry) {
        super(type, groupType, label, items, rootPath, item);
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

    public DlcRedirectEntry getRedirectEntry() {
        return redirectEntry;
    }
}
