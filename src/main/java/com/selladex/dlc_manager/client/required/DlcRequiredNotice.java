package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcDefinitionFiles;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Path;
import java.util.Map;

/**
 * The pack's own texts for the required screens, from {@code <dlcRoot>/required/_notice.json5} (or
 * {@code _notice.json}) of the first DLC root that has one: {@code downloadDesc} (download screen)
 * and {@code manageDesc} (manager screen), each a string or language to text, resolved in the
 * client language, then {@code en_us}, then the first. Missing texts are null.
 */
public class DlcRequiredNotice {
    private final Map<String, String> downloadDesc;
    private final Map<String, String> manageDesc;

    private DlcRequiredNotice(JsonObject json) {
        this.downloadDesc = DlcDefinitionFiles.langMap(json, "downloadDesc");
        this.manageDesc = DlcDefinitionFiles.langMap(json, "manageDesc");
    }

    /**
     * The first root holding either file wins, and within a root the .json5 name is tried before
     * .json. Never returns null: with no file, an empty object gives a notice with no texts.
     */
    public static DlcRequiredNotice load() {
        for (Path root : DlcPathConfig.getDlcRoots()) {
            Path folder = root.resolve(DlcRequiredLoader.REQUIRED_FOLDER);
            for (String name : new String[]{"_notice.json5", "_notice.json"}) {
                JsonObject json = DlcDefinitionFiles.read(folder.resolve(name));
                if (json != null) {
                    return new DlcRequiredNotice(json);
                }
            }
        }
        return new DlcRequiredNotice(new JsonObject());
    }

    /**
     * The language is read on each call, so a change of client language shows without reloading.
     */
    public String resolveDownloadDesc() {
        return DlcDefinitionFiles.resolve(downloadDesc, DlcDefinitionFiles.currentLang());
    }

    public String resolveManageDesc() {
        return DlcDefinitionFiles.resolve(manageDesc, DlcDefinitionFiles.currentLang());
    }
}
