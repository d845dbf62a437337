package com.selladex.dlc_manager.client.preset;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcDefinitionFiles;
import com.selladex.dlc_manager.core.Json5Util;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * One preset, declared by a file under {@code <dlcRoot>/preset/}. Keys (any letter case):
 * {@code id} (default: the file name without {@code .json}/{@code .json5}), {@code name},
 * {@code displayNames} and {@code tips} (a string or language to text), {@code alarm} (turning it
 * on asks for confirmation first), {@code enable} and {@code conflicts}: tokens naming DLC item
 * identifiers or other presets (by id or file name, or forced with the prefix {@code preset:}).
 * The status is the one last recorded ({@link DlcPresetRuntimeState}).
 */
public class DlcPresetEntry {
    private final String id;
    private final String fileName;
    private final String name;
    private final Map<String, String> displayNames;
    private final Map<String, String> tips;
    private final boolean alarm;
    private final List<String> enable;
    private final List<String> conflicts;
    /**
     * volatile so readers outside the state's lock see the last status set.
     */
    private volatile DlcPresetStatus status = DlcPresetStatus.OFF;

    DlcPresetEntry(Path file, JsonObject json) {
        this.fileName = Json5Util.stripJsonExtension(file.getFileName().toString());
        String declaredId = DlcDefinitionFiles.string(json, "id");
        // Without an id, the preset is known by its file name, e.g. "starter" for starter.json5.
        // Ids may repeat across roots; lookups keep the first.
        this.id = declaredId != null ? declaredId : this.fileName;
        this.name = DlcDefinitionFiles.string(json, "name");
        this.displayNames = DlcDefinitionFiles.langMap(json, "displayNames");
        this.tips = DlcDefinitionFiles.langMap(json, "tips");
        this.alarm = DlcDefinitionFiles.bool(json, "alarm", false);
        // Immutable copies, so callers cannot change the lists.
        this.enable = List.copyOf(DlcDefinitionFiles.strings(json, "enable"));
        this.conflicts = List.copyOf(DlcDefinitionFiles.strings(json, "conflicts"));
    }

    public String getId() {
        return id;
    }

    /** The preset file's name without its JSON extension. */
    public String getFileName() {
        return fileName;
    }

    public List<String> getEnable() {
        return enable;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public DlcPresetStatus getStatus() {
        return status;
    }

    void setStatus(DlcPresetStatus status) {
        // Null is stored as OFF, so getStatus never returns null.
        this.status = status == null ? DlcPresetStatus.OFF : status;
    }

    /**
     * A missing or blank translation falls back to name, then to id.
     */
    public String resolveDisplayName(String lang) {
        String text = DlcDefinitionFiles.resolve(displayNames, lang);
        if (text != null && !text.isBlank()) {
            return text;
        }
        return name != null ? name : id;
    }

    public String resolveTip(String lang) {
        return DlcDefinitionFiles.resolve(tips, lang);
    }

    public boolean isAlarm() {
        return alarm;
    }
}
