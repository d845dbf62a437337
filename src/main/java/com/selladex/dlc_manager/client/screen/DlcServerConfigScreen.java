/*
 * Edits the configuration of one remote DLC server from a client-side form. When method_25426
 * runs, it lays out a column of labels next to a column of toggle buttons and input fields and
 * fills the inputs from the local DlcPathConfig values. It then starts a background fetch whose
 * result overwrites those values. The five toggle states live in boolean fields that the buttons
 * flip and saveConfig reads, while the inputs are read back as text only when saving. Saving
 * builds a JSON object with server, ui, paths and downloads sections, sends it in the background,
 * and then shows a success or failure message.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The fetch and the save both use the same final DlcServerEntry, so the form reads from and writes
 * to the server it was opened for.
 */
public class DlcServerConfigScreen extends class_437 {
    /**
     * Pairs a translated label with the top y of its row, and method_25394 draws each one at that
     * y.
     */
    private static class LabelEntry {
        private final class_2561 label;
        private final int y;

        private LabelEntry(class_2561 label, int y) {
            this.label = label;
            this.y = y;
        }
    }

    private final class_437 parent;
    private final DlcServerEntry entry;
    /**
     * addLabel fills this list during method_25426, which clears it first so that running
     * method_25426 again does not draw each label twice.
     */
    private final List<LabelEntry> labels = new ArrayList<>();

    /**
     * Holds the edited toggle values. A button click flips one, applyConfig may replace them with
     * server values, and saveConfig sends them as they are without reading any button caption.
     */
    private boolean serverSupport;
    private boolean uiEnableAll;
    private boolean uiUpdateManagerOn;
    private boolean uiSelfUpdateAutoCheckOn;
    private boolean uiPresetFuncOn;

    private class_342 serverPortField;
    private class_342 serverPasswordField;
    private class_342 dlcRootField;
    private class_342 taczRootField;
    private class_342 resourcepackRootField;
    private class_342 datapackRootField;
    private class_342 maxConcurrentField;
    private class_342 maxSegmentsField;
    private class_342 minSegmentField;
    private class_342 maxRetryField;
    private class_342 connectTimeoutField;
    private class_342 taskTimeoutField;

    private class_4185 serverSupportButton;
    private class_4185 uiEnableAllButton;
    private class_4185 uiUpdateManagerButton;
    private class_4185 uiSelfUpdateButton;
    private class_4185 uiPresetButton;
    private class_4185 selfUpdateCheckButton;
    private class_4185 saveButton;
    private class_4185 backButton;

    /**
     * Column positions are set in method_25426 and reused by method_25394 to place the labels.
     */
    private int labelX;
    private int fieldX;
    /**
     * Stays true from the start of a fetch until its result is handled, so a second method_25426
     * call while a fetch is pending does not start another one.
     */
    private boolean loading;

    /**
     * Stores parent for the back button and entry for both fetch and save; no widgets exist until
     * method_25426 runs.
     */
    public DlcServerConfigScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.server.config_title"));
        this.parent = parent;
        this.entry = entry;
    }

    /**
     * Rebuilds the whole form: widgets are laid out top to bottom, the toggles are reset from
     * local config, and the fetch starts last so every widget it writes to already exists.
     */
    @Override
    protected void method_25426() {
        labels.clear();
        int centerX = this.field_22789 / 2;
        int labelWidth = 160;
        int fieldWidth = 220;
        // The label and field columns are centred as one block 386 pixels wide; with a width of
        // 854, centerX is 427, labelX is 427 - 193 = 234 and fieldX is 234 + 166 = 400.
        int totalWidth = labelWidth + 6 + fieldWidth;
        this.labelX = centerX - totalWidth / 2;
        this.fieldX = this.labelX + labelWidth + 6;
        // Rows are 22 apart with 6 more between groups, so rows sit at y 40, 62 and 84, then 112
        // to 178, 206 to 272, and 300 to 410 for the last download field.
        int y = 40;
        int row = 22;

        // The toggles start from local values on every call, which discards unsaved clicks;
        // applyConfig then replaces them if the fetch returns a matching section.
        serverSupport = DlcPathConfig.isServerSupportOnServer();
        uiEnableAll = DlcPathConfig.isEnableAllButtonShown();
        uiUpdateManagerOn = DlcPathConfig.isUpdateManagerOn();
        uiSelfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
        uiPresetFuncOn = DlcPathConfig.isPresetFuncOn();

        addLabel("dlc_manager.config.ui.serverSupport", y);
        // Each toggle button flips its boolean and rebuilds its own caption with toggleLabel, so
        // the shown state follows the stored one.
        serverSupportButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport), btn -> {
            serverSupport = !serverSupport;
            btn.method_25355(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }).method_46434(fieldX, y, fieldWidth, 20).method_46431();
        this.method_37063(serverSupportButton);
        y += row;

        addLabel("dlc_manager.config.ui.serverPort", y);
        serverPortField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.ui.serverPort"));
        serverPortField.method_1880(8);
        this.method_37063(serverPortField);
        y += row;

        addLabel("dlc_manager.config.ui.serverPassword", y);
        serverPasswordField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.ui.serverPassword"));
        serverPasswordField.method_1880(256);
        this.method_37063(serverPasswordField);
        y += row + 6;

        addLabel("dlc_manager.config.ui.isEnableAllButtonShown", y);
        uiEnableAllButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll), btn -> {
            uiEnableAll = !uiEnableAll;
            btn.method_25355(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
        }).method_46434(fieldX, y, fieldWidth, 20).method_46431();
        this.method_37063(uiEnableAllButton);
        y += row;

        addLabel("dlc_manager.config.ui.isUpdateManagerOn", y);
        uiUpdateManagerButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn), btn -> {
            uiUpdateManagerOn = !uiUpdateManagerOn;
            btn.method_25355(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
        }).method_46434(fieldX, y, fieldWidth, 20).method_46431();
        this.method_37063(uiUpdateManagerButton);
        y += row;

        addLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", y);
        uiSelfUpdateButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn), btn -> {
            uiSelfUpdateAutoCheckOn = !uiSelfUpdateAutoCheckOn;
            btn.method_25355(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
        }).method_46434(fieldX, y, fieldWidth, 20).method_46431();
        this.method_37063(uiSelfUpdateButton);
        y += row;

        addLabel("dlc_manager.config.ui.isPresetFuncOn", y);
        uiPresetButton = class_4185.method_46430(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn), btn -> {
            uiPresetFuncOn = !uiPresetFuncOn;
            btn.method_25355(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }).method_46434(fieldX, y, fieldWidth, 20).method_46431();
        this.method_37063(uiPresetButton);
        y += row + 6;

        addLabel("dlc_manager.config.dlc_root", y);
        dlcRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.dlc_root"));
        dlcRootField.method_1880(256);
        this.method_37063(dlcRootField);
        y += row;

        addLabel("dlc_manager.config.tacz_root", y);
        taczRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.tacz_root"));
        taczRootField.method_1880(256);
        this.method_37063(taczRootField);
        y += row;

        addLabel("dlc_manager.config.resourcepack_root", y);
        resourcepackRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.resourcepack_root"));
        resourcepackRootField.method_1880(256);
        this.method_37063(resourcepackRootField);
        y += row;

        addLabel("dlc_manager.config.datapack_root", y);
        datapackRootField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.datapack_root"));
        datapackRootField.method_1880(256);
        this.method_37063(datapackRootField);
        y += row + 6;

        addLabel("dlc_manager.config.download.max_concurrent", y);
        maxConcurrentField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.max_concurrent"));
        maxConcurrentField.method_1880(8);
        this.method_37063(maxConcurrentField);
        y += row;

        addLabel("dlc_manager.config.download.max_segments", y);
        maxSegmentsField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.max_segments"));
        maxSegmentsField.method_1880(8);
        this.method_37063(maxSegmentsField);
        y += row;

        addLabel("dlc_manager.config.download.min_segment_bytes", y);
        minSegmentField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.min_segment_bytes"));
        minSegmentField.method_1880(8);
        this.method_37063(minSegmentField);
        y += row;

        addLabel("dlc_manager.config.download.max_retry", y);
        maxRetryField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.max_retry"));
        maxRetryField.method_1880(8);
        this.method_37063(maxRetryField);
        y += row;

        addLabel("dlc_manager.config.download.connect_timeout", y);
        connectTimeoutField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.connect_timeout"));
        connectTimeoutField.method_1880(8);
        this.method_37063(connectTimeoutField);
        y += row;

        addLabel("dlc_manager.config.download.task_timeout", y);
        taskTimeoutField = new class_342(this.field_22793, fieldX, y, fieldWidth, 20, class_2561.method_43471("dlc_manager.config.download.task_timeout"));
        taskTimeoutField.method_1880(8);
        this.method_37063(taskTimeoutField);

        int buttonHeight = 20;
        // The bottom button row sits 36 above the lower edge of the screen, independent of how far
        // the form rows above it reach.
        int bottomY = this.field_22790 - 36;
        int gap = 6;
        int saveWidth = 100;
        int backWidth = 100;
        // The self-update button is at least 110 wide and grows to its caption width plus 12; a
        // caption of 120 gives 132, so the three buttons span 132 + 6 + 100 + 6 + 100 = 344 and
        // start at centerX - 172.
        int checkWidth = Math.max(110, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.self_update.button")) + 12);
        int totalButtonWidth = checkWidth + gap + saveWidth + gap + backWidth;
        int startX = centerX - totalButtonWidth / 2;

        // Opens DlcSelfUpdateScreen with this screen, not parent, as its first argument and null
        // as its second.
        selfUpdateCheckButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.button"), btn -> {
            class_310.method_1551().method_1507(new DlcSelfUpdateScreen(this, null));
        }).method_46434(startX, bottomY, checkWidth, buttonHeight).method_46431();

        saveButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.config.save"), btn -> saveConfig())
                .method_46434(startX + checkWidth + gap, bottomY, saveWidth, buttonHeight).method_46431();
        // The x comes from the save button's method_46426 plus its width and the gap; the click
        // switches to parent without calling saveConfig.
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(saveButton.method_46426() + saveWidth + gap, bottomY, backWidth, buttonHeight).method_46431();

        this.method_37063(selfUpdateCheckButton);
        this.method_37063(saveButton);
        this.method_37063(backButton);

        // Local defaults are written straight away so the fields are never empty while the fetch
        // is running. They are written before the fetch starts, so they can never overwrite the
        // server values, even when the fetch completes at once.
        populateFromDefaults();
        // The fetch runs in the background. Server values then overwrite the local defaults, and
        // if the fetch fails the defaults simply remain.
        loadConfig();
    }

    /**
     * Calls super first, then draws the value of method_25440 at half the width and y 16 in
     * 0xFFFFFF, and then the labels on top.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 16, 0xFFFFFF);
        // Each label is drawn at labelX, 6 below its row's top, in 0xC8C8C8, beside the widget
        // that shares that y.
        for (LabelEntry entry : labels) {
            guiGraphics.method_51439(this.field_22793, entry.label, labelX, entry.y + 6, 0xC8C8C8, false);
        }
    }

    /**
     * Records only a label to draw at row y; it adds no widget, just an entry that method_25394
     * paints each time it runs.
     */
    private void addLabel(String key, int y) {
        labels.add(new LabelEntry(class_2561.method_43471(key), y));
    }

    /**
     * Builds a caption of the form "<label text>: <state text>", where the state text comes from
     * the translation key options.on or options.off.
     */
    private class_2561 toggleLabel(String key, boolean value) {
        return class_2561.method_43471(key).method_27661().method_10852(class_2561.method_43470(": "))
                .method_10852(class_2561.method_43471(value ? "options.on" : "options.off"));
    }

    /**
     * Fills every input from DlcPathConfig in the units saveConfig parses: the minimum segment
     * size in whole megabytes, both timeouts in whole seconds, and the other values as stored.
     */
    private void populateFromDefaults() {
        serverPortField.method_1852(Integer.toString(DlcPathConfig.getServerPort()));
        serverPasswordField.method_1852(DlcPathConfig.getServerPassword());
        dlcRootField.method_1852(DlcPathConfig.getDlcRootRaw());
        taczRootField.method_1852(DlcPathConfig.getTaczRootRaw());
        resourcepackRootField.method_1852(DlcPathConfig.getResourcepackRootRaw());
        datapackRootField.method_1852(DlcPathConfig.getDatapackRootRaw());
        maxConcurrentField.method_1852(Integer.toString(DlcPathConfig.getMaxConcurrentDownloads()));
        maxSegmentsField.method_1852(Integer.toString(DlcPathConfig.getMaxSegmentsPerFile()));
        minSegmentField.method_1852(Integer.toString(getDefaultMinSegmentMb()));
        maxRetryField.method_1852(Integer.toString(DlcPathConfig.getMaxRetryCount()));
        connectTimeoutField.method_1852(Integer.toString(getDefaultConnectTimeoutSeconds()));
        taskTimeoutField.method_1852(Integer.toString(getDefaultTaskTimeoutSeconds()));
    }

    /**
     * Allows one fetch at a time. fetchConfig runs on the default pool of supplyAsync, and the
     * result is handed to class_310.method_1551().execute so the widgets are changed only through
     * that executor.
     */
    private void loadConfig() {
        if (loading) {
            return;
        }
        loading = true;
        CompletableFuture
                .supplyAsync(this::fetchConfig)
                .whenComplete((config, throwable) -> class_310.method_1551().execute(() -> {
                    // loading is cleared before the null check, so a failed fetch still lets a
                    // later method_25426 try again; on null the defaults already in the form
                    // remain.
                    loading = false;
                    if (config == null) {
                        return;
                    }
                    applyConfig(config);
                }));
    }

    /**
     * Passes 8000 to fetchServerConfig and turns any exception into null, which loadConfig treats
     * as a failed fetch and ignores.
     */
    private JsonObject fetchConfig() {
        try {
            return DlcServerConnection.fetchServerConfig(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each of the four sections is optional and applied only when present, so a reply with only a
     * ui section leaves every input at its local default.
     */
    private void applyConfig(JsonObject root) {
        JsonObject server = JsonCaseUtil.getObjectIgnoreCase(root, "server");
        if (server != null) {
            serverSupport = getBoolean(server, "serverSupport", serverSupport);
            // A missing port falls back to the local port, but a missing password becomes an empty
            // string rather than the text already in the field.
            serverPortField.method_1852(Integer.toString(getInt(server, "serverPort", DlcPathConfig.getServerPort())));
            serverPasswordField.method_1852(getString(server, "serverPassword", ""));
            // The caption is set here because changing serverSupport directly does not update the
            // button.
            serverSupportButton.method_25355(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }

        JsonObject ui = JsonCaseUtil.getObjectIgnoreCase(root, "ui");
        if (ui != null) {
            // Missing toggles keep the value they already had, and all four captions are rebuilt
            // afterwards because the booleans may have changed without a click.
            uiEnableAll = getBoolean(ui, "isEnableAllButtonShown", uiEnableAll);
            uiUpdateManagerOn = getBoolean(ui, "isUpdateManagerOn", uiUpdateManagerOn);
            uiSelfUpdateAutoCheckOn = getBoolean(ui, "isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
            uiPresetFuncOn = getBoolean(ui, "isPresetFuncOn", uiPresetFuncOn);
            uiEnableAllButton.method_25355(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
            uiUpdateManagerButton.method_25355(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
            uiSelfUpdateButton.method_25355(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
            uiPresetButton.method_25355(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }

        JsonObject paths = JsonCaseUtil.getObjectIgnoreCase(root, "paths");
        if (paths != null) {
            // Missing paths fall back to the raw local values, not to the text currently in the
            // field.
            dlcRootField.method_1852(getString(paths, "dlcRoot", DlcPathConfig.getDlcRootRaw()));
            taczRootField.method_1852(getString(paths, "taczRoot", DlcPathConfig.getTaczRootRaw()));
            resourcepackRootField.method_1852(getString(paths, "resourcepackRoot", DlcPathConfig.getResourcepackRootRaw()));
            datapackRootField.method_1852(getString(paths, "datapackRoot", DlcPathConfig.getDatapackRootRaw()));
        }

        JsonObject downloads = JsonCaseUtil.getObjectIgnoreCase(root, "downloads");
        if (downloads != null) {
            maxConcurrentField.method_1852(Integer.toString(getInt(downloads, "maxConcurrentDownloads", DlcPathConfig.getMaxConcurrentDownloads())));
            maxSegmentsField.method_1852(Integer.toString(getInt(downloads, "maxSegmentsPerFile", DlcPathConfig.getMaxSegmentsPerFile())));
            // Megabyte and second values from the server are used as given, while the local
            // fallbacks go through the same unit conversions as populateFromDefaults.
            minSegmentField.method_1852(Integer.toString(getInt(downloads, "minSegmentMB", getDefaultMinSegmentMb())));
            maxRetryField.method_1852(Integer.toString(getInt(downloads, "maxRetryCount", DlcPathConfig.getMaxRetryCount())));
            connectTimeoutField.method_1852(Integer.toString(getInt(downloads, "connectTimeoutSeconds", getDefaultConnectTimeoutSeconds())));
            taskTimeoutField.method_1852(Integer.toString(getInt(downloads, "taskTimeoutSeconds", getDefaultTaskTimeoutSeconds())));
        }
    }

    /**
     * Sends all four sections with every key, built from the toggle fields and the current field
     * text, so the server receives a complete config rather than only the changed values.
     */
    private void saveConfig() {
        JsonObject root = new JsonObject();

        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", serverSupport);
        // Only the port is clamped: text that does not parse falls back to the local port, and the
        // value is then kept within 1 to 65535, so "70000" is sent as 65535 and "0" as 1.
        server.addProperty("serverPort", clampInt(parseInt(serverPortField.method_1882(), DlcPathConfig.getServerPort()), 1, 65535));
        // Password and path text is sent exactly as typed, without trimming, and may be empty.
        server.addProperty("serverPassword", serverPasswordField.method_1882());
        root.add("server", server);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", uiEnableAll);
        ui.addProperty("isUpdateManagerOn", uiUpdateManagerOn);
        ui.addProperty("isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
        ui.addProperty("isPresetFuncOn", uiPresetFuncOn);
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", dlcRootField.method_1882());
        paths.addProperty("taczRoot", taczRootField.method_1882());
        paths.addProperty("resourcepackRoot", resourcepackRootField.method_1882());
        paths.addProperty("datapackRoot", datapackRootField.method_1882());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        // Download numbers are sent as parsed with no range check, and text that does not parse,
        // such as "" or "4x", is replaced by the local default in the same unit as the field.
        downloads.addProperty("maxConcurrentDownloads", parseInt(maxConcurrentField.method_1882(), DlcPathConfig.getMaxConcurrentDownloads()));
        downloads.addProperty("maxSegmentsPerFile", parseInt(maxSegmentsField.method_1882(), DlcPathConfig.getMaxSegmentsPerFile()));
        downloads.addProperty("minSegmentMB", parseInt(minSegmentField.method_1882(), getDefaultMinSegmentMb()));
        downloads.addProperty("maxRetryCount", parseInt(maxRetryField.method_1882(), DlcPathConfig.getMaxRetryCount()));
        downloads.addProperty("connectTimeoutSeconds", parseInt(connectTimeoutField.method_1882(), getDefaultConnectTimeoutSeconds()));
        downloads.addProperty("taskTimeoutSeconds", parseInt(taskTimeoutField.method_1882(), getDefaultTaskTimeoutSeconds()));
        root.add("downloads", downloads);

        // submitConfig runs on the default pool of supplyAsync, and the result message is shown
        // through the same executor as in loadConfig.
        CompletableFuture
                .supplyAsync(() -> submitConfig(root))
                .whenComplete((ok, throwable) -> class_310.method_1551().execute(() -> {
                    // A null ok, which whenComplete passes when the task ends with a throwable, is
                    // treated as a failure just like false.
                    if (ok != null && ok) {
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.config_save_success"),
                                class_2561.method_43473()
                        );
                    } else {
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.config_save_failed"),
                                class_2561.method_43473()
                        );
                    }
                }));
    }

    /**
     * Returns false on any exception, so a connection or server error shows the failure message
     * instead of propagating.
     */
    private boolean submitConfig(JsonObject root) {
        try {
            return DlcServerConnection.saveServerConfig(entry, 8000, root);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Trims before parsing, so " 25 " gives 25, while null, "", "2.5" and values outside the int
     * range return fallback.
     */
    private static int parseInt(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Bounds are inclusive: with min 1 and max 65535, 0 becomes 1, 65535 stays, and 65536 becomes
     * 65535.
     */
    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Returns fallback when the key is absent or holds an object, an array or JSON null, since
     * none of these is a primitive.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element != null && element.isJsonPrimitive()) {
            try {
                // Gson also parses string primitives here, so "8" gives 8, while "eight" throws
                // and yields fallback.
                return element.getAsInt();
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element != null && element.isJsonPrimitive()) {
            try {
                // For a non-boolean primitive Gson applies Boolean.parseBoolean to its text, so
                // "TRUE" gives true, but "yes" or the number 1 give false rather than fallback.
                return element.getAsBoolean();
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static String getString(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element != null && element.isJsonPrimitive()) {
            try {
                // A number or boolean primitive is returned as its text, so 5 becomes "5"; only
                // missing keys and non-primitives give fallback.
                return element.getAsString();
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Converts the local minimum segment size from bytes to whole megabytes, both for display and
     * as a fallback.
     */
    private static int getDefaultMinSegmentMb() {
        return toMb(DlcPathConfig.getMinSegmentBytes());
    }

    /**
     * Integer division drops the remainder and the result is at least 1, so 2500 ms shows as 2
     * seconds and 500 ms as 1.
     */
    private static int getDefaultConnectTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000);
    }

    /**
     * Uses the same rounding as the connect timeout: 90500 ms shows as 90 seconds and 0 ms as 1.
     */
    private static int getDefaultTaskTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000);
    }

    /**
     * Divides by 1,048,576 and rounds down, then keeps the result between 1 and Integer.MAX_VALUE,
     * so 4,194,304 bytes gives 4 and 524,288 gives 0, which becomes 1.
     */
    private static int toMb(long bytes) {
        long mb = bytes / (1024L * 1024L);
        return mb > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(1L, mb);
    }
}
