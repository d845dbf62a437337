package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The manifest of an update package, the zip entry {@code dlc_update.json} (JSON5 allowed, keys
 * case-insensitive):
 * <pre>
 * { "version":   { "base": "1.0.0", "dlcOld": "1.0.0", "baseNew": "", "dlcNew": "1.1.0" },
 *   "changelog": { "en_us": "...", "zh_cn": "..." }   (or one plain string for every language)
 *   "hidden":    false,                              (true forces the update: no skip, no cancel)
 *   "remove":    [ "mods/old.jar", "some/folder" ] }  (paths under the DLC root)
 * </pre>
 * "base" may also be written "baseOld"; a blank baseNew/dlcNew leaves that half unchanged. The
 * files the package adds or replaces are the zip entries under {@code files/}, by their path
 * relative to the DLC root.
 */
public class DlcUpdateManifest {
    static final String ENTRY_NAME = "dlc_update.json";

    /**
     * Null when the manifest has no "version" object; callers must check.
     */
    private VersionInfo version;
    private Map<String, String> changelog = new LinkedHashMap<>();
    private boolean hidden;
    private List<String> remove = new ArrayList<>();

    /** The step a package makes: (base, dlcOld) to (baseNew, dlcNew). */
    public static class VersionInfo {
        private final String base;
        private final String dlcOld;
        private final String baseNew;
        private final String dlcNew;

        VersionInfo(String base, String dlcOld, String baseNew, String dlcNew) {
            this.base = base == null ? "" : base.trim();
            this.dlcOld = dlcOld == null ? "" : dlcOld.trim();
            this.baseNew = baseNew == null ? "" : baseNew.trim();
            this.dlcNew = dlcNew == null ? "" : dlcNew.trim();
        }

        public String getBase() {
            return base;
        }

        public String getDlcOld() {
            return dlcOld;
        }

        public String getBaseNew() {
            return baseNew;
        }

        public String getDlcNew() {
            return dlcNew;
        }
    }

    static DlcUpdateManifest parse(JsonObject json) {
        DlcUpdateManifest manifest = new DlcUpdateManifest();
        JsonObject version = JsonCaseUtil.getObjectIgnoreCase(json, "version");
        if (version != null) {
            String base = string(version, "base");
            // "base" wins; "baseOld" is read only when "base" is missing or blank.
            if (base.isEmpty()) {
                base = string(version, "baseOld");
            }
            manifest.version = new VersionInfo(base, string(version, "dlcOld"), string(version, "baseNew"), string(version, "dlcNew"));
        }
        manifest.changelog = readLangMap(JsonCaseUtil.getIgnoreCase(json, "changelog"));
        JsonElement hidden = JsonCaseUtil.getIgnoreCase(json, "hidden");
        // Also true for the string "true"; anything else is false.
        manifest.hidden = hidden != null && hidden.isJsonPrimitive() && hidden.getAsBoolean();
        JsonElement remove = JsonCaseUtil.getIgnoreCase(json, "remove");
        if (remove != null && remove.isJsonArray()) {
            for (JsonElement element : remove.getAsJsonArray()) {
                // Non-string items and blank paths are skipped; the rest are trimmed.
                if (element.isJsonPrimitive() && !element.getAsString().isBlank()) {
                    manifest.remove.add(element.getAsString().trim());
                }
            }
        }
        return manifest;
    }

    public VersionInfo getVersion() {
        return version;
    }

    public String resolveChangelog(String lang) {
        return resolveLang(changelog, lang);
    }

    public boolean isHidden() {
        return hidden;
    }

    List<String> getRemove() {
        // Read-only views; the manifest keeps its own lists.
        return Collections.unmodifiableList(remove);
    }

    Map<String, String> getChangelog() {
        return Collections.unmodifiableMap(changelog);
    }

    static Map<String, String> readLangMap(JsonElement element) {
        Map<String, String> map = new LinkedHashMap<>();
        if (element == null || element.isJsonNull()) {
            return map;
        }
        if (element.isJsonPrimitive()) {
            // A plain string becomes the language-neutral text under "".
            map.put("", element.getAsString());
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Non-string values are skipped. Keys that do not normalize share "", and a later
                // one overwrites an earlier one.
                if (entry.getValue().isJsonPrimitive()) {
                    String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                    map.put(key == null ? "" : key, entry.getValue().getAsString());
                }
            }
        }
        return map;
    }

    /**
     * The text for a language: exact code, then the same language in another region ("zh_tw" for
     * "zh_cn"), then en_us, then the language-neutral text, then the first one; "" when there is none.
     */
    static String resolveLang(Map<String, String> texts, String lang) {
        if (texts == null || texts.isEmpty()) {
            return "";
        }
        String key = JsonCaseUtil.normalizeLangKey(lang);
        if (key != null) {
            if (texts.containsKey(key)) {
                return texts.get(key);
            }
            int underscore = key.indexOf('_');
            // The prefix includes the underscore so "zh" matches "zh_tw" but not a longer code.
            // The first match in map order wins, e.g. "zh_cn" with only "zh_tw" present gives the
            // "zh_tw" text.
            String prefix = (underscore > 0 ? key.substring(0, underscore) : key) + "_";
            for (Map.Entry<String, String> entry : texts.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    return entry.getValue();
                }
            }
        }
        if (texts.containsKey("en_us")) {
            return texts.get("en_us");
        }
        if (texts.containsKey("")) {
            return texts.get("");
        }
        // The map is non-empty here, so this yields the first text in insertion order.
        return texts.values().iterator().next();
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        // Never null; a missing or non-string value gives "", which is what the "baseOld" fallback
        // tests for.
        return element != null && element.isJsonPrimitive() ? element.getAsString().trim() : "";
    }
}
