package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reads what the update manager shows for a DLC root: versions, the rollback marker, the history and a local update check. */
public final class DlcUpdateRuntime {
    private DlcUpdateRuntime() {
    }

    public static class ClientUpdateSnapshot {
        public String currentVersion;
        public String baseVersion;
        public String rollbackFrom;
        public boolean rolledBackMode;
        public DlcUpdateService.UpdateCheckResult updateCheck;
        public List<DlcUpdateMeta> history = new ArrayList<>();
    }

    /**
     * Local only (the update folder and the state under the DLC root). The update check here looks
     * past a rollback, so the planner can list the packages that redo it; without a root
     * everything is at "1.0.0" with no history.
     */
    public static ClientUpdateSnapshot loadClientSnapshot(Path dlcRoot) {
        ClientUpdateSnapshot snapshot = new ClientUpdateSnapshot();
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        snapshot.baseVersion = DlcUpdateVersion.safe(version.getBase());
        snapshot.currentVersion = DlcUpdateVersion.safe(version.getDlc());
        // True so the packages that redo undone steps still come back while rolled back; the
        // planner drops the duplicates.
        snapshot.updateCheck = DlcUpdateService.checkForUpdates(dlcRoot, true);
        // Without a root there is no state, so history stays empty and rolledBackMode stays false.
        if (dlcRoot == null) {
            return snapshot;
        }
        DlcUpdateService.State state = DlcUpdateService.loadState(dlcRoot);
        snapshot.history = new ArrayList<>(state.history);
        snapshot.rollbackFrom = state.rollbackFrom;
        // Both conditions are needed: some step is undone, and the installed version differs from
        // the marker. Reaching the marked version by any route ends rolled-back mode.
        snapshot.rolledBackMode = DlcUpdateService.hasUndone(state)
                && DlcUpdateService.isRollbackMarkerActive(state.rollbackFrom, snapshot.baseVersion, snapshot.currentVersion);
        return snapshot;
    }
}
