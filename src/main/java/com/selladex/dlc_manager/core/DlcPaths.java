package com.selladex.dlc_manager.core;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Folders the DLC are applied into, all resolved against the game directory: mods in
 * {@code <game>/mods}, TACZ packs in the {@code taczRoot} setting. Relative raw paths resolve
 * against the game directory; {@code /} and {@code \} are both accepted. A raw applied target
 * names a folder (the DLC goes inside it under its own name) when it ends with a separator, or
 * when it is an existing folder whose name differs from the DLC's; otherwise it is the exact
 * destination.
 */
public final class DlcPaths {
    private DlcPaths() {
    }

    /** The game directory, absolute and normalized. */
    public static Path gameDir() {
        // Normalized here so the prefix test in toRaw compares paths of the same form.
        return FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
    }

    /** The first DLC root, or null when none is configured. */
    public static Path dlcRoot() {
        return DlcPathConfig.getDlcRoot();
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    public static Path taczDir() {
        Path path = resolveAgainstGameDir(DlcPathConfig.getTaczRootRaw());
        return path != null ? path : gameDir().resolve("tacz");
    }

    /** Null for null, blank or malformed input. */
    public static Path resolveAgainstGameDir(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Windows separators become '/', which Path.of accepts on every platform, so a stored
        // "mods\x.jar" resolves the same everywhere.
        String text = raw.trim().replace('\\', '/');
        try {
            Path path = Path.of(text);
            if (!path.isAbsolute()) {
                path = gameDir().resolve(path);
            }
            // Normalizing folds "..", so "../shared" lands beside the game directory, not inside
            // it.
            return path.toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** The configured destination of an UNKNOWN-type item, or null when it has none. */
    public static Path resolveAppliedTarget(String raw) {
        return resolveAgainstGameDir(raw);
    }

    public static boolean isAppliedTargetDirectory(String raw, Path target, Path source) {
        if (target == null) {
            return false;
        }
        if (raw != null) {
            String trimmed = raw.trim();
            // A trailing separator always means a folder, even one that does not exist yet.
            if (trimmed.endsWith("/") || trimmed.endsWith("\\")) {
                return true;
            }
        }
        if (!Files.isDirectory(target)) {
            return false;
        }
        Path targetName = target.getFileName();
        Path sourceName = source == null ? null : source.getFileName();
        // An existing folder with the DLC's own name is the exact destination: target "config/foo"
        // for source "foo" is replaced, not given "config/foo/foo". A target with no name, such as
        // a filesystem root, counts as a folder.
        return targetName == null || sourceName == null || !targetName.toString().equals(sourceName.toString());
    }

    /** Stored form of a path: relative to the game directory with {@code /}, or absolute outside it. */
    static String toRaw(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        Path game = gameDir();
        // startsWith compares whole path elements, so "<game>2/x" is not inside "<game>";
        // "<game>/mods/a.jar" is stored as "mods/a.jar".
        if (normalized.startsWith(game)) {
            return game.relativize(normalized).toString().replace('\\', '/');
        }
        return normalized.toString().replace('\\', '/');
    }
}
