package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selladex.dlc_manager.client.remote.DlcDefinitionFiles;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Required entries of every DLC root ({@link DlcRequiredLoader}) and their state. An entry's
 * download is missing while no file of it (the declared or saved {@code fileName}, else
 * {@code <baseName>.*} other than its definition and {@code .part} files) is in its required dir;
 * it needs applying while that file is missing from one of its targets. The "ForPrompt" subset
 * leaves out entries not in the list, entries the user removed, and, unless a force marker exists,
 * the entries the user skipped.
 *
 * <p>Markers, in {@code <dlcRoot>/required/}: {@code _force} and {@code _force_restart} (empty files
 * the pack ships, in any root: the download prompt cannot be skipped / only a restart follows the
 * apply) and {@code _skipped.json} in the first root ({@code {"skipped": [identifiers]}}, written by
 * the Skip button: the start-up check is left out and those entries are not prompted again; a
 * force marker overrides it). The prompted marker is a session flag: the title prompt is offered
 * once a session. {@code fileName} and {@code userRemoved} are written back into the entry's
 * definition file.
 */
public final class DlcRequiredRuntime {
    private static final String FORCE_MARKER = "_force";
    private static final String FORCE_RESTART_MARKER = "_force_restart";
    private static final String SKIP_MARKER = "_skipped.json";

    /**
     * Volatile so a flag set on one thread is seen on another; nothing here clears it.
     */
    private static volatile boolean prompted;

    private DlcRequiredRuntime() {
    }

    /**
     * Set only when something is returned, so an empty poll leaves the prompt open for a later
     * call.
     */
    public static List<DlcRequiredEntry> pollMissingDownloadsForTitlePrompt() {
        if (prompted || hasSkipMarker()) {
            return List.of();
        }
        List<DlcRequiredEntry> missing = collectMissingDownloadsForPrompt();
        if (!missing.isEmpty()) {
            prompted = true;
        }
        return missing;
    }

    public static void markPrompted() {
        prompted = true;
    }

    /** Records every entry now offered for download as skipped, on top of earlier skips. */
    public static void markSkipped() {
        Path marker = skipMarkerPath();
        if (marker == null) {
            return;
        }
        // Earlier skips stay first and duplicates drop; entries without an identifier cannot be
        // recorded.
        Set<String> skipped = new LinkedHashSet<>(readSkipped());
        // The promptable set, so already skipped entries and the force marker make no difference
        // here.
        for (DlcRequiredEntry entry : collectPromptable()) {
            if (entry.getIdentifier() != null) {
                skipped.add(entry.getIdentifier());
            }
        }
        JsonObject json = new JsonObject();
        json.add("skipped", DlcDefinitionFiles.toArray(skipped));
        DlcDefinitionFiles.writeObject(marker, json);
    }

    /** True while a skip is recorded and no force marker overrides it. */
    public static boolean hasSkipMarker() {
        Path marker = skipMarkerPath();
        // The file's presence alone counts, even with an empty or unreadable list.
        return marker != null && Files.exists(marker) && !hasForceMarker();
    }

    public static boolean hasForceMarker() {
        return anyRootHas(FORCE_MARKER);
    }

    public static boolean hasForceRestartMarker() {
        return anyRootHas(FORCE_RESTART_MARKER);
    }

    /**
     * Any root suffices, while the skip marker lives in the first root only.
     */
    private static boolean anyRootHas(String marker) {
        for (Path root : DlcPathConfig.getDlcRoots()) {
            if (Files.exists(root.resolve(DlcRequiredLoader.REQUIRED_FOLDER).resolve(marker))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no root is configured; then skips are neither read nor written.
     */
    private static Path skipMarkerPath() {
        Path root = DlcPathConfig.getDlcRoot();
        return root == null ? null : root.resolve(DlcRequiredLoader.REQUIRED_FOLDER).resolve(SKIP_MARKER);
    }

    private static Set<String> readSkipped() {
        Set<String> skipped = new LinkedHashSet<>();
        Path marker = skipMarkerPath();
        JsonObject json = marker == null ? null : Json5Util.readObject(marker);
        if (json != null) {
            skipped.addAll(DlcDefinitionFiles.strings(json, "skipped"));
        }
        return skipped;
    }

    /** The entries that take part in downloads and prompts: those in the list. */
    public static List<DlcRequiredEntry> loadEntries() {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        for (DlcRequiredEntry entry : loadAllEntries()) {
            if (entry.isInList()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Roots in configured order, each in relative path order; not-in-list and user-removed entries
     * included.
     */
    public static List<DlcRequiredEntry> loadAllEntries() {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            entries.addAll(DlcRequiredLoader.load(root));
        }
        return entries;
    }

    /** Identifier to entry; the first entry of an identifier wins, blank identifiers are left out. */
    public static Map<String, DlcRequiredEntry> buildIndex(List<DlcRequiredEntry> entries) {
        Map<String, DlcRequiredEntry> index = new LinkedHashMap<>();
        if (entries != null) {
            for (DlcRequiredEntry entry : entries) {
                if (entry != null && entry.getIdentifier() != null && !entry.getIdentifier().isBlank()) {
                    // Later entries with a taken identifier are not reachable through the index.
                    index.putIfAbsent(entry.getIdentifier(), entry);
                }
            }
        }
        return index;
    }

    /** For each dependency identifier, the identifiers of the entries that depend on it. */
    public static Map<String, Set<String>> buildDependents(List<DlcRequiredEntry> entries) {
        // Outer key order is undefined; each dependent set keeps entry order without duplicates.
        // Dependency identifiers need not name any entry.
        Map<String, Set<String>> dependents = new HashMap<>();
        if (entries == null) {
            return dependents;
        }
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || entry.getIdentifier() == null || entry.getIdentifier().isBlank()) {
                continue;
            }
            for (DlcRequiredDependency dependency : entry.getDependencies()) {
                String depId = dependency == null ? null : dependency.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                dependents.computeIfAbsent(depId, key -> new LinkedHashSet<>()).add(entry.getIdentifier());
            }
        }
        return dependents;
    }

    /** The roots, then their transitive dependencies (resolved over every entry), breadth first. */
    public static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots) {
        List<DlcRequiredEntry> result = new ArrayList<>();
        if (roots == null || roots.isEmpty()) {
            return result;
        }
        // Roots are indexed first so they win over another entry with the same identifier; any
        // other entry, even out of the list, can supply a dependency.
        Map<String, DlcRequiredEntry> index = buildIndex(roots);
        for (Map.Entry<String, DlcRequiredEntry> entry : buildIndex(loadAllEntries()).entrySet()) {
            index.putIfAbsent(entry.getKey(), entry.getValue());
        }
        // Identity stops revisiting an object, the id set a second entry with a taken identifier.
        // For A needing B and B needing A, roots [A] give [A, B].
        Set<DlcRequiredEntry> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<String> seenIds = new LinkedHashSet<>();
        ArrayDeque<DlcRequiredEntry> queue = new ArrayDeque<>();
        for (DlcRequiredEntry root : roots) {
            if (root != null) {
                queue.add(root);
            }
        }
        while (!queue.isEmpty()) {
            DlcRequiredEntry entry = queue.poll();
            String id = entry.getIdentifier();
            if (!seen.add(entry) || (id != null && !seenIds.add(id))) {
                continue;
            }
            result.add(entry);
            for (DlcRequiredDependency dependency : entry.getDependencies()) {
                String depId = dependency == null ? null : dependency.getIdentifier();
                DlcRequiredEntry depEntry = depId == null ? null : index.get(depId);
                if (depEntry != null) {
                    queue.add(depEntry);
                }
            }
        }
        return result;
    }

    /**
     * Each of these loads every definition from disk again.
     */
    public static boolean hasMissingDownloads() {
        return !collectMissingDownloads().isEmpty();
    }

    public static boolean hasMissingDownloadsForPrompt() {
        return !collectMissingDownloadsForPrompt().isEmpty();
    }

    public static boolean hasMissingOrApply() {
        return !collectMissingOrApply().isEmpty();
    }

    /** Entries in the list whose file is not in their required dir. */
    public static List<DlcRequiredEntry> collectMissingDownloads() {
        List<DlcRequiredEntry> missing = new ArrayList<>();
        for (DlcRequiredEntry entry : loadEntries()) {
            if (findExistingFileName(entry) == null) {
                missing.add(entry);
            }
        }
        return missing;
    }

    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        // A force marker drops the skip list, so skipped entries are offered again.
        Set<String> skipped = hasForceMarker() ? Set.of() : readSkipped();
        List<DlcRequiredEntry> missing = new ArrayList<>();
        for (DlcRequiredEntry entry : collectPromptable()) {
            // Entries without an identifier cannot be skipped and are always offered.
            if (entry.getIdentifier() == null || !skipped.contains(entry.getIdentifier())) {
                missing.add(entry);
            }
        }
        return missing;
    }

    private static List<DlcRequiredEntry> collectPromptable() {
        List<DlcRequiredEntry> missing = new ArrayList<>();
        for (DlcRequiredEntry entry : collectMissingDownloads()) {
            if (!entry.isUserRemoved()) {
                missing.add(entry);
            }
        }
        return missing;
    }

    /** Entries in the list, not removed by the user, whose file is missing or not yet applied. */
    public static List<DlcRequiredEntry> collectMissingOrApply() {
        List<DlcRequiredEntry> result = new ArrayList<>();
        for (DlcRequiredEntry entry : loadEntries()) {
            if (!entry.isUserRemoved() && (findExistingFileName(entry) == null || entryNeedsApply(entry))) {
                result.add(entry);
            }
        }
        return result;
    }

    public static boolean hasMissingAppliedTargets() {
        for (DlcRequiredEntry entry : loadEntries()) {
            if (!entry.isUserRemoved() && entryNeedsApply(entry)) {
                return true;
            }
        }
        return false;
    }

    /** True when the entry's file is present but missing from one of its targets. */
    public static boolean entryNeedsApply(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        // Without its file the entry counts as missing, not as needing apply; no targets also
        // means false.
        String fileName = findExistingFileName(entry);
        if (fileName == null) {
            return false;
        }
        for (Path target : entry.resolveAppliedTargets()) {
            Path file = targetFile(target, fileName);
            if (file == null || !Files.exists(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A .jar or .zip target, any case, is itself the file checked; another target is a folder that
     * must hold fileName. An unusable name gives null, counted as not applied.
     */
    private static Path targetFile(Path target, String fileName) {
        if (target == null) {
            return null;
        }
        String name = target.getFileName() == null ? "" : target.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return target;
        }
        try {
            return target.resolve(fileName);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** The name of the entry's file in its required dir, or null when there is none. */
    static String findExistingFileName(DlcRequiredEntry entry) {
        // The declared name is tried before the saved one; only regular files count.
        for (String candidate : new String[]{entry.getRequiredFileName(), entry.getResolvedFileName()}) {
            if (isArtifactName(candidate)) {
                Path path = entry.resolveRequiredPath(candidate);
                if (path != null && Files.isRegularFile(path)) {
                    return candidate;
                }
            }
        }
        Path dir = entry.getRequiredDir();
        String base = entry.getBaseName();
        if (dir == null || base == null || base.isBlank() || !Files.isDirectory(dir)) {
            return null;
        }
        // Matches <base>.<anything>: base pack finds pack.zip and pack.v2.zip. Directory order is
        // undefined, so with several matches the one returned is not fixed.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, escapeGlob(base) + ".*")) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                // Skips the definition file itself and JSON-like or .part files with the same base
                // name.
                if (!path.equals(entry.getConfigPath()) && isArtifactName(name) && Files.isRegularFile(path)) {
                    return name;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /**
     * a[1] becomes a\[1\], so glob characters in a base name match literally.
     */
    private static String escapeGlob(String text) {
        return text.replaceAll("([\\\\*?\\[\\]{}])", "\\\\$1");
    }

    /**
     * JSON-like names and .part names, in any case, never count as an entry's file.
     */
    private static boolean isArtifactName(String name) {
        return name != null && !name.isBlank() && !Json5Util.isJsonLikeName(name)
                && !name.toLowerCase(Locale.ROOT).endsWith(".part");
    }

    /** The file name known without the network: present file, declared name, or the direct URL's. */
    public static String guessFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String existing = findExistingFileName(entry);
        if (existing != null) {
            return existing;
        }
        if (isArtifactName(entry.getRequiredFileName())) {
            return entry.getRequiredFileName();
        }
        if (isArtifactName(entry.getResolvedFileName())) {
            return entry.getResolvedFileName();
        }
        // Direct URLs in order; the first usable name wins.
        for (String url : entry.getDirectUrls()) {
            String name = fileNameOfUrl(url);
            if (isArtifactName(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Query and fragment are cut, then the last segment decoded: …/files/My%20Pack.zip?x=1#top
     * gives My Pack.zip. An encoded slash decodes into the name and is refused; bad escapes keep
     * the raw name.
     */
    private static String fileNameOfUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        try {
            name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        return name.isBlank() || name.contains("/") || name.contains("\\") ? null : name;
    }

    /** Saves {@code fileName} into the definition only when it names no file yet. */
    public static void ensureFileNameKey(DlcRequiredEntry entry, String fileName) {
        // An existing declared name is kept, so a download under another name does not replace it.
        if (entry == null || !isArtifactName(fileName) || isArtifactName(entry.getRequiredFileName())) {
            return;
        }
        writeFileName(entry, fileName);
    }

    /** Saves {@code fileName} into the definition, replacing the name it had. */
    public static void updateFileNameKey(DlcRequiredEntry entry, String fileName) {
        if (entry == null || !isArtifactName(fileName) || fileName.equals(entry.getRequiredFileName())) {
            return;
        }
        writeFileName(entry, fileName);
    }

    private static void writeFileName(DlcRequiredEntry entry, String fileName) {
        entry.setRequiredFileName(fileName);
        DlcDefinitionFiles.putKey(entry.getConfigPath(), "fileName", new JsonPrimitive(fileName));
    }

    public static void updateUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        if (entry == null || entry.isUserRemoved() == userRemoved) {
            return;
        }
        entry.setUserRemoved(userRemoved);
        DlcDefinitionFiles.putKey(entry.getConfigPath(), "userRemoved", userRemoved ? new JsonPrimitive(true) : null);
    }
}
