package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the redirect rows of one DLC root: every definition file under {@code <dlcRoot>/redirect/}
 * (keys in {@link DlcRedirectEntry}), in the order of their relative paths.
 */
public final class DlcRedirectLoader {
    private DlcRedirectLoader() {
    }

    public static List<DlcRedirectEntry> load(Path dlcRoot) {
        List<DlcRedirectEntry> entries = new ArrayList<>();
        if (dlcRoot == null) {
            return entries;
        }
        for (Path file : DlcDefinitionFiles.list(dlcRoot.resolve("redirect"))) {
            JsonObject json = DlcDefinitionFiles.read(file);
            // Files that are not objects are skipped (read logs them), so one bad file does not
            // hide the rest.
            if (json != null) {
                entries.add(new DlcRedirectEntry(file, json));
            }
        }
        return entries;
    }
}
