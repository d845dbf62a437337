/*
 * Runs an RCON connection screen in two stages: a connect panel with port and password fields,
 * then, after a successful test command, a hub whose buttons open the players, console and
 * quick-command screens. connectOnly decides which panel method_25426 builds, and connect() flips
 * it and rebuilds the screen once a reply arrives. Saved port and password are read from the
 * server entry on every build, while a background fetch of the server's RCON info refills the port
 * and picks the status message. Both background tasks post their results through
 * class_310.method_1551().execute before touching fields or widgets. A successful connection
 * writes the port and password back to the entry and to the stored server list.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
import com.selladex.dlc_manager.server.DlcRconClient;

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

public class DlcServerRconScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    private class_342 portField;
    private class_342 passwordField;
    private class_4185 connectButton;
    private class_4185 backButton;
    private class_4185 playersButton;
    private class_4185 consoleButton;
    private class_4185 quickButton;

    /**
     * rconEnabled and passwordSet hold the last fetched server info. Both stay false until a fetch
     * succeeds.
     */
    private boolean rconEnabled;
    private boolean passwordSet;
    private boolean connected;
    private boolean loadingInfo;
    /**
     * Starts true and is set to false only after a successful test command, which switches later
     * builds to the hub panel.
     */
    private boolean connectOnly = true;
    /**
     * method_25426 can run several times, so this flag limits the automatic connect to once per
     * screen instance.
     */
    private boolean autoConnectAttempted;
    /**
     * True while a test command is pending. The connect button is disabled during that time.
     */
    private boolean connectingRcon;

    private String statusText;

    /**
     * The default port, replaced by a positive saved port in loadSavedRcon and by the field value
     * in connect().
     */
    private int rconPort = 25575;
    private String rconPassword = "";

    public DlcServerRconScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.server.rcon_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        this.method_37067();

        // Runs on every build, so after a failed attempt the port and password go back to the
        // entry's saved values whenever those are set.
        loadSavedRcon();

        if (connectOnly) {
            initConnectPanel();
        } else {
            initHubPanel();
        }
    }

    private void initConnectPanel() {
        int centerX = field_22789 / 2;
        int topY = 60;
        int fieldWidth = Math.min(220, field_22789 - 80);
        int fieldX = centerX - fieldWidth / 2;

        portField = new class_342(field_22793, fieldX, topY + 18, fieldWidth, 20, class_2561.method_43471("dlc_manager.server.rcon_port"));
        passwordField = new class_342(field_22793, fieldX, topY + 44, fieldWidth, 20, class_2561.method_43471("dlc_manager.server.rcon_password"));
        // The port field accepts 16 characters and the password field 256.
        portField.method_1880(16);
        passwordField.method_1880(256);
        portField.method_1852(Integer.toString(rconPort));
        passwordField.method_1852(rconPassword == null ? "" : rconPassword);
        this.method_37063(portField);
        this.method_37063(passwordField);

        int buttonY = topY + 76;
        int buttonWidth = 90;
        int gap = 8;
        int totalWidth = buttonWidth * 2 + gap;
        int startX = centerX - totalWidth / 2;
        connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_connect"), btn -> connect())
                .method_46434(startX, buttonY, buttonWidth, 20)
                .method_46431();
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(startX + buttonWidth + gap, buttonY, buttonWidth, 20)
                .method_46431();
        this.method_37063(connectButton);
        this.method_37063(backButton);

        // The fetch runs again on each build of the connect panel. When it succeeds, it overwrites
        // the port field, including a saved or typed port.
        loadRconInfo();
        updateButtonStates();
        // Auto-connects only when a saved password is present. connect() reads the password field,
        // which was just filled from rconPassword.
        if (!autoConnectAttempted && rconPassword != null && !rconPassword.isBlank()) {
            autoConnectAttempted = true;
            connect();
        }
    }

    private void initHubPanel() {
        int centerX = field_22789 / 2;
        int startY = 80;
        int buttonWidth = 140;
        int buttonHeight = 20;
        int gap = 8;

        playersButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_players"), btn -> openPlayers())
                .method_46434(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .method_46431();
        consoleButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_console"), btn -> openConsole())
                .method_46434(centerX - buttonWidth / 2, startY + buttonHeight + gap, buttonWidth, buttonHeight)
                .method_46431();
        quickButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_common"), btn -> openQuickCommands())
                .method_46434(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 2, buttonWidth, buttonHeight)
                .method_46431();
        // The extra 6 px separates the back button from the three feature buttons.
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 3 + 6, buttonWidth, buttonHeight)
                .method_46431();

        this.method_37063(playersButton);
        this.method_37063(consoleButton);
        this.method_37063(quickButton);
        this.method_37063(backButton);
        updateButtonStates();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), field_22789 / 2, 20, 0xFFFFFF);

        String hostValue = entry != null && entry.host != null ? entry.host : "";
        class_2561 hostLabel = class_2561.method_43471("dlc_manager.server.rcon_host");
        int hostLabelWidth = this.field_22793.method_27525(hostLabel);
        int hostX = field_22789 / 2 - 120;
        guiGraphics.method_51439(this.field_22793, hostLabel, hostX, 42, 0xC8C8C8, false);
        // The host value starts 6 px after its label, and a missing entry or host shows as an
        // empty string.
        guiGraphics.method_51433(this.field_22793, hostValue, hostX + hostLabelWidth + 6, 42, 0xE6E6E6, false);

        if (statusText != null && !statusText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, statusText, field_22789 / 2, 60, 0xC8C8C8);
        }

        if (connectOnly) {
            if (portField != null) {
                class_2561 portLabel = class_2561.method_43471("dlc_manager.server.rcon_port");
                // Each label is right-aligned to end 6 px left of its field.
                int labelX = portField.method_46426() - this.field_22793.method_27525(portLabel) - 6;
                guiGraphics.method_51439(this.field_22793, portLabel, labelX, portField.method_46427() + 6, 0xC8C8C8, false);
            }
            if (passwordField != null) {
                class_2561 passwordLabel = class_2561.method_43471("dlc_manager.server.rcon_password");
                int labelX = passwordField.method_46426() - this.field_22793.method_27525(passwordLabel) - 6;
                guiGraphics.method_51439(this.field_22793, passwordLabel, labelX, passwordField.method_46427() + 6, 0xC8C8C8, false);
            }
        }
    }

    @Override
    public void method_25393() {
        // Applies the same rules as updateButtonStates each time it is called, so the enabled
        // states follow connectingRcon and connected even when no handler has refreshed them.
        if (connectOnly) {
            if (connectButton != null) {
                connectButton.field_22763 = !connectingRcon;
            }
            return;
        }
        boolean enable = connected;
        if (playersButton != null) {
            playersButton.field_22763 = enable;
        }
        if (consoleButton != null) {
            consoleButton.field_22763 = enable;
        }
        if (quickButton != null) {
            quickButton.field_22763 = enable;
        }
    }

    /**
     * Returns without doing anything when the host is missing or blank. Otherwise the port and
     * password are stored before the reply, so a later hub build and the sub-screens use the
     * values that were tested.
     */
    private void connect() {
        String host = entry == null ? "" : entry.host;
        int port = parsePort();
        String password = passwordField == null ? "" : passwordField.method_1882();
        if (host == null || host.isBlank()) {
            return;
        }
        connectingRcon = true;
        rconPort = port;
        rconPassword = password == null ? "" : password;
        updateButtonStates();
        // A "list" command is used to test the connection and credentials.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, "list", 8000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    // On failure connectOnly stays true, so the user remains on the connect panel
                    // with the status text and a failure notice.
                    connectingRcon = false;
                    if (response == null) {
                        connected = false;
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_connect_failed").getString();
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.rcon_connect_failed"), class_2561.method_43473());
                    } else {
                        connected = true;
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_connected").getString();
                        // Saving before method_25426 matters because the rebuild calls
                        // loadSavedRcon, which reads the entry. The entry must already hold the
                        // values just used.
                        saveRconConfig();
                        connectOnly = false;
                        method_25426();
                    }
                    updateButtonStates();
                }));
    }

    private void openPlayers() {
        // Each sub-screen receives this screen as its parent, plus the port and password from the
        // last successful or attempted connect.
        class_310.method_1551().method_1507(new DlcServerRconPlayersScreen(this, entry, rconPort, rconPassword));
    }

    private void openConsole() {
        class_310.method_1551().method_1507(new DlcServerRconConsoleScreen(this, entry, rconPort, rconPassword));
    }

    private void openQuickCommands() {
        class_310.method_1551().method_1507(new DlcServerRconQuickScreen(this, entry, rconPort, rconPassword));
    }

    /**
     * Falls back to 25575 for text that is not a number or is outside 1..65535. "abc" and "70000"
     * both give 25575, while " 25566 " gives 25566 after trimming. With no port field the stored
     * rconPort is returned.
     */
    private int parsePort() {
        if (portField == null) {
            return rconPort;
        }
        String text = portField.method_1882().trim();
        int port = 25575;
        try {
            port = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
        }
        if (port < 1 || port > 65535) {
            port = 25575;
        }
        return port;
    }

    private void loadRconInfo() {
        // While a fetch is pending, further calls are ignored so only one runs at a time.
        if (loadingInfo) {
            return;
        }
        loadingInfo = true;
        CompletableFuture.supplyAsync(this::fetchRconInfo)
                .whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
                    loadingInfo = false;
                    // If the fetch fails, the previous flags are kept. Both default to false,
                    // which produces the disabled message unless already connected.
                    if (info != null) {
                        rconEnabled = info.enabled;
                        passwordSet = info.passwordSet;
                        if (portField != null) {
                            portField.method_1852(Integer.toString(info.port));
                        }
                    }

                    // A connection that already works keeps its connected status.
                    if (connected) {
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_connected").getString();
                    } else if (!rconEnabled) {
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_disabled").getString();
                    } else if (!passwordSet) {
                        // Precedence is connected first, then disabled, then missing password,
                        // then disconnected.
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_password_missing").getString();
                    } else {
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_disconnected").getString();
                    }

                    updateButtonStates();
                }));
    }

    /**
     * Any exception becomes null, which the callback treats as a failed fetch.
     */
    private DlcServerRconInfo fetchRconInfo() {
        try {
            return DlcServerConnection.fetchRconInfo(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * On the connect panel only the connect button changes, tracking connectingRcon. On the hub
     * the three feature buttons follow connected. The back button is never changed.
     */
    private void updateButtonStates() {
        if (connectOnly) {
            if (connectButton != null) {
                connectButton.field_22763 = !connectingRcon;
            }
            return;
        }
        boolean enable = connected;
        if (playersButton != null) {
            playersButton.field_22763 = enable;
        }
        if (consoleButton != null) {
            consoleButton.field_22763 = enable;
        }
        if (quickButton != null) {
            quickButton.field_22763 = enable;
        }
    }

    private void loadSavedRcon() {
        if (entry == null) {
            return;
        }
        // A saved port is used only when it is positive. A saved password is used whenever it is
        // non-null, including an empty one, which then prevents the automatic connect.
        if (entry.rconPort > 0) {
            rconPort = entry.rconPort;
        }
        if (entry.rconPassword != null) {
            rconPassword = entry.rconPassword;
        }
    }

    /**
     * Updates the entry in place, then reloads the stored list and changes only the first item
     * with the same key, or appends the entry if none matches. Reloading first means the write
     * starts from the stored list, not from an earlier copy.
     */
    private void saveRconConfig() {
        if (entry == null) {
            return;
        }
        entry.rconPort = rconPort;
        entry.rconPassword = rconPassword == null ? "" : rconPassword;
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean updated = false;
        for (DlcServerEntry item : list) {
            if (item == null) {
                continue;
            }
            if (entry.getKey().equals(item.getKey())) {
                item.rconPort = rconPort;
                item.rconPassword = rconPassword == null ? "" : rconPassword;
                updated = true;
                break;
            }
        }
        if (!updated) {
            list.add(entry);
        }
        DlcServerList.setEntries(list);
        DlcServerList.save();
    }
}
