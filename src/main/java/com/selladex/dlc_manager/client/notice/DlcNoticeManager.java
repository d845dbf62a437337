/*
 * Opens the DLC notice screen from three entry points: title, manager and forced. Each asks
 * DlcNoticeRuntime for a DlcNoticeConfig and opens a DlcNoticeScreen over the given parent only
 * when that config is non-null. A false result means no screen was opened, so the caller keeps its
 * own flow.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import net.minecraft.class_310;
import net.minecraft.class_437;

public class DlcNoticeManager {
    public static boolean showFromTitle(class_437 parent) {
        DlcNoticeConfig config = DlcNoticeRuntime.consumeTitleNoticeConfig();
        return config != null && openNotice(parent, config);
    }

    public static boolean tryShowFromManager(class_437 parent) {
        DlcNoticeConfig config = DlcNoticeRuntime.consumeManagerNoticeConfig();
        return config != null && openNotice(parent, config);
    }

    public static boolean forceShow(class_437 parent) {
        DlcNoticeConfig config = DlcNoticeRuntime.forceNoticeConfig();
        return config != null && openNotice(parent, config);
    }

    public static boolean isNoticeEnabled() {
        return DlcNoticeRuntime.isNoticeEnabled();
    }

    /**
     * Always returns true, so each public show method's result reflects only whether the runtime
     * supplied a config.
     */
    private static boolean openNotice(class_437 parent, DlcNoticeConfig config) {
        class_310.method_1551().method_1507(new DlcNoticeScreen(parent, config));
        return true;
    }
}
