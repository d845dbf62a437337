package com.selladex.dlc_manager.client.remote;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * The part marker {@code <dlcRoot>/remote/_part}: an empty file that says the user chose to
 * download only some of the missing remote DLC. While it exists the manager does not prompt for
 * missing remote DLC by itself ({@link DlcRemoteRuntime#pollMissingForManagerPrompt()}); it is
 * removed by a full download, or once nothing is missing.
 */
public final class DlcRemoteMarker {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PART_MARKER = "_part";

    private DlcRemoteMarker() {
    }

    /**
     * Does nothing for a null root. Missing parent folders are created first, so the marker can be
     * written before any remote definition exists.
     */
    public static void writePartMarker(Path dlcRoot) {
        if (dlcRoot == null) {
            return;
        }
        Path marker = markerPath(dlcRoot);
        try {
            Files.createDirectories(marker.getParent());
            // An existing marker is left alone, since createFile would throw for it and that would
            // be logged as a failure.
            if (!Files.exists(marker)) {
                Files.createFile(marker);
            }
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] could not write remote part marker {}: {}", marker, e.toString());
        }
    }

    public static void clearPartMarker(Path dlcRoot) {
        if (dlcRoot == null) {
            return;
        }
        Path marker = markerPath(dlcRoot);
        try {
            Files.deleteIfExists(marker);
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] could not remove remote part marker {}: {}", marker, e.toString());
        }
    }

    static boolean hasPartMarker(Path dlcRoot) {
        // A null root never counts as having a marker.
        return dlcRoot != null && Files.exists(markerPath(dlcRoot));
    }

    private static Path markerPath(Path dlcRoot) {
        return dlcRoot.resolve(DlcRemoteRuntime.REMOTE_FOLDER).resolve(PART_MARKER);
    }
}
