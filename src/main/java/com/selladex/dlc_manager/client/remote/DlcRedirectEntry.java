package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A row of the manager that links to a web page, declared by one file under
 * {@code <dlcRoot>/redirect/}. Keys (any letter case): {@code url}, {@code name},
 * {@code displayNames}, {@code tips} and {@code notice} (a string or language to text; the notice
 * is shown under the URL before leaving the game), {@code hidden}, and {@code languages}: the
 * client languages the row is offered in (absent or empty: every language).
 */
public class DlcRedirectEntry {
    private final Path configPath;
    private final String url;
    private final String name;
    private final Map<String, String> displayNames;
    private final Map<String, String> tips;
    private final Map<String, String> notices;
    private final boolean hidden;
    private final List<String> languages = new ArrayList<>();

    DlcRedirectEntry(Path configPath, JsonObject json) {
        this.configPath = configPath;
        this.url = DlcDefinitionFiles.string(json, "url");
        this.name = DlcDefinitionFiles.string(json, "name");
        this.displayNames = DlcDefinitionFiles.langMap(json, "displayNames");
        this.tips = DlcDefinitionFiles.langMap(json, "tips");
        this.notices = DlcDefinitionFiles.langMap(json, "notice");
        this.hidden = DlcDefinitionFiles.bool(json, "hidden", false);
        // Codes are normalized the same way as the requested language, so en_US and en_us match.
        // Entries that do not normalize are dropped.
        for (String lang : DlcDefinitionFiles.strings(json, "languages")) {
            String key = JsonCaseUtil.normalizeLangKey(lang);
            if (key != null) {
                this.languages.add(key);
            }
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAvailableFor(String lang) {
        if (languages.isEmpty()) {
            return true;
        }
        String key = JsonCaseUtil.normalizeLangKey(lang);
        // Once a language list is set, a language that does not normalize never matches.
        return key != null && languages.contains(key);
    }

    public String resolveDisplayName(String lang) {
        String text = DlcDefinitionFiles.resolve(displayNames, lang);
        if (text != null && !text.isBlank()) {
            return text;
        }
        // Fallback order is display name, name, url, then file name. The result is empty only when
        // there is no file name.
        if (name != null) {
            return name;
        }
        if (url != null) {
            return url;
        }
        return configPath == null || configPath.getFileName() == null ? "" : configPath.getFileName().toString();
    }

    public String resolveTip(String lang) {
        return DlcDefinitionFiles.resolve(tips, lang);
    }

    public String resolveNotice(String lang) {
        return DlcDefinitionFiles.resolve(notices, lang);
    }

    public String getRedirectUrl() {
        return url;
    }
}
