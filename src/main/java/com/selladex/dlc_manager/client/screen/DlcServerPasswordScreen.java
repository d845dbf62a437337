/*
 * Lets the user confirm a port and enter a password for one server entry, then fetches that
 * server's info. Setup builds a digits-only port field and a password field prefilled from the
 * entry, and starts connecting at once when autoConnect is set and a saved password exists.
 * startConnect checks the port, writes the port and password into the entry and fetches info off
 * the client thread. On success it saves the entry into DlcServerList, caches the info and opens
 * either DlcServerManagerScreen or DlcServerMaLiLibScreen, passing this screen's parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;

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

public class DlcServerPasswordScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    /**
     * When true and the entry already holds a non-blank password, setup starts connecting without
     * user input.
     */
    private final boolean autoConnect;
    /**
     * Picks the screen opened after success: DlcServerManagerScreen on the SERVERS tab when true,
     * otherwise DlcServerMaLiLibScreen.
     */
    private final boolean openServerManagerOnSuccess;

    private class_342 portField;
    private class_342 passwordField;
    private class_4185 connectButton;
    private class_4185 backButton;
    /**
     * True from the start of a fetch until its callback runs on the client thread; while set, both
     * buttons are disabled and Escape does not close the screen.
     */
    private boolean connecting;

    public DlcServerPasswordScreen(class_437 parent, DlcServerEntry entry, boolean autoConnect) {
        // Defaults to opening DlcServerMaLiLibScreen after a successful fetch.
        this(parent, entry, autoConnect, false);
    }

    public DlcServerPasswordScreen(class_437 parent, DlcServerEntry entry, boolean autoConnect, boolean openServerManagerOnSuccess) {
        super(class_2561.method_43471("dlc_manager.server.password_title"));
        this.parent = parent;
        this.entry = entry;
        this.autoConnect = autoConnect;
        this.openServerManagerOnSuccess = openServerManagerOnSuccess;
    }

    @Override
    protected void method_25426() {
        // Fields are at most 260 wide but leave 20 pixels on each side on narrow screens; for
        // example, a width of 200 gives 160.
        int fieldWidth = Math.min(260, this.field_22789 - 40);
        int fieldHeight = 18;
        int centerX = this.field_22789 / 2;
        int startY = this.field_22790 / 2 - 32;

        this.portField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, class_2561.method_43473());
        this.portField.method_1852(Integer.toString(entry.port));
        // The filter rejects any text containing a non-digit, so the field holds only digits or is
        // empty; the range check happens later in parsePort.
        this.portField.method_1890(value -> value.chars().allMatch(Character::isDigit));
        method_37063(this.portField);

        this.passwordField = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + 24, fieldWidth, fieldHeight, class_2561.method_43473());
        if (entry.password != null) {
            this.passwordField.method_1852(entry.password);
        }
        method_37063(this.passwordField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = startY + 56;
        this.connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.connect"), btn -> startConnect())
                .method_46434(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(this.parent))
                .method_46434(centerX + 6, buttonY, buttonWidth, buttonHeight)
                .method_46431();

        method_37063(this.connectButton);
        method_37063(this.backButton);
        updateButtonState();

        // Runs after the buttons exist, so startConnect can disable them through
        // updateButtonState.
        if (autoConnect && entry.password != null && !entry.password.isBlank()) {
            startConnect();
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, method_25440(), centerX, this.field_22790 / 2 - 60, 0xFFFFFF);
        String address = entry.host == null ? "" : entry.host;
        guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.server.address", address), centerX, this.field_22790 / 2 - 48, 0xC8C8C8);

        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField);
        // Button state is refreshed on every frame as well as on each change.
        updateButtonState();
    }

    private void drawFieldLabel(class_332 guiGraphics, String key, class_342 field) {
        int labelWidth = this.field_22793.method_27525(class_2561.method_43471(key));
        // Places the label 8 pixels left of the field, clamped to x 8 so it stays on screen when
        // the field sits near the left edge.
        int x = field.method_46426() - labelWidth - 8;
        if (x < 8) {
            x = 8;
        }
        // Centers the label vertically on the field.
        int y = field.method_46427() + (field.method_25364() - this.field_22793.field_2000) / 2;
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471(key), x, y, 0xC8C8C8, false);
    }

    @Override
    public boolean method_25422() {
        return !connecting;
    }

    private void updateButtonState() {
        if (connectButton != null) {
            connectButton.field_22763 = !connecting;
        }
        if (backButton != null) {
            backButton.field_22763 = !connecting;
        }
    }

    private void startConnect() {
        if (connecting) {
            return;
        }
        // Bad input shows a toast inside parsePort and returns -1, which stops here before any
        // state changes.
        int port = parsePort();
        if (port <= 0) {
            return;
        }
        connecting = true;
        // The entry object is changed in place before the fetch, so fetchInfo uses the new port
        // and the trimmed password.
        entry.port = port;
        entry.password = passwordField.method_1882().trim();
        updateButtonState();

        // The back button is disabled and Escape is blocked (method_25422) while connecting, so
        // the user cannot leave mid-fetch. Both buttons are enabled again in the client thread
        // callback.
        CompletableFuture.supplyAsync(() -> fetchInfo(entry))
                .whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
                    connecting = false;
                    updateButtonState();
                    if (info == null) {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.connect_failed"), class_2561.method_43473());
                        return;
                    }
                    // Saving happens only after a successful fetch, so a failed attempt leaves the
                    // stored list unchanged.
                    saveEntry(entry);
                    DlcServerCache.put(entry.getKey(), info);
                    if (openServerManagerOnSuccess) {
                        // The next screen receives this screen's parent rather than this screen.
                        class_310.method_1551().method_1507(new DlcServerManagerScreen(
                                parent,
                                entry,
                                info,
                                DlcServerManagerScreen.Tab.SERVERS,
                                true
                        ));
                    } else {
                        class_310.method_1551().method_1507(new DlcServerMaLiLibScreen(parent, entry, info));
                    }
                }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            // Any exception from the fetch becomes null, which the callback reports with the
            // connect_failed toast.
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reloads before merging so entries saved elsewhere are kept. A stored entry with the same key
     * takes the new password and port, and the name only when the new one is non-blank; otherwise
     * the entry is appended. The key is then stored as the last selection.
     */
    private void saveEntry(DlcServerEntry entry) {
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            DlcServerEntry existing = list.get(i);
            if (existing != null && entry.getKey().equals(existing.getKey())) {
                existing.password = entry.password;
                existing.port = entry.port;
                if (entry.name != null && !entry.name.isBlank()) {
                    existing.name = entry.name;
                }
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(entry);
        }
        DlcServerList.setEntries(list);
        DlcServerList.setLastSelectedKey(entry.getKey());
        DlcServerList.save();
    }

    /**
     * Falls back to the entry's port when the field does not exist or is empty. A number outside 1
     * to 65535, such as 70000, shows a toast and returns -1; digit strings too long for an int
     * throw NumberFormatException and get the same toast.
     */
    private int parsePort() {
        if (portField == null) {
            return entry.port;
        }
        String value = portField.method_1882().trim();
        if (value.isEmpty()) {
            return entry.port;
        }
        try {
            int port = Integer.parseInt(value);
            if (port < 1 || port > 65535) {
                class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                        class_2561.method_43471("dlc_manager.server.port_invalid"), class_2561.method_43473());
                return -1;
            }
            return port;
        } catch (NumberFormatException ex) {
            class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                    class_2561.method_43471("dlc_manager.server.port_invalid"), class_2561.method_43473());
            return -1;
        }
    }
}
