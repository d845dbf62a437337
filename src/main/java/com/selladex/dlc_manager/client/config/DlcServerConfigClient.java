package com.selladex.dlc_manager.client.config;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The config of a remote DLC server as MaLiLib options for the SERVER, UI, PATHS and DOWNLOADS
 * tabs, read from and written to the server config JSON
 * ({@code server}: serverSupport, serverPort, serverPassword; {@code ui}: the four feature
 * toggles; {@code paths}: the four roots; {@code downloads}: the six limits, minSegmentMB in MiB
 * and timeouts in seconds). Labels are {@code dlc_manager.config.<section>.<key>} with a
 * {@code .comment} key each. Reset goes to the built-in defaults of a fresh server.
 */
public final class DlcServerConfigClient {
    /**
     * Held in its own field so that loadFromJson can clear it when a server section has no
     * password key.
     */
    private static final IConfigValue SERVER_PASSWORD = DlcPathConfigClient.string("server", "serverPassword", "");

    /**
     * The port is limited to 1..65535, the TCP port range.
     */
    private static final List<IConfigValue> SERVER = List.of(
            DlcPathConfigClient.bool("server", "serverSupport", false),
            DlcPathConfigClient.integer("server", "serverPort", 25580, 1, 65535, false),
            SERVER_PASSWORD);

    /**
     * Only four of the local UI toggles exist in a server config.
     */
    private static final List<IConfigValue> UI = List.of(
            DlcPathConfigClient.bool("ui", "isEnableAllButtonShown", true),
            DlcPathConfigClient.bool("ui", "isUpdateManagerOn", true),
            DlcPathConfigClient.bool("ui", "isSelfUpdateAutoCheckOn", false),
            DlcPathConfigClient.bool("ui", "isPresetFuncOn", true));

    private static final List<IConfigValue> PATHS = List.of(
            DlcPathConfigClient.string("paths", "dlcRoot", "dlc"),
            DlcPathConfigClient.string("paths", "taczRoot", "tacz"),
            DlcPathConfigClient.string("paths", "resourcepackRoot", "resourcepacks"),
            DlcPathConfigClient.string("paths", "datapackRoot", "world/datapacks"));

    /**
     * These are instances separate from DlcPathConfigClient's, so editing a server's limits never
     * changes the local download options.
     */
    private static final List<IConfigValue> DOWNLOADS = DlcPathConfigClient.downloadOptions();

    private DlcServerConfigClient() {
    }

    public static List<IConfigBase> getServerConfigs() {
        return new ArrayList<>(SERVER);
    }

    public static List<IConfigBase> getUiConfigs() {
        return new ArrayList<>(UI);
    }

    public static List<IConfigBase> getPathConfigs() {
        return new ArrayList<>(PATHS);
    }

    public static List<IConfigBase> getDownloadConfigs() {
        return new ArrayList<>(DOWNLOADS);
    }

    /**
     * First puts in the local values (the server-side support flag, the local port, password,
     * toggles, roots and limits) so nothing of an earlier server remains, then takes every
     * section and key the server sent, letter case ignored. A server section without a password
     * means an empty password.
     */
    public static void loadFromJson(JsonObject json) {
        // The local values go in first because readSection only sets keys that are present.
        // Without this step, a key the server omits would keep the value of the server loaded
        // before.
        JsonObject local = localValues();
        // One flat object serves all four sections, so key names must stay unique across them.
        DlcPathConfigClient.readSection(local, SERVER);
        DlcPathConfigClient.readSection(local, UI);
        DlcPathConfigClient.readSection(local, PATHS);
        DlcPathConfigClient.readSection(local, DOWNLOADS);
        // With no JSON at all, the options end up holding the local values only.
        if (json == null) {
            return;
        }
        JsonObject server = JsonCaseUtil.getObjectIgnoreCase(json, "server");
        // This applies only when a server section exists. If the whole section is missing, the
        // local password stays.
        if (server != null && JsonCaseUtil.getIgnoreCase(server, "serverPassword") == null) {
            SERVER_PASSWORD.setValueFromString("");
        }
        DlcPathConfigClient.readSection(server, SERVER);
        DlcPathConfigClient.readSection(JsonCaseUtil.getObjectIgnoreCase(json, "ui"), UI);
        DlcPathConfigClient.readSection(JsonCaseUtil.getObjectIgnoreCase(json, "paths"), PATHS);
        DlcPathConfigClient.readSection(JsonCaseUtil.getObjectIgnoreCase(json, "downloads"), DOWNLOADS);
    }

    public static JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add("server", DlcPathConfigClient.writeSection(SERVER));
        json.add("ui", DlcPathConfigClient.writeSection(UI));
        json.add("paths", DlcPathConfigClient.writeSection(PATHS));
        json.add("downloads", DlcPathConfigClient.writeSection(DOWNLOADS));
        return json;
    }

    /** The local fallbacks, one flat object holding every key of the four sections. */
    private static JsonObject localValues() {
        JsonObject values = new JsonObject();
        // Taken from the server-side support flag, not from the ui toggle isServerSupportOn.
        values.addProperty("serverSupport", DlcPathConfig.isServerSupportOnServer());
        values.addProperty("serverPort", DlcPathConfig.getServerPort());
        values.addProperty("serverPassword", DlcPathConfig.getServerPassword());
        values.addProperty("isEnableAllButtonShown", DlcPathConfig.isEnableAllButtonShown());
        values.addProperty("isUpdateManagerOn", DlcPathConfig.isUpdateManagerOn());
        values.addProperty("isSelfUpdateAutoCheckOn", DlcPathConfig.isSelfUpdateAutoCheckOn());
        values.addProperty("isPresetFuncOn", DlcPathConfig.isPresetFuncOn());
        values.addProperty("dlcRoot", DlcPathConfig.getDlcRootRaw());
        values.addProperty("taczRoot", DlcPathConfig.getTaczRootRaw());
        values.addProperty("resourcepackRoot", DlcPathConfig.getResourcepackRootRaw());
        values.addProperty("datapackRoot", DlcPathConfig.getDatapackRootRaw());
        values.addProperty("maxConcurrentDownloads", DlcPathConfig.getMaxConcurrentDownloads());
        values.addProperty("maxSegmentsPerFile", DlcPathConfig.getMaxSegmentsPerFile());
        // Bytes are turned into whole MiB, rounded down and capped at int range. For example, 6
        // MiB plus 100 bytes becomes 6.
        values.addProperty("minSegmentMB", (int) Math.min(Integer.MAX_VALUE, DlcPathConfig.getMinSegmentBytes() / (1024L * 1024L)));
        values.addProperty("maxRetryCount", DlcPathConfig.getMaxRetryCount());
        // Milliseconds are turned into seconds, rounded down and raised to at least 1 to match the
        // option's minimum. For example, 1500 ms becomes 1 and 400 ms becomes 1, not 0.
        values.addProperty("connectTimeoutSeconds", Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000));
        values.addProperty("taskTimeoutSeconds", Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000));
        return values;
    }
}
