package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Reading and writing of the definition files that the remote, redirect, required and preset
 * runtimes keep under each DLC root ({@code remote/}, {@code redirect/}, {@code required/},
 * {@code preset/}). Each {@code .json}/{@code .json5} file in such a folder (subfolders too) holds
 * one JSON5 object read with {@link Json5Util}; keys are matched in any letter case. Names that
 * start with {@code _} or {@code .} are the runtimes' own state and marker files, never
 * definitions. Localized texts are either one string or an object from language code to text,
 * resolved as language, then {@code en_us}, then the first value. Write-backs are serialized on
 * one lock, so worker threads may call them concurrently.
 */
public final class DlcDefinitionFiles {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Object WRITE_LOCK = new Object();

    private DlcDefinitionFiles() {
    }

    /** The definition files under {@code folder}, sorted by their relative path; empty when absent. */
    public static List<Path> list(Path folder) {
        List<Path> result = new ArrayList<>();
        if (folder == null || !Files.isDirectory(folder)) {
            return result;
        }
        // Depth 16 bounds the walk, so deeper files are never listed.
        try (Stream<Path> stream = Files.walk(folder, 16)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> isDefinitionName(path.getFileName().toString()))
                    .sorted((a, b) -> folder.relativize(a).toString().replace('\\', '/')
                            .compareTo(folder.relativize(b).toString().replace('\\', '/')))
                    .forEach(result::add);
        } catch (IOException | RuntimeException e) {
            // A failed walk is logged, not thrown, and the caller still gets a list.
            LOGGER.warn("[dlc-manager] could not list definitions in {}: {}", folder, e.toString());
        }
        return result;
    }

    private static boolean isDefinitionName(String name) {
        // Names starting with _ or . are the runtimes' own state and marker files and must never
        // be read as definitions.
        return Json5Util.isJsonLikeName(name) && !name.startsWith("_") && !name.startsWith(".");
    }

    /** The file's object, or null (logged) when it cannot be read as one. */
    public static JsonObject read(Path file) {
        JsonObject json = Json5Util.readObject(file);
        // A missing file returns null silently. Only a file that exists but cannot be read as an
        // object is logged.
        if (json == null && file != null && Files.exists(file)) {
            LOGGER.warn("[dlc-manager] skipping {}: not a JSON object", file);
        }
        return json;
    }

    public static String string(JsonObject json, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        // Blank text counts as absent, so callers only need to test for null. Numbers and booleans
        // come back as their text, e.g. 5 gives "5".
        String value = element.getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    public static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        // The strings "true" and "false" are accepted in any letter case. Any other text, or a
        // number, gives the fallback.
        String text = primitive.getAsString().trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }
        if (text.equalsIgnoreCase("false")) {
            return false;
        }
        return fallback;
    }

    /** A string or an array; non-string array items that are objects give their {@code identifier}. */
    public static List<String> strings(JsonObject json, String key) {
        List<String> result = new ArrayList<>();
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        if (element == null || element.isJsonNull()) {
            return result;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                String value = null;
                // Primitive items keep their text form, e.g. 5 gives "5". Blank items are dropped.
                if (item != null && item.isJsonPrimitive()) {
                    value = item.getAsString().trim();
                } else if (item != null && item.isJsonObject()) {
                    // An object item contributes its identifier. Objects without one are skipped.
                    value = string(item.getAsJsonObject(), "identifier");
                }
                if (value != null && !value.isEmpty()) {
                    result.add(value);
                }
            }
        } else if (element.isJsonPrimitive()) {
            String value = element.getAsString().trim();
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /** Language code (normalized) to text; a plain string counts as the {@code en_us} text. */
    public static Map<String, String> langMap(JsonObject json, String key) {
        Map<String, String> result = new LinkedHashMap<>();
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        if (element == null || element.isJsonNull()) {
            return result;
        }
        if (element.isJsonPrimitive()) {
            // A plain string is stored as it is, neither trimmed nor checked for blank.
            result.put("en_us", element.getAsString());
            return result;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                String lang = JsonCaseUtil.normalizeLangKey(entry.getKey());
                JsonElement value = entry.getValue();
                if (lang != null && value != null && value.isJsonPrimitive()) {
                    // When two keys normalize to the same code, e.g. en_US and en_us, the first
                    // one in the object wins.
                    result.putIfAbsent(lang, value.getAsString());
                }
            }
        }
        return result;
    }

    /** Language, then {@code en_us}, then the first non-blank value; null when there is none. */
    public static String resolve(Map<String, String> texts, String lang) {
        if (texts == null || texts.isEmpty()) {
            return null;
        }
        String key = JsonCaseUtil.normalizeLangKey(lang);
        String value = key == null ? null : texts.get(key);
        // A blank text for the requested language also falls through to en_us.
        if (value == null || value.isBlank()) {
            value = texts.get("en_us");
        }
        if (value == null || value.isBlank()) {
            // langMap builds a LinkedHashMap, so "first" means first in file order.
            value = texts.values().stream().filter(text -> text != null && !text.isBlank()).findFirst().orElse(null);
        }
        return value;
    }

    /** The client's current language code, normalized. */
    public static String currentLang() {
        return JsonCaseUtil.normalizeLangKey(CrossPlatformRuntime.languageCode());
    }

    /**
     * Sets {@code key} in the object stored in {@code file} (an existing key in another letter case
     * is replaced); a null value removes it. A file that exists but is not an object is left alone.
     */
    public static void putKey(Path file, String key, JsonElement value) {
        if (file == null || key == null) {
            return;
        }
        // The read, change and write all happen under one lock, so two puts on the same file
        // cannot lose each other's key.
        synchronized (WRITE_LOCK) {
            JsonObject json = Json5Util.readObject(file);
            if (json == null) {
                // A file that exists but cannot be parsed is never overwritten, so its content is
                // kept.
                if (Files.exists(file)) {
                    LOGGER.warn("[dlc-manager] not updating {}: not a JSON object", file);
                    return;
                }
                json = new JsonObject();
            }
            // The loop iterates over a copy because removing from the live key set while iterating
            // it would throw. Every case variant is removed, e.g. FileName and filename, before
            // the new key is added.
            for (String existing : new ArrayList<>(json.keySet())) {
                if (existing.equalsIgnoreCase(key)) {
                    json.remove(existing);
                }
            }
            if (value != null) {
                json.add(key, value);
            }
            try {
                Json5Util.writeObject(file, json);
            } catch (IOException e) {
                // Write failures are only logged, so callers cannot tell whether the file changed.
                LOGGER.warn("[dlc-manager] could not write {}: {}", file, e.toString());
            }
        }
    }

    /** Writes a whole object (used for the runtimes' own state files). */
    public static void writeObject(Path file, JsonObject json) {
        synchronized (WRITE_LOCK) {
            try {
                Json5Util.writeObject(file, json);
            } catch (IOException e) {
                LOGGER.warn("[dlc-manager] could not write {}: {}", file, e.toString());
            }
        }
    }

    public static JsonArray toArray(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }
}
