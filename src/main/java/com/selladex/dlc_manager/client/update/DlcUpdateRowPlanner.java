package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an update history and the pending steps into the rows of the update managers, newest
 * version on top:
 * <ol>
 * <li>pending steps (furthest first): UPDATE; the row's meta runs from the installed version to
 * that step's target, so clicking applies every step up to it. While rolled back, pending steps
 * that redo an undone one are left to the undone row.</li>
 * <li>steps undone by a rollback (newest first): REUPDATE while rolled back, else NONE; the meta
 * again runs from the installed version.</li>
 * <li>applied steps (newest first): ROLLBACK to the step's "base+dlc" start marker, when this step
 * and every newer applied one still have their backup; else NONE.</li>
 * <li>client only, this mod's self updates (newest first, type MANAGER, no meta): the newest gets
 * MANAGER_ROLLBACK to its previous version while the previous jar is kept.</li>
 * </ol>
 * Display strings show only the half that changes (both, "base+dlc", when both or neither change);
 * oldVersion/newVersion are the DLC halves of the row's meta.
 */
public final class DlcUpdateRowPlanner {
    private DlcUpdateRowPlanner() {
    }

    public enum Action {
        NONE,
        ROLLBACK,
        MANAGER_ROLLBACK,
        REUPDATE,
        UPDATE
    }

    public enum Type {
        UPDATE,
        MANAGER
    }

    public static class UpdateRow {
        public DlcUpdateMeta meta;
        public String rollbackTarget;
        public Action action = Action.NONE;
        public Type type = Type.UPDATE;
        public String oldVersion;
        public String newVersion;
        public String displayOldVersion;
        public String displayNewVersion;
    }

    public static class PlanResult {
        public List<UpdateRow> rows = new ArrayList<>();
        public boolean hasVisibleUpdates;
    }

    public static PlanResult planClientRows(List<DlcUpdateMeta> history, DlcSelfUpdateService.SelfUpdateHistory selfHistory,
                                           DlcUpdateService.UpdateCheckResult updateCheck, boolean rolledBackMode,
                                           String baseVersion, String currentVersion) {
        List<DlcUpdateMeta> pending = new ArrayList<>();
        if (updateCheck != null && updateCheck.getUpdates() != null) {
            for (DlcUpdatePackage pkg : updateCheck.getUpdates()) {
                // Packages without a version give no meta and so no row.
                DlcUpdateMeta meta = pkg == null ? null : pkg.toMeta();
                if (meta != null) {
                    pending.add(meta);
                }
            }
        }
        PlanResult plan = plan(history, pending, rolledBackMode, baseVersion, currentVersion);
        if (selfHistory != null && selfHistory.entries != null) {
            boolean newest = true;
            // Entries are walked from the end, so the last one counts as newest. Only that entry
            // can get MANAGER_ROLLBACK, and only while canRollback is set and the entry is not
            // already rolled back.
            for (int i = selfHistory.entries.size() - 1; i >= 0; i--) {
                DlcSelfUpdateService.SelfUpdateHistory.Entry entry = selfHistory.entries.get(i);
                if (entry == null) {
                    continue;
                }
                UpdateRow row = new UpdateRow();
                row.type = Type.MANAGER;
                row.oldVersion = DlcUpdateVersion.safe(entry.from);
                row.newVersion = DlcUpdateVersion.safe(entry.to);
                row.displayOldVersion = row.oldVersion;
                row.displayNewVersion = row.newVersion;
                if (newest && selfHistory.canRollback && !entry.rolledBack) {
                    row.action = Action.MANAGER_ROLLBACK;
                    row.rollbackTarget = row.oldVersion;
                }
                newest = false;
                plan.rows.add(row);
            }
        }
        return plan;
    }

    public static PlanResult planServerRows(List<DlcUpdateMeta> history, List<DlcUpdateMeta> updates, boolean rolledBackMode,
                                           String baseVersion, String currentVersion) {
        return plan(history, updates, rolledBackMode, baseVersion, currentVersion);
    }

    private static PlanResult plan(List<DlcUpdateMeta> history, List<DlcUpdateMeta> pending, boolean rolledBackMode,
                                   String baseVersion, String currentVersion) {
        String base = DlcUpdateVersion.safe(baseVersion);
        String dlc = DlcUpdateVersion.safe(currentVersion);
        List<DlcUpdateMeta> applied = new ArrayList<>();
        List<DlcUpdateMeta> undone = new ArrayList<>();
        if (history != null) {
            for (DlcUpdateMeta meta : history) {
                if (meta != null) {
                    (meta.isRolledBack() ? undone : applied).add(meta);
                }
            }
        }
        PlanResult plan = new PlanResult();
        if (pending != null) {
            // Pending steps are in chain order from the installed version, so walking backwards
            // puts the furthest target first.
            for (int i = pending.size() - 1; i >= 0; i--) {
                DlcUpdateMeta step = pending.get(i);
                // While rolled back, a pending step with the same start and end markers as an
                // undone step would repeat that step's REUPDATE row.
                if (step == null || (rolledBackMode && redoesUndone(step, undone))) {
                    continue;
                }
                // The meta spans from the installed base+dlc to this step's target, so acting on
                // the row applies every step up to it. The display halves still come from the
                // single step.
                plan.rows.add(row(step, step.spanningFrom(base, dlc), Action.UPDATE, null));
                plan.hasVisibleUpdates = true;
            }
        }
        for (int i = undone.size() - 1; i >= 0; i--) {
            DlcUpdateMeta step = undone.get(i);
            plan.rows.add(row(step, step.spanningFrom(base, dlc), rolledBackMode ? Action.REUPDATE : Action.NONE, null));
        }
        boolean backedUp = true;
        for (int i = applied.size() - 1; i >= 0; i--) {
            DlcUpdateMeta step = applied.get(i);
            // Once one applied step lacks a backup, every older step is NONE too. Rolling back to
            // an older start restores all newer steps first, and rollbackTo refuses when any of
            // them has no backup.
            backedUp = backedUp && step.getBackupId() != null && !step.getBackupId().isBlank();
            plan.rows.add(row(step, step, backedUp ? Action.ROLLBACK : Action.NONE, backedUp ? step.sourceMarker() : null));
        }
        return plan;
    }

    private static boolean redoesUndone(DlcUpdateMeta step, List<DlcUpdateMeta> undone) {
        for (DlcUpdateMeta meta : undone) {
            // Steps are matched by both markers rather than by SHA-1, so a different zip making
            // the same step still counts as a redo.
            if (meta.sourceMarker().equals(step.sourceMarker()) && meta.targetMarker().equals(step.targetMarker())) {
                return true;
            }
        }
        return false;
    }

    private static UpdateRow row(DlcUpdateMeta step, DlcUpdateMeta meta, Action action, String rollbackTarget) {
        UpdateRow row = new UpdateRow();
        row.meta = meta;
        row.action = action;
        row.rollbackTarget = rollbackTarget;
        // oldVersion and newVersion come from the meta, which may span several steps; the display
        // strings come from the single step.
        row.oldVersion = DlcUpdateVersion.safe(meta.getDlcOld());
        row.newVersion = meta.targetDlc();
        String oldBase = DlcUpdateVersion.safe(step.getBaseOld());
        String oldDlc = DlcUpdateVersion.safe(step.getDlcOld());
        String newBase = step.targetBase();
        String newDlc = step.targetDlc();
        boolean baseChanged = !oldBase.equals(newBase);
        boolean dlcChanged = !oldDlc.equals(newDlc);
        // 1.0.0+2.0 -> 1.0.0+2.1 shows "2.0" -> "2.1". 1.0.0+2.0 -> 1.1.0+2.1 shows both markers,
        // and so does a same-version step.
        if (baseChanged && !dlcChanged) {
            row.displayOldVersion = oldBase;
            row.displayNewVersion = newBase;
        } else if (dlcChanged && !baseChanged) {
            row.displayOldVersion = oldDlc;
            row.displayNewVersion = newDlc;
        } else {
            row.displayOldVersion = oldBase + "+" + oldDlc;
            row.displayNewVersion = newBase + "+" + newDlc;
        }
        return row;
    }
}
