/*
 * Keeps the applied state of each DLC item in an insertion-ordered map, filled from the state file
 * on first use and then served from memory. Every entry point is synchronized and goes through
 * ensureLoaded, which reads the file again only when the config directory resolves to a different
 * path. putState changes memory only; the file is written only when save is called. Reading is
 * lenient: entries that are not objects are dropped, and fields that are missing or of the wrong
 * type take defaults.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * The applied state of every DLC item, written by {@link DlcApplier} and kept in
 * {@code <configDir>/dlc_manager_state.json}:
 * {@code {"items": {"<item id>": {"enabled": bool, "appliedTargets": ["mods/x.jar", ...]}}}}.
 * Targets are stored relative to the game directory with {@code /} (absolute when outside it).
 * The file is read once per config directory and then served from memory.
 */
public final class DlcConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "dlc_manager_state.json";

    /**
     * The file the cached map was read from, and the file save writes to; it stays null until the
     * first load, so the first call always reads.
     */
    private static Path loadedFrom;
    /**
     * Insertion order is kept, so save writes items in the order they were read or first added.
     */
    private static Map<String, DlcState> states = new LinkedHashMap<>();

    private DlcConfig() {
    }

    /** Persisted state of one item. */
    public static class DlcState {
        public boolean enabled;
        public List<String> appliedTargets = new ArrayList<>();
    }

    /** The stored state of the item, or null when it was never applied. */
    public static synchronized DlcState getState(String id) {
        if (id == null) {
            return null;
        }
        // May read the file first; an unknown id yields null, not an empty state.
        return ensureLoaded().get(id);
    }

    static synchronized void putState(String id, boolean enabled, List<String> appliedTargets) {
        DlcState state = new DlcState();
        state.enabled = enabled;
        // Copies the list, so later changes to the caller's list leave the stored state as it is.
        state.appliedTargets = new ArrayList<>(appliedTargets);
        ensureLoaded().put(id, state);
    }

    static synchronized void save() {
        // Loading first also sets loadedFrom, so the write below never targets a null path.
        Map<String, DlcState> current = ensureLoaded();
        JsonObject items = new JsonObject();
        for (Map.Entry<String, DlcState> entry : current.entrySet()) {
            JsonObject state = new JsonObject();
            state.addProperty("enabled", entry.getValue().enabled);
            JsonArray targets = new JsonArray();
            for (String target : entry.getValue().appliedTargets) {
                targets.add(target);
            }
            state.add("appliedTargets", targets);
            items.add(entry.getKey(), state);
        }
        JsonObject root = new JsonObject();
        root.add("items", items);
        try {
            Json5Util.writeObject(loadedFrom, root);
        } catch (IOException e) {
            LOGGER.error("[dlc-manager] could not save DLC state to {}", loadedFrom, e);
        }
    }

    private static Map<String, DlcState> ensureLoaded() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // Compares paths rather than using a loaded flag: if the config directory changes, the map
        // is replaced by the new file's content and any unsaved puts are lost.
        if (!file.equals(loadedFrom)) {
            states = read(file);
            loadedFrom = file;
        }
        return states;
    }

    private static Map<String, DlcState> read(Path file) {
        Map<String, DlcState> result = new LinkedHashMap<>();
        JsonObject items = JsonCaseUtil.getObjectIgnoreCase(Json5Util.readObject(file), "items");
        if (items == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getValue().getAsJsonObject();
            DlcState state = new DlcState();
            JsonElement enabled = JsonCaseUtil.getIgnoreCase(object, "enabled");
            // Only a real JSON boolean true enables the item; a string "true" or the number 1
            // reads as false.
            state.enabled = enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean()
                    && enabled.getAsBoolean();
            JsonElement targets = JsonCaseUtil.getIgnoreCase(object, "appliedTargets");
            if (targets != null && targets.isJsonArray()) {
                for (JsonElement target : targets.getAsJsonArray()) {
                    // Arrays, objects and JSON nulls in the list are skipped; a number is kept as
                    // its string form.
                    if (target.isJsonPrimitive()) {
                        state.appliedTargets.add(target.getAsString());
                    }
                }
            }
            result.put(entry.getKey(), state);
        }
        return result;
    }
}
