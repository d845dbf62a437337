/*
 * Forwards remote-DLC queries to DlcRemoteRuntime. Only tryShowFromManager adds behaviour: it
 * polls the runtime for missing remote entries and opens a DlcRemoteDownloadScreen over the parent
 * when the list is non-empty. The other methods pass their arguments straight through and return
 * the runtime's results.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class DlcRemoteManager {
    private DlcRemoteManager() {
    }

    public static boolean tryShowFromManager(class_437 parent) {
        List<DlcRemoteEntry> missing = DlcRemoteRuntime.pollMissingForManagerPrompt();
        // An empty list returns false before touching the current screen, so the caller can
        // continue with its own navigation.
        if (missing.isEmpty()) {
            return false;
        }
        class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(parent, missing));
        return true;
    }

    public static boolean hasMissing() {
        return DlcRemoteRuntime.hasMissing();
    }

    public static List<DlcRemoteEntry> collectMissing() {
        return DlcRemoteRuntime.collectMissing();
    }

    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        DlcRemoteRuntime.writeInfoFile(dlcRoot, entry, fileName);
    }

    public static void updateFileNameKey(DlcRemoteEntry entry, String fileName) {
        DlcRemoteRuntime.updateFileNameKey(entry, fileName);
    }
}
