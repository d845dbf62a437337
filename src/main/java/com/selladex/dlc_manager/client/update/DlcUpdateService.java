/*
 * Finds, applies and undoes update packages for the DLC root, holding one lock around each change
 * to state.json and the version file. checkForUpdates walks forward from the installed marker and
 * takes the furthest-reaching package at each hop. resolveUpdateChainTo instead runs a
 * breadth-first search for the shortest chain to a named marker. applyUpdates first dry-runs the
 * whole chain to check start markers, paths and missing removals. It then applies each package
 * with its own backup and records it in the history. rollbackTo restores those backups newest
 * first and flags the steps as undone. Version and state are saved after each step.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/**
 * The local update engine for the DLC root. Packages are the {@code *.zip} files directly in
 * {@code <dlcRoot>/update} (see {@link DlcUpdateManifest} for their format); the installed version
 * is {@link DlcUpdateVersion}. Its own state lives in {@code <dlcRoot>/.dlc_update/}:
 * {@code state.json} with {@code history} (every applied step as a {@link DlcUpdateMeta}, oldest
 * first; steps undone by a rollback stay at the end, flagged), {@code rollbackFrom} (the
 * "base+dlc" marker the user rolled back from, cleared once every undone step is applied again or
 * another update is applied) and {@code skipped} (target markers of offered updates the user chose
 * to skip), and {@code backups/<id>/} per applied step ({@code backup.json} with the added files
 * and folders, {@code files/} with the originals it replaced or removed).
 * <p>
 * {@code checkForUpdates(ignoreRollbackMarker)}: while a rollback is in force the plain check (the
 * start-up prompt) offers nothing; {@code true} looks anyway. {@code resolveUpdateChainTo(...,
 * allowSameVersion)}: with {@code true}, a step from a version to itself is resolved to a package
 * making exactly that step.
 */
public final class DlcUpdateService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing and no HTML escaping keep state.json and backup.json readable by hand;
     * characters such as '<' stay literal.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * relativeTarget rejects any package path whose first segment is this folder, so a package
     * cannot overwrite its own history or backups.
     */
    static final String STATE_DIR = ".dlc_update";
    private static final String STATE_FILE = "state.json";
    /**
     * Serialises the read-modify-write of state.json in skipPromptForUpdate, applyUpdates and
     * rollbackTo within this JVM.
     */
    private static final Object LOCK = new Object();

    private DlcUpdateService() {
    }

    public static class UpdateCheckResult {
        private final Path root;
        private final DlcUpdateVersion current;
        private final List<DlcUpdatePackage> updates;

        UpdateCheckResult(Path root, DlcUpdateVersion current, List<DlcUpdatePackage> updates) {
            this.root = root;
            this.current = current;
            // The list is copied, so later changes to the caller's list do not alter the result.
            this.updates = updates == null ? List.of() : List.copyOf(updates);
        }

        public boolean hasUpdates() {
            return !updates.isEmpty();
        }

        public List<DlcUpdatePackage> getUpdates() {
            return updates;
        }

        public DlcUpdateVersion getCurrent() {
            return current;
        }

        /**
         * The key is the target of the last package, i.e. where the whole offered chain ends. A
         * new package that extends the chain changes the key, so the prompt comes back even if an
         * earlier offer was skipped.
         */
        String skipKey() {
            return updates.isEmpty() ? null : updates.get(updates.size() - 1).targetMarker();
        }
    }

    public static class UpdateApplyResult {
        private final boolean success;
        private final boolean missing;
        private final List<String> missingPaths;
        /**
         * Not final, because the public applyUpdates fills these in after a successful run.
         */
        private boolean requiredAdd;
        private boolean remoteAdd;
        private final String message;

        UpdateApplyResult(boolean success, boolean missing, List<String> missingPaths, String message) {
            this.success = success;
            this.missing = missing;
            this.missingPaths = missingPaths == null ? List.of() : List.copyOf(missingPaths);
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isMissing() {
            return missing;
        }

        public List<String> getMissingPaths() {
            return missingPaths;
        }

        public boolean hasRequiredAdd() {
            return requiredAdd;
        }

        public boolean hasRemoteAdd() {
            return remoteAdd;
        }

        String getMessage() {
            return message;
        }
    }

    public static class UpdateRollbackResult {
        private final boolean success;
        private final String message;

        UpdateRollbackResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        String getMessage() {
            return message;
        }
    }

    /**
     * Gson maps these fields directly, so their names are the keys in state.json.
     */
    static final class State {
        List<DlcUpdateMeta> history = new ArrayList<>();
        String rollbackFrom;
        List<String> skipped = new ArrayList<>();
    }

    /**
     * added: paths the step created, deleted on restore. createdDirs: parent folders made for
     * them, removed if empty. saved: paths whose originals were copied under files/ and are copied
     * back.
     */
    private static final class BackupRecord {
        List<String> added = new ArrayList<>();
        List<String> createdDirs = new ArrayList<>();
        List<String> saved = new ArrayList<>();
    }

    // ---- update folder ----

    public static void ensureUpdateDir() {
        try {
            Path dir = getUpdateDir();
            if (dir != null) {
                Files.createDirectories(dir);
            }
        } catch (Exception e) {
            LOGGER.warn("[dlc-manager] could not create the update folder: {}", e.toString());
        }
    }

    public static Path getUpdateDir() {
        Path root = DlcPathConfig.getDlcRoot();
        return root == null ? null : updateDir(root);
    }

    static Path updateDir(Path root) {
        return root.resolve("update");
    }

    // ---- checks ----

    public static UpdateCheckResult checkForUpdates() {
        // The plain check honours the rollback marker, so it offers nothing while a rollback is in
        // force.
        return checkForUpdates(false);
    }

    public static UpdateCheckResult checkForUpdates(boolean ignoreRollbackMarker) {
        return checkForUpdates(DlcPathConfig.getDlcRoot(), ignoreRollbackMarker);
    }

    /**
     * Follows packages from the installed version: at each version the package going furthest
     * (highest target) is taken; a package from a version to itself is taken once, and only if
     * that very package (by SHA-1) is not in the applied history.
     */
    static UpdateCheckResult checkForUpdates(Path root, boolean ignoreRollbackMarker) {
        DlcUpdateVersion current = DlcUpdateVersion.load(root);
        if (root == null) {
            return new UpdateCheckResult(null, current, List.of());
        }
        State state = loadState(root);
        String base = DlcUpdateVersion.safe(current.getBase());
        String dlc = DlcUpdateVersion.safe(current.getDlc());
        // Example: rolled back from "1.0+1.2" to "1.0+1.0" → the marker "1.0+1.2" differs from the
        // installed version and undone steps exist, so nothing is offered. Once 1.0+1.2 is
        // installed again, the check runs normally.
        if (!ignoreRollbackMarker && hasUndone(state) && isRollbackMarkerActive(state.rollbackFrom, base, dlc)) {
            return new UpdateCheckResult(root, current, List.of());
        }
        // Collects the hashes of same-version steps that are still applied, so that exact zip is
        // not offered again while another zip for the same version still can be.
        Set<String> appliedSame = new HashSet<>();
        for (DlcUpdateMeta meta : state.history) {
            if (!meta.isRolledBack() && meta.sourceMarker().equals(meta.targetMarker())) {
                appliedSame.add(meta.getPackageSha1());
            }
        }
        List<DlcUpdatePackage> packages = scanPackages(root);
        List<DlcUpdatePackage> chain = new ArrayList<>();
        // Markers already reached. Skipping packages that lead back to one ends cycles such as A→B
        // with B→A.
        Set<String> visited = new HashSet<>();
        // Each zip, by hash, joins the chain at most once. This also stops a same-version package
        // from being picked again on the next pass, since it leaves the cursor where it was.
        Set<String> used = new HashSet<>();
        String cursor = DlcUpdateVersion.marker(base, dlc);
        visited.add(cursor);
        while (true) {
            DlcUpdatePackage best = null;
            for (DlcUpdatePackage pkg : packages) {
                if (!pkg.sourceMarker().equals(cursor) || used.contains(pkg.getSha1())) {
                    continue;
                }
                boolean same = pkg.targetMarker().equals(cursor);
                // A same-version package is judged by its hash alone. A forward package is dropped
                // when its target was already reached.
                if (same ? appliedSame.contains(pkg.getSha1()) : visited.contains(pkg.targetMarker())) {
                    continue;
                }
                // The higher target by comparePairs wins. On a tie the strict > 0 keeps the
                // earlier package in file-name order, as scanPackages sorts by name.
                if (best == null || DlcUpdateVersion.comparePairs(pkg.targetBase(), pkg.targetDlc(), best.targetBase(), best.targetDlc()) > 0) {
                    best = pkg;
                }
            }
            if (best == null) {
                break;
            }
            chain.add(best);
            used.add(best.getSha1());
            visited.add(best.targetMarker());
            cursor = best.targetMarker();
        }
        return new UpdateCheckResult(root, current, chain);
    }

    public static boolean isPromptSkippedForUpdate(UpdateCheckResult result) {
        // No root, or nothing offered, means there is no key and nothing counts as skipped.
        if (result == null || result.root == null || result.skipKey() == null) {
            return false;
        }
        return loadState(result.root).skipped.contains(result.skipKey());
    }

    public static void skipPromptForUpdate(UpdateCheckResult result) {
        if (result == null || result.root == null || result.skipKey() == null) {
            return;
        }
        // The whole load-add-save runs under the lock so a concurrent apply or rollback cannot
        // overwrite the added entry. The contains check keeps each key listed once.
        synchronized (LOCK) {
            State state = loadState(result.root);
            if (!state.skipped.contains(result.skipKey())) {
                state.skipped.add(result.skipKey());
                saveState(result.root, state);
            }
        }
    }

    /** Shortest chain of packages in the update folder from the old to the new version; empty when there is none. */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String baseOld, String dlcOld, String baseNew, String dlcNew, boolean allowSameVersion) {
        return resolveUpdateChainTo(DlcPathConfig.getDlcRoot(), baseOld, dlcOld, baseNew, dlcNew, allowSameVersion);
    }

    static List<DlcUpdatePackage> resolveUpdateChainTo(Path root, String baseOld, String dlcOld, String baseNew, String dlcNew, boolean allowSameVersion) {
        if (root == null) {
            return List.of();
        }
        // Blank new halves default to the old halves, as DlcUpdatePackage.targetBase and targetDlc
        // do.
        String fromBase = DlcUpdateVersion.safe(baseOld);
        String fromDlc = DlcUpdateVersion.safe(dlcOld);
        String from = DlcUpdateVersion.marker(fromBase, fromDlc);
        String to = DlcUpdateVersion.marker(baseNew == null || baseNew.isBlank() ? fromBase : baseNew,
                dlcNew == null || dlcNew.isBlank() ? fromDlc : dlcNew);
        List<DlcUpdatePackage> packages = scanPackages(root);
        // A same-version request is handled apart from the search, which would return an empty
        // chain because from already equals to.
        if (from.equals(to)) {
            if (!allowSameVersion) {
                return List.of();
            }
            DlcUpdatePackage latest = null;
            // The last match in file-name order wins.
            for (DlcUpdatePackage pkg : packages) {
                if (pkg.sourceMarker().equals(from) && pkg.targetMarker().equals(from)) {
                    latest = pkg;
                }
            }
            return latest == null ? List.of() : List.of(latest);
        }
        // Maps each marker to the package that first reached it. Because the search is
        // breadth-first, following these back gives a path with the fewest packages.
        Map<String, DlcUpdatePackage> reachedBy = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(from);
        Set<String> seen = new HashSet<>();
        seen.add(from);
        // The search stops as soon as the target has been reached instead of exploring the whole
        // graph.
        while (!queue.isEmpty() && !seen.contains(to)) {
            String node = queue.poll();
            for (DlcUpdatePackage pkg : packages) {
                // seen.add is false for markers already reached, so each marker keeps one
                // predecessor and cycles end.
                if (pkg.sourceMarker().equals(node) && seen.add(pkg.targetMarker())) {
                    reachedBy.put(pkg.targetMarker(), pkg);
                    queue.add(pkg.targetMarker());
                }
            }
        }
        if (!reachedBy.containsKey(to)) {
            return List.of();
        }
        List<DlcUpdatePackage> chain = new ArrayList<>();
        String node = to;
        // Walks predecessors back from the target and prepends each one, which yields the packages
        // in apply order.
        while (!node.equals(from)) {
            DlcUpdatePackage pkg = reachedBy.get(node);
            chain.add(0, pkg);
            node = pkg.sourceMarker();
        }
        return chain;
    }

    /** Sections "from -> to" (or "from" for a same-version step), a newline and the log, separated by a blank line. */
    public static String buildChangelogText(List<DlcUpdatePackage> chain, String lang) {
        if (chain == null || chain.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (DlcUpdatePackage pkg : chain) {
            // Packages without a version or with a blank changelog for the language add no
            // section. The "\n\n" separator is only written between sections that are printed.
            if (pkg == null || !pkg.hasVersion()) {
                continue;
            }
            String log = pkg.getManifest().resolveChangelog(lang);
            if (log == null || log.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            builder.append(pkg.sourceMarker());
            if (!pkg.sourceMarker().equals(pkg.targetMarker())) {
                builder.append(" -> ").append(pkg.targetMarker());
            }
            builder.append('\n').append(log.trim());
        }
        return builder.toString();
    }

    // ---- import ----

    /** A readable package with a version, whose every added and removed path stays inside the DLC root and outside update/ and .dlc_update/. */
    public static boolean isImportPackageValid(Path zip) {
        // Example: a payload "update/x.zip" or a removal "../other" makes the package invalid.
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zip);
        if (pkg == null || !pkg.hasVersion()) {
            return false;
        }
        for (String path : pkg.getFiles()) {
            if (relativeTarget(path) == null) {
                return false;
            }
        }
        // Removals are checked too, because applyOne deletes them recursively under the root.
        for (String path : pkg.getManifest().getRemove()) {
            if (relativeTarget(path) == null) {
                return false;
            }
        }
        return true;
    }

    /** Copies the zip into the update folder (nothing to do when it is already there); false without a DLC root or on an I/O error. */
    public static boolean importUpdatePackage(Path zip) {
        Path dir = getUpdateDir();
        if (dir == null || zip == null) {
            return false;
        }
        try {
            Files.createDirectories(dir);
            Path source = zip.toAbsolutePath().normalize();
            // The copy keeps the source's file name, and REPLACE_EXISTING overwrites a package of
            // that name already in the folder.
            Path target = dir.toAbsolutePath().normalize().resolve(source.getFileName().toString());
            // Normalised absolute paths are compared, so importing a file that is already in the
            // folder succeeds without copying it onto itself.
            if (!source.equals(target)) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] import of {} failed: {}", zip, e.toString());
            return false;
        }
    }

    // ---- history ----

    /** The newest applied step whose target is (base, dlc), or null. */
    public static DlcUpdateMeta loadMetaForVersion(String base, String dlc) {
        Path root = DlcPathConfig.getDlcRoot();
        if (root == null) {
            return null;
        }
        String marker = DlcUpdateVersion.marker(base, dlc);
        List<DlcUpdateMeta> history = loadState(root).history;
        // Scans newest first and skips undone steps, so an undone step with the same target is
        // never returned.
        for (int i = history.size() - 1; i >= 0; i--) {
            DlcUpdateMeta meta = history.get(i);
            if (!meta.isRolledBack() && meta.targetMarker().equals(marker)) {
                return meta;
            }
        }
        return null;
    }

    /** True when a rollback marker is set and the installed version is not the one rolled back from. */
    public static boolean isRollbackMarkerActive(String rollbackFrom, String baseVersion, String currentVersion) {
        // Example: rollbackFrom "1.0+1.2", installed "1.0+1.0" → true; installed "1.0+1.2" →
        // false. The stored marker is trimmed before comparing.
        return rollbackFrom != null && !rollbackFrom.isBlank()
                && !rollbackFrom.trim().equals(DlcUpdateVersion.marker(baseVersion, currentVersion));
    }

    // ---- apply ----

    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> updates, boolean forceMissing) {
        // Snapshots taken before the update and compared afterwards. Only entries new after a
        // successful run set requiredAdd or remoteAdd; removals alone leave both false.
        Set<String> requiredBefore = requiredIds();
        Set<String> remoteBefore = missingRemoteKeys();
        UpdateApplyResult result = applyUpdates(DlcPathConfig.getDlcRoot(), updates, forceMissing);
        if (!result.isSuccess() && !result.isMissing()) {
            LOGGER.warn("[dlc-manager] update failed: {}", result.getMessage());
        }
        if (result.isSuccess()) {
            result.requiredAdd = !requiredBefore.containsAll(requiredIds());
            result.remoteAdd = !remoteBefore.containsAll(missingRemoteKeys());
        }
        return result;
    }

    /**
     * Applies the packages in order; the first must start at the installed version and each the
     * next where the one before ends. Paths a package removes must exist (or be added earlier in
     * the same list) unless {@code forceMissing}; otherwise nothing is touched and the missing
     * paths come back. A step that fails halfway is undone from its backup.
     */
    static UpdateApplyResult applyUpdates(Path root, List<DlcUpdatePackage> updates, boolean forceMissing) {
        if (root == null) {
            return new UpdateApplyResult(false, false, null, "missing dlc root");
        }
        if (updates == null || updates.isEmpty()) {
            return new UpdateApplyResult(false, false, null, "no updates");
        }
        synchronized (LOCK) {
            // The first pass only simulates the chain and touches no files, so an invalid package,
            // a chain gap or an unsafe path fails with the root unchanged.
            DlcUpdateVersion version = DlcUpdateVersion.load(root);
            String cursor = DlcUpdateVersion.marker(version.getBase(), version.getDlc());
            // present: paths that earlier packages in this list add. gone: paths that earlier
            // packages remove. Each removal is judged against what the disk would hold at that
            // point in the chain.
            Set<String> present = new HashSet<>();
            Set<String> gone = new HashSet<>();
            List<String> missing = new ArrayList<>();
            for (DlcUpdatePackage pkg : updates) {
                if (pkg == null || !pkg.hasVersion() || !Files.isRegularFile(pkg.getZip())) {
                    return new UpdateApplyResult(false, false, null, "invalid package");
                }
                if (!pkg.sourceMarker().equals(cursor)) {
                    return new UpdateApplyResult(false, false, null, "package " + pkg.getZip().getFileName() + " starts at "
                            + pkg.sourceMarker() + ", not " + cursor);
                }
                for (String path : pkg.getFiles()) {
                    if (relativeTarget(path) == null) {
                        return new UpdateApplyResult(false, false, null, "unsafe path " + path);
                    }
                    present.add(relativeTarget(path));
                    // A path added again after an earlier removal no longer counts as gone.
                    gone.remove(relativeTarget(path));
                }
                for (String path : pkg.getManifest().getRemove()) {
                    String rel = relativeTarget(path);
                    if (rel == null) {
                        return new UpdateApplyResult(false, false, null, "unsafe path " + path);
                    }
                    // A path counts as existing if an earlier package adds it or anything under
                    // it, or if it is on disk and was not removed earlier in the list. Example:
                    // pkg1 adds "x/y.json" and pkg2 removes "x"; "x/y.json" starts with "x/", so
                    // "x" exists.
                    boolean exists = present.stream().anyMatch(p -> p.equals(rel) || p.startsWith(rel + "/"))
                            || (!gone.contains(rel) && Files.exists(root.resolve(rel)));
                    if (!exists && !missing.contains(rel)) {
                        missing.add(rel);
                    }
                    // After a removal, nothing at or under that path counts as added any more.
                    present.removeIf(p -> p.equals(rel) || p.startsWith(rel + "/"));
                    gone.add(rel);
                }
                cursor = pkg.targetMarker();
            }
            // With forceMissing the run goes on, and applyOne skips removal targets that do not
            // exist.
            if (!missing.isEmpty() && !forceMissing) {
                return new UpdateApplyResult(false, true, missing, "missing paths");
            }
            // The state is loaded once, changed by each step, and saved after each one.
            State state = loadState(root);
            for (DlcUpdatePackage pkg : updates) {
                // The id combines the current millis with the hex hashCode of the package hash.
                // The backup folder sits under .dlc_update/backups/.
                String backupId = System.currentTimeMillis() + "-" + Integer.toHexString(pkg.getSha1().hashCode());
                Path backupDir = root.resolve(STATE_DIR).resolve("backups").resolve(backupId);
                BackupRecord record = new BackupRecord();
                try {
                    applyOne(root, pkg, backupDir, record);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("[dlc-manager] applying {} failed: {}", pkg.getZip().getFileName(), e.toString());
                    try {
                        restore(root, backupDir, record);
                        deleteRecursively(backupDir);
                    } catch (IOException restoreError) {
                        LOGGER.warn("[dlc-manager] restoring after the failed step failed: {}", restoreError.toString());
                    }
                    // Only the failing step is undone. Steps earlier in the list stay applied,
                    // recorded, and reflected in the saved version.
                    return new UpdateApplyResult(false, false, null, e.getMessage());
                }
                // toMeta is not null here, since the first pass checked hasVersion for every
                // package.
                recordApplied(root, state, pkg.toMeta(), backupId);
                version.set(pkg.targetBase(), pkg.targetDlc());
                // Version and state are saved per step, so a failure later in the list leaves the
                // finished steps recorded on disk.
                version.save(root);
                saveState(root, state);
                LOGGER.info("[dlc-manager] applied update {} -> {}", pkg.sourceMarker(), pkg.targetMarker());
            }
            return new UpdateApplyResult(true, false, null, null);
        }
    }

    private static void applyOne(Path root, DlcUpdatePackage pkg, Path backupDir, BackupRecord record) throws IOException {
        Files.createDirectories(backupDir.resolve("files"));
        try (ZipFile zip = new ZipFile(pkg.getZip().toFile(), StandardCharsets.UTF_8)) {
            for (String path : pkg.getFiles()) {
                String rel = relativeTarget(path);
                Path target = root.resolve(rel);
                // An existing path is saved before it is overwritten. A new path is recorded as
                // added, along with any parent folders created for it.
                if (Files.exists(target)) {
                    saveOriginal(root, rel, backupDir, record);
                    // A folder standing where a file goes is saved whole and then deleted, so the
                    // copy below can write a file there.
                    if (Files.isDirectory(target)) {
                        deleteRecursively(target);
                    }
                } else if (!record.added.contains(rel)) {
                    createParents(root, target.getParent(), record);
                    record.added.add(rel);
                }
                // Finds the entry by scanning all entries with the same backslash normalisation as
                // fromZip. A listed path with no matching entry aborts the step.
                ZipEntry entry = zip.stream().filter(e -> e.getName().replace('\\', '/').equals(DlcUpdatePackage.FILES_PREFIX + path))
                        .findFirst().orElseThrow(() -> new IOException("missing zip entry " + path));
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (String path : pkg.getManifest().getRemove()) {
            String rel = relativeTarget(path);
            Path target = root.resolve(rel);
            // A missing target is skipped. This is reached under forceMissing, or when the disk
            // changed after the check.
            if (!Files.exists(target)) {
                continue;
            }
            // A path this step both added and now removes has no original to restore, so it is
            // just dropped from added. Any other path has its original saved first.
            if (!record.added.remove(rel)) {
                saveOriginal(root, rel, backupDir, record);
            }
            deleteRecursively(target);
        }
        // The record is written only after every change succeeded. rollbackTo later reads it back
        // to undo the step.
        writeRecord(backupDir, record);
    }

    /**
     * A step that redoes the oldest undone step, with the same source and target markers, takes
     * that step's place and keeps the later undone ones for reupdate. Any other step drops all
     * undone steps and is appended. Example: [A, B(undone), C(undone)] plus B' with B's markers →
     * [A, B', C(undone)], and rollbackFrom stays because C is still undone.
     */
    private static void recordApplied(Path root, State state, DlcUpdateMeta meta, String backupId) {
        int firstUndone = -1;
        for (int i = 0; i < state.history.size(); i++) {
            if (state.history.get(i).isRolledBack()) {
                firstUndone = i;
                break;
            }
        }
        DlcUpdateMeta redo = firstUndone < 0 ? null : state.history.get(firstUndone);
        if (redo != null && redo.sourceMarker().equals(meta.sourceMarker()) && redo.targetMarker().equals(meta.targetMarker())) {
            state.history.set(firstUndone, meta);
        } else {
            state.history.removeIf(DlcUpdateMeta::isRolledBack);
            state.history.add(meta);
        }
        meta.markApplied(backupId);
        // Once nothing is undone, the rollback marker is cleared and the plain check offers
        // updates again.
        if (!hasUndone(state)) {
            state.rollbackFrom = null;
        }
    }

    // ---- rollback ----

    public static UpdateRollbackResult rollbackTo(String targetVersion) {
        UpdateRollbackResult result = rollbackTo(DlcPathConfig.getDlcRoot(), targetVersion);
        if (!result.isSuccess()) {
            LOGGER.warn("[dlc-manager] rollback to {} failed: {}", targetVersion, result.getMessage());
        }
        return result;
    }

    /**
     * Undoes applied steps newest first, down to and including the newest one that started at
     * {@code targetVersion} (a "base+dlc" marker, or a DLC version alone with the base unchanged),
     * restoring each from its backup, then sets the rollback marker.
     */
    static UpdateRollbackResult rollbackTo(Path root, String targetVersion) {
        if (root == null) {
            return new UpdateRollbackResult(false, "missing dlc root");
        }
        if (targetVersion == null || targetVersion.isBlank()) {
            return new UpdateRollbackResult(false, "missing target");
        }
        synchronized (LOCK) {
            State state = loadState(root);
            DlcUpdateVersion version = DlcUpdateVersion.load(root);
            String before = DlcUpdateVersion.marker(version.getBase(), version.getDlc());
            String target = targetVersion.trim();
            // A target with no '+' after its first character is read as a DLC version on the
            // installed base. Example: "1.2" on base "1.0" → "1.0+1.2"; "1.0+1.2" is kept as
            // given.
            if (target.indexOf('+') <= 0) {
                target = DlcUpdateVersion.marker(version.getBase(), target);
            }
            // Index of the newest step that is not undone; the loops below run from here down.
            int last = -1;
            for (int i = 0; i < state.history.size(); i++) {
                if (!state.history.get(i).isRolledBack()) {
                    last = i;
                }
            }
            int stop = -1;
            // Stops at the newest applied step that starts at the target, so every step from there
            // up to last is undone.
            for (int i = last; i >= 0; i--) {
                if (!state.history.get(i).isRolledBack() && state.history.get(i).sourceMarker().equals(target)) {
                    stop = i;
                    break;
                }
            }
            if (stop < 0) {
                return new UpdateRollbackResult(false, "no applied update starts at " + target);
            }
            // Every backup is checked before any file changes, so a missing backup fails with the
            // root untouched.
            for (int i = last; i >= stop; i--) {
                DlcUpdateMeta meta = state.history.get(i);
                if (meta.getBackupId() == null || !Files.isDirectory(backupDir(root, meta))) {
                    return new UpdateRollbackResult(false, "no backup for " + meta.sourceMarker() + " -> " + meta.targetMarker());
                }
            }
            for (int i = last; i >= stop; i--) {
                DlcUpdateMeta meta = state.history.get(i);
                Path backupDir = backupDir(root, meta);
                try {
                    restore(root, backupDir, readRecord(backupDir));
                    deleteRecursively(backupDir);
                } catch (IOException | RuntimeException e) {
                    saveState(root, state);
                    version.save(root);
                    return new UpdateRollbackResult(false, "restoring " + meta.targetMarker() + " failed: " + e.getMessage());
                }
                meta.markRolledBack();
                // The version moves to this step's start, so after the loop it is the target.
                version.set(meta.getBaseOld(), meta.getDlcOld());
                // The marker keeps the version from before the first of several rollbacks. A
                // second rollback does not replace it, so reupdate still leads back to the highest
                // version.
                if (state.rollbackFrom == null || state.rollbackFrom.isBlank()) {
                    state.rollbackFrom = before;
                }
                saveState(root, state);
                version.save(root);
                LOGGER.info("[dlc-manager] rolled back update {} -> {}", meta.sourceMarker(), meta.targetMarker());
            }
            return new UpdateRollbackResult(true, null);
        }
    }

    // ---- state and files ----

    static State loadState(Path root) {
        // When no JSON object is read, or Gson cannot map it, an empty state is used instead.
        JsonObject json = Json5Util.readObject(root.resolve(STATE_DIR).resolve(STATE_FILE));
        State state = null;
        if (json != null) {
            try {
                state = GSON.fromJson(json, State.class);
            } catch (JsonParseException e) {
                LOGGER.warn("[dlc-manager] unreadable update state in {}: {}", root, e.toString());
            }
        }
        if (state == null) {
            state = new State();
        }
        // Explicit nulls in the JSON override the field defaults, so the lists are filled in here.
        if (state.history == null) {
            state.history = new ArrayList<>();
        }
        // Null history entries are dropped so callers can call methods on each meta without
        // checking.
        state.history.removeIf(meta -> meta == null);
        if (state.skipped == null) {
            state.skipped = new ArrayList<>();
        }
        return state;
    }

    private static void saveState(Path root, State state) {
        try {
            // A failed save is only logged. Callers carry on, and the files already changed stay
            // as they are.
            Json5Util.writeObject(root.resolve(STATE_DIR).resolve(STATE_FILE), GSON.toJsonTree(state).getAsJsonObject());
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] could not save the update state in {}: {}", root, e.toString());
        }
    }

    static boolean hasUndone(State state) {
        return state.history.stream().anyMatch(DlcUpdateMeta::isRolledBack);
    }

    /** Readable packages with a version, directly in the update folder, by file name. */
    static List<DlcUpdatePackage> scanPackages(Path root) {
        Path dir = updateDir(root);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        List<DlcUpdatePackage> packages = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            // Only regular files ending in ".zip", in any case, are read. Sorting by file name
            // fixes the order that checkForUpdates' tie-break and the same-version pick rely on.
            for (Path file : stream.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                    .sorted(Comparator.comparing(f -> f.getFileName().toString())).toList()) {
                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(file);
                // Zips that cannot be read, or that have no version, are left out.
                if (pkg != null && pkg.hasVersion()) {
                    packages.add(pkg);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] could not list {}: {}", dir, e.toString());
        }
        return packages;
    }

    /** The normalised relative path ('/' separated), or null when it is empty, absolute, leaves the root or enters update/ or .dlc_update/. */
    static String relativeTarget(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        // Example: "a\\b/./c" → "a/b/c".
        String value = path.replace('\\', '/').trim();
        // Rejects a leading '/' and Windows drive prefixes such as "C:".
        if (value.startsWith("/") || value.matches("^[A-Za-z]:.*")) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : value.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            // Any ".." segment is rejected, even one that would stay inside the root.
            if (part.equals("..")) {
                return null;
            }
            parts.add(part);
        }
        if (parts.isEmpty()) {
            return null;
        }
        String first = parts.get(0).toLowerCase(Locale.ROOT);
        // The first segment is compared in lower case, so "Update/x" is rejected too. The version
        // file is protected only at the top level.
        if (first.equals("update") || first.equals(STATE_DIR) || (parts.size() == 1 && first.equals(DlcUpdateVersion.FILE_NAME))) {
            return null;
        }
        return String.join("/", parts);
    }

    private static Path backupDir(Path root, DlcUpdateMeta meta) {
        return root.resolve(STATE_DIR).resolve("backups").resolve(meta.getBackupId());
    }

    private static void saveOriginal(Path root, String rel, Path backupDir, BackupRecord record) throws IOException {
        // Each path is saved once per step, so a second overwrite within the step cannot replace
        // the original copy with an already changed file.
        if (record.saved.contains(rel)) {
            return;
        }
        copyRecursively(root.resolve(rel), backupDir.resolve("files").resolve(rel));
        record.saved.add(rel);
    }

    /**
     * Walks up from dir to the first existing folder or the root, then creates folders top down
     * and records each relative to the root. Example: with root/a present, dir root/a/b/c →
     * creates and records "a/b", then "a/b/c".
     */
    private static void createParents(Path root, Path dir, BackupRecord record) throws IOException {
        List<Path> created = new ArrayList<>();
        Path cursor = dir;
        while (cursor != null && !cursor.equals(root) && !Files.exists(cursor)) {
            created.add(0, cursor);
            cursor = cursor.getParent();
        }
        for (Path path : created) {
            Files.createDirectory(path);
            record.createdDirs.add(root.relativize(path).toString().replace('\\', '/'));
        }
    }

    /**
     * Order: delete added paths, put saved originals back, then remove created folders that are
     * now empty. A folder must be emptied before it can be deleted.
     */
    private static void restore(Path root, Path backupDir, BackupRecord record) throws IOException {
        for (String rel : record.added) {
            deleteRecursively(root.resolve(rel));
        }
        for (String rel : record.saved) {
            Path target = root.resolve(rel);
            deleteRecursively(target);
            copyRecursively(backupDir.resolve("files").resolve(rel), target);
        }
        List<String> dirs = new ArrayList<>(record.createdDirs);
        // Longest path first puts each child folder before its parent, since a child's path is
        // longer.
        dirs.sort(Comparator.comparingInt(String::length).reversed());
        for (String rel : dirs) {
            Path dir = root.resolve(rel);
            // Folders that still hold anything, such as files this step did not add, are kept.
            if (Files.isDirectory(dir)) {
                try (Stream<Path> children = Files.list(dir)) {
                    if (children.findAny().isEmpty()) {
                        Files.delete(dir);
                    }
                }
            }
        }
    }

    private static void writeRecord(Path backupDir, BackupRecord record) throws IOException {
        Json5Util.writeObject(backupDir.resolve("backup.json"), GSON.toJsonTree(record).getAsJsonObject());
    }

    private static BackupRecord readRecord(Path backupDir) throws IOException {
        JsonObject json = Json5Util.readObject(backupDir.resolve("backup.json"));
        if (json == null) {
            throw new IOException("missing backup record in " + backupDir);
        }
        BackupRecord record = GSON.fromJson(json, BackupRecord.class);
        // Gson sets lists to null when the JSON says null, so they are replaced with empty ones.
        if (record.added == null) {
            record.added = new ArrayList<>();
        }
        if (record.createdDirs == null) {
            record.createdDirs = new ArrayList<>();
        }
        if (record.saved == null) {
            record.saved = new ArrayList<>();
        }
        return record;
    }

    /**
     * A source that does not exist copies nothing. Missing parent folders of the target are
     * created.
     */
    private static void copyRecursively(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.createDirectories(target);
            try (Stream<Path> children = Files.list(source)) {
                for (Path child : children.toList()) {
                    copyRecursively(child, target.resolve(child.getFileName().toString()));
                }
            }
        } else if (Files.exists(source)) {
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        // With NOFOLLOW_LINKS a symbolic link to a folder is not descended into; only the link
        // itself is deleted.
        if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> children = Files.list(path)) {
                for (Path child : children.toList()) {
                    deleteRecursively(child);
                }
            }
        }
        // deleteIfExists makes deleting a path that does not exist a no-op.
        Files.deleteIfExists(path);
    }

    // ---- what an update added for the download screens ----

    private static Set<String> requiredIds() {
        Set<String> ids = new LinkedHashSet<>();
        try {
            for (DlcRequiredEntry entry : DlcRequiredManager.loadAllEntries()) {
                if (entry != null && entry.getIdentifier() != null) {
                    ids.add(entry.getIdentifier());
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("[dlc-manager] could not list required entries: {}", e.toString());
        }
        return ids;
    }

    private static Set<String> missingRemoteKeys() {
        Set<String> keys = new LinkedHashSet<>();
        try {
            for (DlcRemoteEntry entry : DlcRemoteManager.collectMissing()) {
                if (entry != null) {
                    // Without a unique key, the config path's string form is the key; a null path
                    // becomes "null".
                    keys.add(entry.getUniqueKey() != null ? entry.getUniqueKey() : String.valueOf(entry.getConfigPath()));
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("[dlc-manager] could not list remote entries: {}", e.toString());
        }
        return keys;
    }
}
