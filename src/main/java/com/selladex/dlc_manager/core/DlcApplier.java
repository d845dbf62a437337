package com.selladex.dlc_manager.core;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Writes the wanted state of DLC items to disk. An enabled item's file or folder is copied, under
 * its own name, into its type's folders: mods into the mods dir, TACZ packs into the TACZ dir,
 * data packs into every data pack root, UNKNOWN items to their own target; resource packs are
 * only recorded, the screens copy and select them. A config-type item backs up what it overwrites
 * first ({@link DlcConfigDlcSupport}). A disabled item's copies are deleted, or the backup is put
 * back. Targets recorded earlier but no longer wanted (a moved root) are removed too. The result
 * goes to {@link DlcConfig}. With {@link ApplyMode#RESTART_ONLY}, a copy that cannot be deleted
 * now (a jar held open by the running game) is deleted when the game exits; with
 * {@link ApplyMode#TRY_HOT_RELOAD} the failure is only logged.
 */
public final class DlcApplier {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Copies that could not be deleted while the game runs; deleted by a shutdown hook unless the
     * item is enabled again first (File#deleteOnExit could not be taken back).
     */
    private static final Set<Path> DELETE_AT_EXIT = new LinkedHashSet<>();

    private DlcApplier() {
    }

    public static void apply(List<DlcItem> items, ApplyMode mode) {
        if (items == null) {
            return;
        }
        for (DlcItem item : items) {
            if (item == null || item.getId() == null || item.getSourcePath() == null) {
                continue;
            }
            applyItem(item, mode);
        }
        // Config is saved once after all items, including items whose targets partly failed.
        DlcConfig.save();
    }

    /**
     * Brings one world's data pack folder in line with the data pack DLC: enabled ones are copied
     * in (or refreshed when they differ); disabled ones are removed when the copy there is
     * identical to the DLC, so packs the player put there themselves stay.
     */
    public static void syncDataPacksInto(Path datapackDir) {
        if (datapackDir == null) {
            return;
        }
        List<DlcItem> packs = new DlcScanner().scan().getOrDefault(DlcType.DATA_PACK, List.of());
        for (DlcItem item : packs) {
            Path source = item.getSourcePath();
            Path target = datapackDir.resolve(source.getFileName().toString());
            try {
                if (item.isEnabled()) {
                    if (!sameContent(source, target)) {
                        // The old copy is deleted before copying because copyTree merges into an
                        // existing folder. Without the delete, files dropped from the DLC would
                        // linger.
                        deleteTree(target);
                        copyTree(source, target);
                        LOGGER.info("[dlc-manager] synced data pack {} into {}", source.getFileName(), datapackDir);
                    }
                } else if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && sameContent(source, target)) {
                    deleteTree(target);
                    LOGGER.info("[dlc-manager] removed disabled data pack {} from {}", source.getFileName(), datapackDir);
                }
            } catch (IOException e) {
                LOGGER.warn("[dlc-manager] data pack sync failed for {}: {}", source, e.toString());
            }
        }
    }

    private static void applyItem(DlcItem item, ApplyMode mode) {
        List<Path> targets = targetsOf(item);
        DlcConfig.DlcState previous = DlcConfig.getState(item.getId());
        if (previous != null && previous.appliedTargets != null) {
            // Targets recorded by an earlier apply but no longer computed are removed first, for
            // example a copy in a data pack root that was since moved.
            for (String raw : previous.appliedTargets) {
                Path recorded = DlcPaths.resolveAgainstGameDir(raw);
                if (recorded != null && !targets.contains(recorded)) {
                    removeTarget(item, recorded, mode);
                }
            }
        }
        if (!item.isEnabled()) {
            for (Path target : targets) {
                removeTarget(item, target, mode);
            }
            // The item is recorded with no targets even when a removal failed. In RESTART_ONLY
            // mode that copy is left for the exit hook.
            DlcConfig.putState(item.getId(), false, List.of());
            return;
        }
        List<String> applied = new ArrayList<>();
        Path source = item.getSourcePath();
        for (Path target : targets) {
            // Re-enabling must take the path off the exit list first. Otherwise the shutdown hook
            // would delete the fresh copy.
            synchronized (DELETE_AT_EXIT) {
                DELETE_AT_EXIT.remove(target);
            }
            try {
                if (item.isConfigType()) {
                    // The backup has to come before the delete and copy below, or the overwritten
                    // file is lost.
                    DlcConfigDlcSupport.backup(target);
                }
                // Identical content is left untouched, so a jar the game holds open is not
                // rewritten.
                if (!sameContent(source, target)) {
                    deleteTree(target);
                    copyTree(source, target);
                }
                // Only targets that succeeded are recorded. A failed one stays in targetsOf and is
                // tried again on the next apply.
                applied.add(DlcPaths.toRaw(target));
            } catch (IOException e) {
                LOGGER.error("[dlc-manager] could not apply {} to {}", item.getId(), target, e);
            }
        }
        DlcConfig.putState(item.getId(), true, applied);
    }

    private static void removeTarget(DlcItem item, Path target, ApplyMode mode) {
        try {
            if (item.isConfigType()) {
                DlcConfigDlcSupport.restore(target);
            } else {
                deleteTree(target);
            }
        } catch (IOException e) {
            if (mode == ApplyMode.RESTART_ONLY) {
                deleteOnExit(target);
                LOGGER.warn("[dlc-manager] {} is in use; it will be deleted when the game exits", target);
            } else {
                LOGGER.error("[dlc-manager] could not remove {}", target, e);
            }
        }
    }

    /** Where the item goes when enabled; empty for resource packs and items without a target. */
    static List<Path> targetsOf(DlcItem item) {
        String name = item.getSourcePath().getFileName().toString();
        List<Path> result = new ArrayList<>();
        switch (item.getType()) {
            case MOD -> result.add(DlcPaths.modsDir().resolve(name));
            case TACZ_PACK -> result.add(DlcPaths.taczDir().resolve(name));
            case DATA_PACK -> {
                for (Path root : DlcPathConfig.getDatapackRoots()) {
                    result.add(root.resolve(name));
                }
            }
            case RESOURCE_PACK -> {
            }
            case UNKNOWN -> {
                Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
                if (target != null) {
                    // A folder this item was copied to as the exact destination stays that destination,
                    // unless the target now ends with a separator.
                    DlcConfig.DlcState state = DlcConfig.getState(item.getId());
                    boolean copiedThere = state != null && state.appliedTargets != null && state.appliedTargets.stream()
                            .anyMatch(stored -> target.equals(DlcPaths.resolveAgainstGameDir(stored)));
                    String raw = item.getAppliedTargetRaw().trim();
                    boolean directory = (!copiedThere || raw.endsWith("/") || raw.endsWith("\\"))
                            && DlcPaths.isAppliedTargetDirectory(raw, target, item.getSourcePath());
                    // Example: source "a.json" with target folder "cfg" gives "cfg/a.json". If
                    // "cfg" was recorded as the exact destination and the raw value has no
                    // trailing separator, it stays "cfg".
                    result.add(directory ? target.resolve(name) : target);
                }
            }
        }
        return result;
    }

    /** Whether every target of the item is in place (a backup, for config items). */
    static boolean isAppliedOnDisk(DlcItem item) {
        List<Path> targets = targetsOf(item);
        // No targets means not applied, so resource packs never count as applied here.
        if (targets.isEmpty()) {
            return false;
        }
        for (Path target : targets) {
            boolean present = item.isConfigType()
                    ? DlcConfigDlcSupport.hasBackupForTarget(target)
                    : Files.exists(target);
            if (!present) {
                return false;
            }
        }
        return true;
    }

    static void copyTree(Path source, Path target) throws IOException {
        // The path is made absolute so a relative single-name target still has a parent to create.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (!Files.isDirectory(source)) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The relative part is resolved as a string so source and target may sit on
                // different file systems. Path.resolve(Path) throws across providers.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static void deleteTree(Path path) throws IOException {
        // Links are not followed: a link, even a broken one, is deleted itself and its target is
        // left alone.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.delete(path);
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // If the folder could not be listed, the error is rethrown instead of deleting a
                // folder that may not be empty.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Same file bytes, or the same relative file set with the same bytes for folders. */
    static boolean sameContent(Path a, Path b) throws IOException {
        boolean dirA = Files.isDirectory(a);
        if (!Files.exists(b) || dirA != Files.isDirectory(b)) {
            return false;
        }
        if (!dirA) {
            // Comparing sizes first skips reading two files whose lengths differ.
            return Files.size(a) == Files.size(b) && Files.mismatch(a, b) == -1L;
        }
        Map<String, Path> left = listTree(a);
        Map<String, Path> right = listTree(b);
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }
        for (Map.Entry<String, Path> entry : left.entrySet()) {
            Path other = right.get(entry.getKey());
            if (Files.isDirectory(entry.getValue()) != Files.isDirectory(other)) {
                return false;
            }
            if (!Files.isDirectory(other) && (Files.size(entry.getValue()) != Files.size(other)
                    || Files.mismatch(entry.getValue(), other) != -1L)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Path> listTree(Path root) throws IOException {
        Map<String, Path> result = new TreeMap<>();
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(path -> !path.equals(root))
                    .forEach(path -> result.put(root.relativize(path).toString().replace('\\', '/'), path));
        }
        return result;
    }

    private static void deleteOnExit(Path path) {
        synchronized (DELETE_AT_EXIT) {
            if (DELETE_AT_EXIT.isEmpty()) {
                // The hook reads the set at shutdown, so paths removed before then are not
                // deleted.
                Runtime.getRuntime().addShutdownHook(new Thread(DlcApplier::deleteLeftCopies, "dlc-delete-at-exit"));
            }
            DELETE_AT_EXIT.add(path);
        }
    }

    private static void deleteLeftCopies() {
        synchronized (DELETE_AT_EXIT) {
            for (Path path : DELETE_AT_EXIT) {
                try {
                    // One failed deletion is logged and the rest still run.
                    deleteTree(path);
                } catch (IOException e) {
                    LOGGER.warn("[dlc-manager] could not delete {} at exit: {}", path, e.toString());
                }
            }
        }
    }
}
