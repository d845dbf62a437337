package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Backups for "config DLC": items that overwrite an existing file or folder (for example under
 * {@code config/}). Before the first overwrite the original is copied to
 * {@code <configDir>/dlc_manager_backups/<target relative to the game dir>} (targets outside the
 * game dir go under {@code _external/}); when there was no original, an empty marker
 * {@code <that path>.absent} is written instead. Disabling puts the original back (or deletes the
 * DLC copy) and removes the backup, so "applied" means "a backup exists".
 */
public final class DlcConfigDlcSupport {
    private static final String BACKUP_DIR = "dlc_manager_backups";
    private static final String ABSENT_SUFFIX = ".absent";

    private DlcConfigDlcSupport() {
    }

    public static boolean isConfigType(DlcItem item) {
        return item != null && item.isConfigType();
    }

    public static boolean hasBackupForTarget(Path target) {
        if (target == null) {
            return false;
        }
        Path backup = backupPath(target);
        return Files.exists(backup) || Files.exists(absentMarker(backup));
    }

    /** Saves the original at {@code target} unless a backup already exists. */
    static void backup(Path target) throws IOException {
        // The first backup wins, so applying twice never replaces the saved original with the
        // DLC's own copy.
        if (hasBackupForTarget(target)) {
            return;
        }
        Path backup = backupPath(target);
        Files.createDirectories(backup.getParent());
        // With no original, the marker tells restore() to delete the DLC copy instead of copying
        // anything back.
        if (Files.exists(target)) {
            DlcApplier.copyTree(target, backup);
        } else {
            Files.createFile(absentMarker(backup));
        }
    }

    /** Puts the original back at {@code target} and drops the backup; false when there is none. */
    static boolean restore(Path target) throws IOException {
        Path backup = backupPath(target);
        Path marker = absentMarker(backup);
        // The backup is removed only after the copy back has finished. If the copy throws, the
        // backup stays for another attempt.
        if (Files.exists(backup)) {
            DlcApplier.deleteTree(target);
            DlcApplier.copyTree(backup, target);
            DlcApplier.deleteTree(backup);
            return true;
        }
        if (Files.exists(marker)) {
            DlcApplier.deleteTree(target);
            Files.delete(marker);
            return true;
        }
        return false;
    }

    private static Path backupPath(Path target) {
        Path root = FabricLoader.getInstance().getConfigDir().resolve(BACKUP_DIR);
        Path normalized = target.toAbsolutePath().normalize();
        Path game = DlcPaths.gameDir();
        // The game dir itself is excluded because relativizing it gives an empty path, which would
        // put the backup at the backup root itself.
        if (normalized.startsWith(game) && !normalized.equals(game)) {
            return root.resolve(game.relativize(normalized).toString());
        }
        // Flattens an absolute path into a relative one, for example C:\x\y.json to C_/x/y.json.
        // Leading slashes are stripped so the resolve below stays inside _external.
        String flat = normalized.toString().replace(':', '_').replace('\\', '/');
        while (flat.startsWith("/")) {
            flat = flat.substring(1);
        }
        return root.resolve("_external").resolve(flat);
    }

    private static Path absentMarker(Path backup) {
        // config.json maps to config.json.absent in the same folder.
        return backup.resolveSibling(backup.getFileName() + ABSENT_SUFFIX);
    }
}
