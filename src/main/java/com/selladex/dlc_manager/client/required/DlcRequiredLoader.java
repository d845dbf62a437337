package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcDefinitionFiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the required entries of one DLC root: every definition file under
 * {@code <dlcRoot>/required/} (keys in {@link DlcRequiredEntry}), in the order of their relative
 * paths, hidden and not-in-list ones included. Files named {@code _*} there are the runtime's own
 * ({@link DlcRequiredRuntime}, {@link DlcRequiredNotice}).
 */
public final class DlcRequiredLoader {
    static final String REQUIRED_FOLDER = "required";

    private DlcRequiredLoader() {
    }

    /**
     * Returns a new list on each call; a null root gives an empty one.
     */
    public static List<DlcRequiredEntry> load(Path dlcRoot) {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        if (dlcRoot == null) {
            return entries;
        }
        for (Path file : DlcDefinitionFiles.list(dlcRoot.resolve(REQUIRED_FOLDER))) {
            JsonObject json = DlcDefinitionFiles.read(file);
            // A file whose read gives null is left out on its own; the other files still load.
            if (json != null) {
                entries.add(new DlcRequiredEntry(file, json));
            }
        }
        return entries;
    }
}
