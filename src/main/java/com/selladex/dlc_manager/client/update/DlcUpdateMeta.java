package com.selladex.dlc_manager.client.update;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One version step: an applied update from the history, or a pending package described the same
 * way. The history keeps, per step, the SHA-1 of the package it came from, the backup folder that
 * undoes it (under {@code <dlcRoot>/.dlc_update/backups/}) and whether a rollback has undone it.
 * Plain fields, so Gson writes and reads it as it stands.
 */
public class DlcUpdateMeta {
    private String baseOld = "";
    private String dlcOld = "";
    private String baseNew = "";
    private String dlcNew = "";
    private Map<String, String> changelog = new LinkedHashMap<>();
    private String packageSha1 = "";
    /**
     * Null until the step is applied, and again after a rollback.
     */
    private String backupId;
    private boolean rolledBack;

    static DlcUpdateMeta of(DlcUpdatePackage pkg) {
        DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.baseOld = version.getBase();
        meta.dlcOld = version.getDlcOld();
        meta.baseNew = version.getBaseNew();
        meta.dlcNew = version.getDlcNew();
        // A copy, because the manifest hands out a read-only view.
        meta.changelog = new LinkedHashMap<>(pkg.getManifest().getChangelog());
        meta.packageSha1 = pkg.getSha1();
        return meta;
    }

    /** A copy that starts at the given version and ends at this step's target, with this step's changelog. */
    DlcUpdateMeta spanningFrom(String base, String dlc) {
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.baseOld = DlcUpdateVersion.safe(base);
        meta.dlcOld = DlcUpdateVersion.safe(dlc);
        meta.baseNew = targetBase();
        meta.dlcNew = targetDlc();
        // A history entry read back from JSON may carry a null changelog.
        meta.changelog = new LinkedHashMap<>(changelog == null ? Map.of() : changelog);
        meta.packageSha1 = packageSha1;
        return meta;
    }

    public String getBaseOld() {
        return baseOld;
    }

    public String getDlcOld() {
        return dlcOld;
    }

    public String getBaseNew() {
        return baseNew;
    }

    public String getDlcNew() {
        return dlcNew;
    }

    public String resolveChangelog(String lang) {
        // A blank language gives "" here, unlike resolveLang, which would fall back to en_us.
        if (lang == null || lang.isBlank()) {
            return "";
        }
        return DlcUpdateManifest.resolveLang(changelog, lang);
    }

    String getPackageSha1() {
        // May be null when read back from a history file.
        return packageSha1 == null ? "" : packageSha1;
    }

    String getBackupId() {
        return backupId;
    }

    boolean isRolledBack() {
        return rolledBack;
    }

    void markApplied(String backupId) {
        this.backupId = backupId;
        this.rolledBack = false;
    }

    void markRolledBack() {
        this.backupId = null;
        this.rolledBack = true;
    }

    String sourceMarker() {
        return DlcUpdateVersion.marker(baseOld, dlcOld);
    }

    String targetBase() {
        // A blank new half means that half is unchanged, e.g. baseOld 1.0.0 with baseNew ""
        // targets base 1.0.0.
        return baseNew == null || baseNew.isBlank() ? DlcUpdateVersion.safe(baseOld) : DlcUpdateVersion.safe(baseNew);
    }

    String targetDlc() {
        return dlcNew == null || dlcNew.isBlank() ? DlcUpdateVersion.safe(dlcOld) : DlcUpdateVersion.safe(dlcNew);
    }

    String targetMarker() {
        return DlcUpdateVersion.marker(targetBase(), targetDlc());
    }
}
