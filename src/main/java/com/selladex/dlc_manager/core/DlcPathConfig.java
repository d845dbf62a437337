/*
 * Holds all settings as one Settings snapshot, loaded lazily from the settings file and replaced
 * as a whole rather than edited. Reads go through settings(), which loads the file on first use
 * under the class lock; load re-reads the file; applyJson derives a new snapshot from the current
 * one plus the given JSON; save writes whichever snapshot is current. Settings.with does the
 * parsing: Gson flattens the fields into a tree keyed by field name, each key in SECTIONS is
 * overwritten from the matching section with a parser chosen by the old value's JSON type, and the
 * rebuilt object is clamped and normalized. Getters then read single fields, and the position
 * helpers turn a normalized anchor into screen coordinates.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * The mod's settings, kept in memory and stored in {@code <configDir>/dlc_manager.json}, one JSON
 * object with the sections {@code server}, {@code ui}, {@code paths} and {@code downloads} (keys in
 * {@code SECTIONS}). The file is read leniently (JSON5, keys in any letter case); unreadable
 * values keep their previous value. Defaults: server support off on the server side, DLC server
 * port 25580, empty password; every UI toggle on except the title update button, first-run opening,
 * title-update-left and the self-update auto check; title anchors {@code auto}, notice button
 * {@code bottom_right}, notice panel {@code left}, notice mode {@code manager_button}, panel
 * 220x140, alarm wait 3 s, no update URLs; paths {@code dlc}, {@code tacz}, {@code resourcepacks},
 * {@code world/datapacks}; downloads 3 concurrent, 4 segments, 4 MiB minimum segment, 3 retries,
 * 10 s connect and 600 s task timeout.
 *
 * <p>{@code dlcRoot} and {@code datapackRoot} hold one path or several separated by {@code ;}, each
 * resolved against the game directory. Anchors place a widget with an 8 px margin from the screen
 * edge on the named side ({@code top}/{@code bottom} centre horizontally, {@code left}/{@code right}
 * vertically, {@code center} on both axes); {@code auto}, blank or unknown anchors keep the default
 * position the caller passes in.
 */
public final class DlcPathConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "dlc_manager.json";
    /**
     * Distance in pixels kept from the screen edge on each anchored side.
     */
    private static final int ANCHOR_MARGIN = 8;
    private static final long MIB = 1024L * 1024L;
    /**
     * The first entry is the fallback for blank or unrecognised notice modes.
     */
    private static final String[] NOTICE_MODES = {"manager_button", "main_menu_button", "main_menu_panel"};
    /**
     * Only these anchors are placed by place; "auto" is deliberately absent, so it and any other
     * value keep the caller's default position.
     */
    private static final Set<String> ANCHORS = Set.of("top_left", "top", "top_right", "left", "center", "right",
            "bottom_left", "bottom", "bottom_right");

    /**
     * Converts Settings to a flat JSON tree keyed by field name and back, which is why field names
     * must match the SECTIONS keys.
     */
    private static final Gson GSON = new Gson();
    /** The file's sections, each with its keys; every key is also the name of its Settings field. */
    private static final String[][] SECTIONS = {
            {"server", "serverSupport", "serverPort", "serverPassword"},
            {"ui", "isEnableAllButtonShown", "isUpdateManagerOn", "isSelfUpdateAutoCheckOn", "isPresetFuncOn",
                    "isUButtomShown", "isConfigButtonShown", "isShowOnFirstRun", "isServerSupportOn",
                    "placeTitleUpdateButtonLeftOfTitle", "titleAnchor", "titleUpdateAnchor", "noticeButtonAnchor",
                    "noticePanelAnchor", "noticeDisplayMode", "updateGithubRepoUrl", "modpackUrl",
                    "noticePanelWidth", "noticePanelHeight", "alarmWaitingTime"},
            {"paths", "dlcRoot", "taczRoot", "resourcepackRoot", "datapackRoot"},
            {"downloads", "maxConcurrentDownloads", "maxSegmentsPerFile", "minSegmentMB", "maxRetryCount",
                    "connectTimeoutSeconds", "taskTimeoutSeconds"}};

    /**
     * Replaced whole by load and applyJson and never edited after publication in this class;
     * volatile lets readers take one consistent reference without locking.
     */
    private static volatile Settings current;

    private DlcPathConfig() {
    }

    /**
     * Field initialisers are the defaults. Each field is a boolean, int or String, and with()
     * relies on that to choose a parser per key.
     */
    private static final class Settings {
        boolean serverSupport = false;
        int serverPort = 25580;
        String serverPassword = "";

        boolean isEnableAllButtonShown = true;
        boolean isUpdateManagerOn = true;
        boolean isSelfUpdateAutoCheckOn = false;
        boolean isPresetFuncOn = true;
        boolean isUButtomShown = false;
        boolean isConfigButtonShown = true;
        boolean isShowOnFirstRun = false;
        boolean isServerSupportOn = true;
        boolean placeTitleUpdateButtonLeftOfTitle = false;
        String titleAnchor = "auto";
        String titleUpdateAnchor = "auto";
        String noticeButtonAnchor = "bottom_right";
        String noticePanelAnchor = "left";
        String noticeDisplayMode = "manager_button";
        String updateGithubRepoUrl = "";
        String modpackUrl = "";
        int noticePanelWidth = 220;
        int noticePanelHeight = 140;
        int alarmWaitingTime = 3;

        String dlcRoot = "dlc";
        String taczRoot = "tacz";
        String resourcepackRoot = "resourcepacks";
        String datapackRoot = "world/datapacks";

        int maxConcurrentDownloads = 3;
        int maxSegmentsPerFile = 4;
        int minSegmentMB = 4;
        int maxRetryCount = 3;
        int connectTimeoutSeconds = 10;
        int taskTimeoutSeconds = 600;

        JsonObject toJson() {
            // Settings is flattened first, then each section copies only its listed keys, giving
            // the nested layout of the file.
            JsonObject flat = GSON.toJsonTree(this).getAsJsonObject();
            JsonObject root = new JsonObject();
            for (String[] section : SECTIONS) {
                JsonObject values = new JsonObject();
                for (int i = 1; i < section.length; i++) {
                    values.add(section[i], flat.get(section[i]));
                }
                root.add(section[0], values);
            }
            return root;
        }

        /** A copy that takes every key present in {@code json} (leniently), with the values normalized. */
        Settings with(JsonObject json) {
            // Starting from this instance's values means a key absent from json keeps its current
            // value.
            JsonObject flat = GSON.toJsonTree(this).getAsJsonObject();
            for (String[] section : SECTIONS) {
                JsonObject values = JsonCaseUtil.getObjectIgnoreCase(json, section[0]);
                for (int i = 1; i < section.length; i++) {
                    String key = section[i];
                    // The existing value's JSON type picks the parser: boolean keys go through
                    // bool, numeric keys through integer, the rest through string. For example,
                    // serverPort, whose old value is 25580, is read with integer(values,
                    // "serverPort", 25580).
                    JsonPrimitive old = flat.getAsJsonPrimitive(key);
                    flat.add(key, old.isBoolean() ? new JsonPrimitive(bool(values, key, old.getAsBoolean()))
                            : old.isNumber() ? new JsonPrimitive(integer(values, key, old.getAsInt()))
                            : new JsonPrimitive(string(values, key, old.getAsString())));
                }
            }
            // Builds a new object, so this instance and the published snapshot are unchanged until
            // the caller assigns the result.
            Settings next = GSON.fromJson(flat, Settings.class);
            // Forces a valid TCP port: 70000 becomes 65535, and 0 becomes 1.
            next.serverPort = clamp(next.serverPort, 1, 65535);
            // Anchors are normalized here once, so place can compare against the canonical names
            // only.
            next.titleAnchor = normalizeAnchor(next.titleAnchor);
            next.titleUpdateAnchor = normalizeAnchor(next.titleUpdateAnchor);
            next.noticeButtonAnchor = normalizeAnchor(next.noticeButtonAnchor);
            next.noticePanelAnchor = normalizeAnchor(next.noticePanelAnchor);
            // After this step noticeDisplayMode is always one of NOTICE_MODES, so exactly one of
            // the three mode checks below returns true.
            next.noticeDisplayMode = normalizeNoticeMode(next.noticeDisplayMode);
            next.updateGithubRepoUrl = next.updateGithubRepoUrl.trim();
            next.modpackUrl = next.modpackUrl.trim();
            // Negative panel sizes become 0; there is no upper bound.
            next.noticePanelWidth = Math.max(0, next.noticePanelWidth);
            next.noticePanelHeight = Math.max(0, next.noticePanelHeight);
            // Alarm wait is kept between 0 and 10 seconds; 15 becomes 10.
            next.alarmWaitingTime = clamp(next.alarmWaitingTime, 0, 10);
            next.dlcRoot = next.dlcRoot.trim();
            next.taczRoot = next.taczRoot.trim();
            next.resourcepackRoot = next.resourcepackRoot.trim();
            next.datapackRoot = next.datapackRoot.trim();
            // Download limits and timeouts stay at least 1 and retries at least 0, so later
            // divisions and loops by these counts never see zero or a negative value.
            next.maxConcurrentDownloads = Math.max(1, next.maxConcurrentDownloads);
            next.maxSegmentsPerFile = Math.max(1, next.maxSegmentsPerFile);
            next.minSegmentMB = Math.max(1, next.minSegmentMB);
            next.maxRetryCount = Math.max(0, next.maxRetryCount);
            next.connectTimeoutSeconds = Math.max(1, next.connectTimeoutSeconds);
            next.taskTimeoutSeconds = Math.max(1, next.taskTimeoutSeconds);
            return next;
        }
    }

    /**
     * Double-checked lazy load: the fast path reads the volatile field once, and the locked
     * re-check makes sure only one thread reads the file.
     */
    private static Settings settings() {
        Settings s = current;
        if (s == null) {
            synchronized (DlcPathConfig.class) {
                if (current == null) {
                    current = readFile();
                }
                s = current;
            }
        }
        return s;
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private static Settings readFile() {
        Path file = configFile();
        JsonObject json = Json5Util.readObject(file);
        // Warns only when the file exists but gave no JSON object; a missing file quietly yields
        // the defaults.
        if (json == null && java.nio.file.Files.exists(file)) {
            LOGGER.warn("[dlc-manager] settings file {} is not a JSON object; using defaults", file);
        }
        // Always builds from fresh defaults, so keys missing from the file get default values
        // rather than the previous snapshot's values.
        return new Settings().with(json);
    }

    /** Re-reads the settings file, dropping any values applied but not saved. */
    public static void load() {
        synchronized (DlcPathConfig.class) {
            // Replaces the snapshot, which discards values taken through applyJson but not saved.
            current = readFile();
        }
    }

    /** Writes the current values to the settings file. */
    public static void save() {
        Path file = configFile();
        try {
            // Goes through settings(), so saving before any read first loads the file and then
            // writes it back in normalized form.
            Json5Util.writeObject(file, settings().toJson());
        } catch (IOException e) {
            LOGGER.error("[dlc-manager] could not save settings to {}", file, e);
        }
    }

    /** A fresh copy of every current value, in the file's layout. */
    public static JsonObject toJson() {
        return settings().toJson();
    }

    /** Takes every key present in {@code json} (leniently); does not save. */
    public static void applyJson(JsonObject json) {
        synchronized (DlcPathConfig.class) {
            // Reading the base and assigning the result under one lock keeps two concurrent
            // applyJson calls from both starting from the same old snapshot; the nested lock in
            // settings() is re-entrant.
            current = settings().with(json);
        }
    }

    // ---- paths ----

    public static String getDlcRootRaw() {
        return settings().dlcRoot;
    }

    public static String getTaczRootRaw() {
        return settings().taczRoot;
    }

    public static String getResourcepackRootRaw() {
        return settings().resourcepackRoot;
    }

    public static String getDatapackRootRaw() {
        return settings().datapackRoot;
    }

    /** The first DLC root, or null when none is configured. */
    public static Path getDlcRoot() {
        List<Path> roots = getDlcRoots();
        // Only the first configured root is returned; later roots are reached through getDlcRoots.
        return roots.isEmpty() ? null : roots.get(0);
    }

    public static List<Path> getDlcRoots() {
        return resolveList(settings().dlcRoot);
    }

    public static List<Path> getDatapackRoots() {
        return resolveList(settings().datapackRoot);
    }

    private static List<Path> resolveList(String raw) {
        // A LinkedHashSet drops repeated paths and keeps the written order; "dlc;dlc;extra" yields
        // two roots.
        Set<Path> result = new LinkedHashSet<>();
        if (raw != null) {
            // Splits on semicolons and on line breaks, so roots can also be written one per line;
            // parts that resolve to null are skipped.
            for (String part : raw.split("[;\\r\\n]")) {
                Path path = DlcPaths.resolveAgainstGameDir(part);
                if (path != null) {
                    result.add(path);
                }
            }
        }
        return new ArrayList<>(result);
    }

    // ---- UI and features ----

    public static boolean isTitleUpdateButtonShown() {
        // Reads the field under its stored key spelling, isUButtomShown, which must match the file
        // key.
        return settings().isUButtomShown;
    }

    public static boolean isUpdateManagerOn() {
        return settings().isUpdateManagerOn;
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return settings().isSelfUpdateAutoCheckOn;
    }

    public static boolean isEnableAllButtonShown() {
        return settings().isEnableAllButtonShown;
    }

    public static boolean isPresetFuncOn() {
        return settings().isPresetFuncOn;
    }

    public static boolean isConfigButtonShown() {
        return settings().isConfigButtonShown;
    }

    public static boolean isShowOnFirstRun() {
        return settings().isShowOnFirstRun;
    }

    public static boolean isServerSupportOn() {
        return settings().isServerSupportOn;
    }

    public static boolean isServerSupportOnServer() {
        return settings().serverSupport;
    }

    public static boolean shouldPlaceTitleUpdateButtonLeftOfTitle() {
        return settings().placeTitleUpdateButtonLeftOfTitle;
    }

    public static boolean isNoticeDisplayModeManagerButton() {
        return "manager_button".equals(settings().noticeDisplayMode);
    }

    public static boolean isNoticeDisplayModeMainMenuButton() {
        return "main_menu_button".equals(settings().noticeDisplayMode);
    }

    public static boolean isNoticeDisplayModeMainMenuPanel() {
        return "main_menu_panel".equals(settings().noticeDisplayMode);
    }

    public static int getNoticePanelWidth() {
        return settings().noticePanelWidth;
    }

    public static int getNoticePanelHeight() {
        return settings().noticePanelHeight;
    }

    public static int getAlarmWaitingTime() {
        return settings().alarmWaitingTime;
    }

    /**
     * Returns {x, y} for a widget of size w by h on a screenW by screenH screen.
     */
    public static int[] computeTitleButtonPosition(int screenW, int screenH, int w, int h, int defaultX, int defaultY) {
        return place(settings().titleAnchor, screenW, screenH, w, h, defaultX, defaultY);
    }

    public static int[] computeTitleUpdateButtonPosition(int screenW, int screenH, int w, int h, int defaultX, int defaultY) {
        return place(settings().titleUpdateAnchor, screenW, screenH, w, h, defaultX, defaultY);
    }

    public static int[] computeNoticeButtonPosition(int screenW, int screenH, int w, int h, int defaultX, int defaultY) {
        return place(settings().noticeButtonAnchor, screenW, screenH, w, h, defaultX, defaultY);
    }

    public static int[] computeNoticePanelPosition(int screenW, int screenH, int w, int h, int defaultX, int defaultY) {
        return place(settings().noticePanelAnchor, screenW, screenH, w, h, defaultX, defaultY);
    }

    private static int[] place(String anchor, int screenW, int screenH, int w, int h, int defaultX, int defaultY) {
        // Unlisted anchors, including "auto", return the caller's default position unchanged.
        if (anchor == null || !ANCHORS.contains(anchor)) {
            return new int[] {defaultX, defaultY};
        }
        int left = ANCHOR_MARGIN;
        // Uses integer division for centring: screenW 320 and w 100 give x 110.
        int centerX = (screenW - w) / 2;
        // Keeps the margin from the right edge: with the same sizes, 320 - 100 - 8 gives 212.
        int right = screenW - w - ANCHOR_MARGIN;
        int top = ANCHOR_MARGIN;
        int centerY = (screenH - h) / 2;
        int bottom = screenH - h - ANCHOR_MARGIN;
        return switch (anchor) {
            case "top_left" -> new int[] {left, top};
            case "top" -> new int[] {centerX, top};
            case "top_right" -> new int[] {right, top};
            case "left" -> new int[] {left, centerY};
            case "right" -> new int[] {right, centerY};
            case "bottom_left" -> new int[] {left, bottom};
            case "bottom" -> new int[] {centerX, bottom};
            case "bottom_right" -> new int[] {right, bottom};
            // Only "center" reaches this branch, since every other listed anchor has its own case.
            default -> new int[] {centerX, centerY};
        };
    }

    // ---- server, update URLs and downloads ----

    public static int getServerPort() {
        return settings().serverPort;
    }

    public static String getServerPassword() {
        return settings().serverPassword;
    }

    public static String getUpdateGithubRepoUrl() {
        return settings().updateGithubRepoUrl;
    }

    public static String getModpackUrl() {
        return settings().modpackUrl;
    }

    public static int getMaxConcurrentDownloads() {
        return settings().maxConcurrentDownloads;
    }

    public static int getMaxRetryCount() {
        return settings().maxRetryCount;
    }

    public static int getConnectTimeoutMs() {
        // Multiplies in long and caps at Integer.MAX_VALUE, so very large second counts cannot
        // overflow; 10 seconds gives 10000.
        return (int) Math.min(Integer.MAX_VALUE, settings().connectTimeoutSeconds * 1000L);
    }

    public static int getTaskTimeoutMs() {
        return (int) Math.min(Integer.MAX_VALUE, settings().taskTimeoutSeconds * 1000L);
    }

    public static int getMaxSegmentsPerFile() {
        return settings().maxSegmentsPerFile;
    }

    public static long getMinSegmentBytes() {
        // Since minSegmentMB is at least 1, the result is at least 1 MiB; the default 4 gives
        // 4194304 bytes.
        return settings().minSegmentMB * MIB;
    }

    // ---- value helpers ----

    /** Same spellings as the settings screen: legacy names map onto the nine anchors or "auto". */
    static String normalizeAnchor(String value) {
        if (value == null || value.isBlank()) {
            return "auto";
        }
        // Trims, lowercases and turns spaces into underscores, so "Top Left" becomes "top_left".
        // Hyphens are mapped only in the forms listed below; any other text is returned as
        // normalized, and place then falls back to the default position for it.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return switch (normalized) {
            case "topleft", "top-left" -> "top_left";
            case "topcenter", "top_center" -> "top";
            case "topright", "top-right" -> "top_right";
            case "centerleft", "center_left" -> "left";
            case "centerright", "center_right" -> "right";
            case "bottomleft", "bottom-left" -> "bottom_left";
            case "bottomcenter", "bottom_center" -> "bottom";
            case "bottomright", "bottom-right" -> "bottom_right";
            default -> normalized;
        };
    }

    private static String normalizeNoticeMode(String value) {
        if (value == null || value.isBlank()) {
            return NOTICE_MODES[0];
        }
        // Also turns hyphens into underscores, so "Main-Menu Panel" matches "main_menu_panel".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        for (String mode : NOTICE_MODES) {
            if (mode.equals(normalized)) {
                return mode;
            }
        }
        // Unknown modes fall back to the first mode rather than being kept.
        return NOTICE_MODES[0];
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static JsonPrimitive primitive(JsonObject section, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(section, key);
        return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
    }

    private static boolean bool(JsonObject section, String key, boolean fallback) {
        JsonPrimitive p = primitive(section, key);
        if (p == null) {
            return fallback;
        }
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            // Any non-zero number counts as true; 0.5 gives true and 0 gives false.
            return p.getAsDouble() != 0;
        }
        // Text accepts true/on/yes and false/off/no in any case; anything else keeps the fallback.
        String text = p.getAsString().trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("on") || text.equals("yes")) {
            return true;
        }
        if (text.equals("false") || text.equals("off") || text.equals("no")) {
            return false;
        }
        return fallback;
    }

    private static int integer(JsonObject section, String key, int fallback) {
        JsonPrimitive p = primitive(section, key);
        // A boolean in a numeric slot is ignored rather than turned into 0 or 1.
        if (p == null || p.isBoolean()) {
            return fallback;
        }
        try {
            // Numeric text is parsed as a double and rounded, so " 12.6 " becomes 13; Math.round
            // returns a long, which is then capped to the int range.
            double value = p.isNumber() ? p.getAsDouble() : Double.parseDouble(p.getAsString().trim());
            // An explicit NaN check is needed because Math.round turns NaN into 0 rather than
            // throwing.
            if (Double.isNaN(value)) {
                return fallback;
            }
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String string(JsonObject section, String key, String fallback) {
        JsonPrimitive p = primitive(section, key);
        // Any primitive is accepted as text, so a boolean true becomes "true" and the number 5
        // becomes "5".
        return p == null ? fallback : p.getAsString();
    }
}
