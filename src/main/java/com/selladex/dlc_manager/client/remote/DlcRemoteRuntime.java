package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Remote DLC of every DLC root: the definitions under {@code <dlcRoot>/remote/} (keys in
 * {@link DlcRemoteEntry}). An entry is missing while its file ({@code fileName}, declared or
 * written back after a download) is not in its folder. The manager prompts by itself once a
 * session, and not while the part marker of the first root exists ({@link DlcRemoteMarker}); when
 * nothing is missing the session flag and the part marker are cleared, so a later shortage
 * prompts again. After a download the file name is written back into the definition
 * ({@code fileName}) and the item's metadata file is written beside the file (see
 * {@link #writeInfoFile}).
 */
public final class DlcRemoteRuntime {
    static final String REMOTE_FOLDER = "remote";

    private static volatile boolean managerPrompted;

    private DlcRemoteRuntime() {
    }

    /**
     * Reads every definition under each root's remote folder from disk on each call, in root
     * order.
     */
    static List<DlcRemoteEntry> loadAll() {
        List<DlcRemoteEntry> entries = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            Path folder = root.resolve(REMOTE_FOLDER);
            for (Path file : DlcDefinitionFiles.list(folder)) {
                JsonObject json = DlcDefinitionFiles.read(file);
                // Unreadable definitions are skipped, so they never count as missing.
                if (json == null) {
                    continue;
                }
                // The definition's folder relative to remote/: <root>/remote/mods/a.json5 gives
                // "mods", so baseDir is <root>/mods. A definition directly in remote/ gives an
                // empty path, so baseDir is the root.
                Path relative = folder.relativize(file.getParent());
                Path baseDir = root.resolve(relative.toString()).normalize();
                entries.add(new DlcRemoteEntry(file, root, baseDir, json));
            }
        }
        return entries;
    }

    static boolean isMissing(DlcRemoteEntry entry) {
        Path target = entry.resolveTargetPath(entry.getFileNameHint());
        // A target that cannot be resolved counts as missing, so such an entry is listed on every
        // check.
        return target == null || !Files.exists(target);
    }

    /**
     * Returns the missing entries at most once per session. Returns an empty list when nothing is
     * missing, after the flag has been set, or while the first root's part marker exists.
     */
    public static List<DlcRemoteEntry> pollMissingForManagerPrompt() {
        List<DlcRemoteEntry> missing = collectMissing();
        Path firstRoot = DlcPathConfig.getDlcRoot();
        // Only a complete set resets the session flag and the marker, so a later shortage prompts
        // again.
        if (missing.isEmpty()) {
            managerPrompted = false;
            if (DlcRemoteMarker.hasPartMarker(firstRoot)) {
                DlcRemoteMarker.clearPartMarker(firstRoot);
            }
            return List.of();
        }
        // Only the first root's marker is checked, although missing entries are gathered from
        // every root.
        if (managerPrompted || DlcRemoteMarker.hasPartMarker(firstRoot)) {
            return List.of();
        }
        managerPrompted = true;
        return missing;
    }

    public static boolean hasMissing() {
        // Loads and checks every definition again on each call.
        return !collectMissing().isEmpty();
    }

    /** Missing entries in definition order, each linked to the missing entries it depends on. */
    public static List<DlcRemoteEntry> collectMissing() {
        List<DlcRemoteEntry> missing = new ArrayList<>();
        for (DlcRemoteEntry entry : loadAll()) {
            if (isMissing(entry)) {
                missing.add(entry);
            }
        }
        Map<String, DlcRemoteEntry> byIdentifier = new HashMap<>();
        for (DlcRemoteEntry entry : missing) {
            String id = entry.getDlcIdentifier();
            if (id != null && !id.isBlank()) {
                // Keys are trimmed and lower-cased, so " Foo " and "foo" match. With duplicate
                // identifiers, the first in definition order wins.
                byIdentifier.putIfAbsent(id.trim().toLowerCase(Locale.ROOT), entry);
            }
        }
        for (DlcRemoteEntry entry : missing) {
            for (String dependency : entry.getDependencyIdentifiers()) {
                // A dependency that is present or unknown is not in the map and is passed as null.
                entry.linkDependency(byIdentifier.get(dependency.trim().toLowerCase(Locale.ROOT)));
            }
        }
        return missing;
    }

    /**
     * Writes the downloaded file's metadata beside it ({@code <base>.json5}, the file name without
     * its extension), so the scanner lists it as a normal DLC: {@code identifier}, {@code type},
     * {@code name} (the display names, else the plain name), {@code hidden} (also when the entry
     * is not in the list), {@code allowEnableByAll} and {@code dependencies}.
     */
    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        Path file = entry.resolveTargetPath(fileName);
        // No info file is written for a path outside the DLC root. With a null root this check is
        // skipped.
        if (file == null || (dlcRoot != null && !file.startsWith(dlcRoot.normalize()))) {
            return;
        }
        String name = file.getFileName().toString();
        // dot > 0 keeps a leading-dot name whole: "foo-1.2.jar" gives "foo-1.2.json5", ".cfg"
        // gives ".cfg.json5" and "foo" gives "foo.json5".
        int dot = name.lastIndexOf('.');
        Path info = file.resolveSibling((dot > 0 ? name.substring(0, dot) : name) + ".json5");
        JsonObject json = new JsonObject();
        if (entry.getDlcIdentifier() != null && !entry.getDlcIdentifier().isBlank()) {
            json.addProperty("identifier", entry.getDlcIdentifier());
        }
        if (entry.getType() != null) {
            // The switch has no default, so adding a type constant stops compilation until it is
            // mapped here.
            json.addProperty("type", switch (entry.getType()) {
                case MOD -> "mod";
                case RESOURCE_PACK -> "resourcepack";
                case DATA_PACK -> "datapack";
                case TACZ_PACK -> "tacz";
                case UNKNOWN -> "other";
            });
        }
        if (!entry.getDisplayNames().isEmpty()) {
            JsonObject names = new JsonObject();
            entry.getDisplayNames().forEach(names::addProperty);
            json.add("name", names);
        } else if (entry.getName() != null) {
            json.addProperty("name", entry.getName());
        }
        // Entries kept out of the list are written as hidden.
        json.addProperty("hidden", entry.isHidden() || !entry.isInList());
        json.addProperty("allowEnableByAll", entry.isAllowEnableByAll());
        if (!entry.getDependencyIdentifiers().isEmpty()) {
            json.add("dependencies", DlcDefinitionFiles.toArray(entry.getDependencyIdentifiers()));
        }
        DlcDefinitionFiles.writeObject(info, json);
    }

    /** Writes the final file name into the entry's definition ({@code fileName}). */
    public static void updateFileNameKey(DlcRemoteEntry entry, String fileName) {
        if (entry == null || fileName == null || fileName.isBlank()) {
            return;
        }
        // The in-memory hint is updated even when there is no definition file to write it into.
        entry.setFileNameHint(fileName);
        if (entry.getConfigPath() != null) {
            DlcDefinitionFiles.putKey(entry.getConfigPath(), "fileName", new JsonPrimitive(fileName));
        }
    }
}
