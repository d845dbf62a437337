package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Gson lookups that ignore the letter case of keys (an exact match wins), and the normal form of
 * Minecraft language codes ({@code "en-US"} becomes {@code "en_us"}).
 */
public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    /**
     * An exact key wins. Otherwise the first case-insensitive match in insertion order is used, so
     * {"Name":1,"NAME":2} looked up with "name" gives 1.
     */
    public static JsonElement getIgnoreCase(JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        JsonElement exact = object.get(key);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static JsonObject getObjectIgnoreCase(JsonObject object, String key) {
        JsonElement element = getIgnoreCase(object, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** Trimmed, lower case, hyphens as underscores; null for null or blank input. */
    public static String normalizeLangKey(String lang) {
        if (lang == null || lang.isBlank()) {
            return null;
        }
        // Example: " en-US " gives "en_us".
        return lang.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
