package com.selladex.dlc_manager.client.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigBoolean;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;

import java.util.ArrayList;
import java.util.List;

/**
 * The local settings ({@link DlcPathConfig}, file {@code <configDir>/dlc_manager.json}) as MaLiLib
 * options for the PATHS, UI and DOWNLOADS tabs of the settings screen. Each option is named after
 * its JSON key, labelled {@code dlc_manager.config.<section>.<key>} and explained by
 * {@code dlc_manager.config.<section>.<key>.comment}; its default (the target of Reset) is the
 * built-in default of DlcPathConfig. The server section has no tab here and is left untouched.
 */
public final class DlcPathConfigClient {
    /**
     * Option names must equal the JSON keys DlcPathConfig uses, because readSection and
     * writeSection match them by name.
     */
    private static final List<IConfigValue> PATHS = List.of(
            string("paths", "dlcRoot", "dlc"),
            string("paths", "taczRoot", "tacz"),
            string("paths", "resourcepackRoot", "resourcepacks"),
            string("paths", "datapackRoot", "world/datapacks"));

    private static final List<IConfigValue> UI = List.of(
            bool("ui", "isEnableAllButtonShown", true),
            bool("ui", "isUpdateManagerOn", true),
            bool("ui", "isSelfUpdateAutoCheckOn", false),
            bool("ui", "isPresetFuncOn", true),
            bool("ui", "isUButtomShown", false),
            bool("ui", "isConfigButtonShown", true),
            bool("ui", "isShowOnFirstRun", false),
            bool("ui", "isServerSupportOn", true),
            bool("ui", "placeTitleUpdateButtonLeftOfTitle", false),
            string("ui", "titleAnchor", "auto"),
            string("ui", "titleUpdateAnchor", "auto"),
            string("ui", "noticeButtonAnchor", "bottom_right"),
            string("ui", "noticePanelAnchor", "left"),
            string("ui", "noticeDisplayMode", "manager_button"),
            integer("ui", "noticePanelWidth", 220, 0, Integer.MAX_VALUE, false),
            integer("ui", "noticePanelHeight", 140, 0, Integer.MAX_VALUE, false),
            integer("ui", "alarmWaitingTime", 3, 0, 10, true),
            string("ui", "updateGithubRepoUrl", ""),
            string("ui", "modpackUrl", ""));

    /**
     * Built by downloadOptions so that this class and DlcServerConfigClient each hold their own
     * option instances with the same keys, defaults and bounds.
     */
    private static final List<IConfigValue> DOWNLOADS = downloadOptions();

    private DlcPathConfigClient() {
    }

    /** Sets every option to the value DlcPathConfig holds now. */
    public static void syncFromConfig() {
        JsonObject json = DlcPathConfig.toJson();
        readSection(JsonCaseUtil.getObjectIgnoreCase(json, "paths"), PATHS);
        readSection(JsonCaseUtil.getObjectIgnoreCase(json, "ui"), UI);
        readSection(JsonCaseUtil.getObjectIgnoreCase(json, "downloads"), DOWNLOADS);
    }

    /** Hands the option values to DlcPathConfig (in memory; the caller saves). */
    public static void applyToConfig() {
        // No server section is written, so these options never carry server values.
        JsonObject json = new JsonObject();
        json.add("paths", writeSection(PATHS));
        json.add("ui", writeSection(UI));
        json.add("downloads", writeSection(DOWNLOADS));
        DlcPathConfig.applyJson(json);
    }

    public static List<IConfigBase> getPathConfigs() {
        // A new list on every call, so callers may change the list without touching the fixed one;
        // the option objects themselves are shared.
        return new ArrayList<>(PATHS);
    }

    public static List<IConfigBase> getUiConfigs() {
        return new ArrayList<>(UI);
    }

    public static List<IConfigBase> getDownloadConfigs() {
        return new ArrayList<>(DOWNLOADS);
    }

    /** The six download limits, with DlcPathConfig's defaults and lower bounds. */
    static List<IConfigValue> downloadOptions() {
        return List.of(
                integer("downloads", "maxConcurrentDownloads", 3, 1, Integer.MAX_VALUE, false),
                integer("downloads", "maxSegmentsPerFile", 4, 1, Integer.MAX_VALUE, false),
                integer("downloads", "minSegmentMB", 4, 1, Integer.MAX_VALUE, false),
                integer("downloads", "maxRetryCount", 3, 0, Integer.MAX_VALUE, false),
                integer("downloads", "connectTimeoutSeconds", 10, 1, Integer.MAX_VALUE, false),
                integer("downloads", "taskTimeoutSeconds", 600, 1, Integer.MAX_VALUE, false));
    }

    static ConfigBoolean bool(String section, String key, boolean defaultValue) {
        String label = labelKey(section, key);
        // The comment key goes before the label key, in the order the MaLiLib constructor takes
        // them.
        return new ConfigBoolean(key, defaultValue, label + ".comment", label);
    }

    static ConfigString string(String section, String key, String defaultValue) {
        String label = labelKey(section, key);
        return new ConfigString(key, defaultValue, label + ".comment", label);
    }

    static ConfigInteger integer(String section, String key, int defaultValue, int min, int max, boolean slider) {
        String label = labelKey(section, key);
        // With slider true the option is edited by a slider between min and max; for example
        // alarmWaitingTime moves from 0 to 10.
        return new ConfigInteger(key, defaultValue, min, max, slider, label + ".comment", label);
    }

    private static String labelKey(String section, String key) {
        return "dlc_manager.config." + section + "." + key;
    }

    /**
     * Takes the value of every option whose key (any letter case) the section holds; a missing
     * section or key, or a value the option cannot read, leaves the option as it is.
     */
    static void readSection(JsonObject section, List<IConfigValue> options) {
        // Callers pass getObjectIgnoreCase results directly, which are null when the section is
        // missing; that leaves every option unchanged.
        if (section == null) {
            return;
        }
        for (IConfigValue option : options) {
            JsonElement element = JsonCaseUtil.getIgnoreCase(section, option.getName());
            // Nested objects, arrays and JSON null are skipped, so the option keeps its current
            // value.
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            // A JSON number for an integer option is cut to an int first, so 3.7 reaches the
            // option as "3".
            if (option instanceof IConfigInteger && primitive.isNumber()) {
                option.setValueFromString(Integer.toString(primitive.getAsNumber().intValue()));
            } else {
                // Everything else goes over as text (true, "abc", 42 for a string option), and the
                // option's own parsing decides whether it is accepted.
                option.setValueFromString(primitive.getAsString());
            }
        }
    }

    /** One JSON object holding every option under its key, booleans and numbers as such. */
    static JsonObject writeSection(List<IConfigValue> options) {
        JsonObject section = new JsonObject();
        for (IConfigValue option : options) {
            // Booleans and integers are written as JSON booleans and numbers rather than text;
            // every other option is written as its string value.
            if (option instanceof IConfigBoolean toggle) {
                section.addProperty(option.getName(), toggle.getBooleanValue());
            } else if (option instanceof IConfigInteger number) {
                section.addProperty(option.getName(), number.getIntegerValue());
            } else {
                section.addProperty(option.getName(), option.getStringValue());
            }
        }
        return section;
    }
}
