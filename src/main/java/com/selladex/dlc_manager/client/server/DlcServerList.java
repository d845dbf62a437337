/*
 * Keeps the saved server list and the last selection in static fields, guarded by the class lock.
 * load replaces both from the JSON file, and save writes both back. Callers change them through
 * setEntries and setLastSelectedKey between those calls, and nothing reaches disk until save runs.
 * getEntries returns a new list that holds the same entry objects, so editing an entry's fields
 * changes the stored entry.
 */
package com.selladex.dlc_manager.client.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved DLC servers and the last selected key, kept in {@code <configDir>/dlc_manager_servers.json}:
 * {@code {"lastSelected": key, "servers": [{name, host, port, useTcp, password, rconPort, rconPassword}]}}.
 * Passwords are stored as typed. Entries are unique by {@link DlcServerEntry#getKey()}: a later
 * entry with the key of an earlier one replaces it in place.
 */
public final class DlcServerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static List<DlcServerEntry> entries = new ArrayList<>();
    private static String lastSelectedKey;

    private DlcServerList() {
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("dlc_manager_servers.json");
    }

    public static synchronized void load() {
        // State is cleared before reading, so a missing file, or one that fails before the servers
        // are read, leaves an empty list and no selection rather than the previous contents.
        entries = new ArrayList<>();
        lastSelectedKey = null;
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("servers") && root.get("servers").isJsonArray()) {
                // Going through setEntries collapses duplicate keys from the file: with hosts
                // "A.com" and " a.com " the second entry replaces the first in the first one's
                // position.
                setEntries(List.of(GSON.fromJson(root.get("servers"), DlcServerEntry[].class)));
            }
            if (root.has("lastSelected") && root.get("lastSelected").isJsonPrimitive()) {
                lastSelectedKey = root.get("lastSelected").getAsString();
            }
        } catch (Exception e) {
            // Any failure, such as a root that is not an object or a malformed entry, is only
            // logged; load never throws.
            LOGGER.warn("[dlc-manager] Cannot read server list {}: {}", file, e.toString());
        }
    }

    public static synchronized List<DlcServerEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public static synchronized void setEntries(List<DlcServerEntry> list) {
        Map<String, DlcServerEntry> byKey = new LinkedHashMap<>();
        for (DlcServerEntry entry : list) {
            // Null entries are dropped.
            if (entry != null) {
                byKey.put(entry.getKey(), entry);
            }
        }
        entries = new ArrayList<>(byKey.values());
    }

    public static synchronized String getLastSelectedKey() {
        return lastSelectedKey;
    }

    public static synchronized void setLastSelectedKey(String key) {
        lastSelectedKey = key;
    }

    public static synchronized void save() {
        JsonObject root = new JsonObject();
        // A null selection is left out of the file, and load then reads it back as null.
        if (lastSelectedKey != null) {
            root.addProperty("lastSelected", lastSelectedKey);
        }
        root.add("servers", GSON.toJsonTree(entries));
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // The whole file is rewritten each time; on failure only a warning is logged and the
            // in-memory state stays as it was.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] Cannot save server list {}: {}", file, e.toString());
        }
    }
}
