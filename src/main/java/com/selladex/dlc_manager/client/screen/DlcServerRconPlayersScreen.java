/*
 * Lists the players named in the server's RCON "list" reply and lets the user op, deop, kick or
 * ban the selected one. Each RCON request runs on the common pool, and its result is applied
 * through the client's execute method, where the player list and status text are changed. Init
 * builds the buttons, sets the list bounds and sends the first list request. Every action command
 * with a non-null reply triggers another refresh, which rebuilds the list and clears the
 * selection. The four action buttons follow whether the selection index points at an existing
 * player.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * RCON 玩家管理界面
 */
public class DlcServerRconPlayersScreen extends class_437 {
    /**
     * Every row is 18 pixels tall; this value drives drawing, hit testing and the visible row
     * count.
     */
    private static final int ROW_HEIGHT = 18;

    private final class_437 parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;

    /**
     * Names parsed from the last successful list reply, kept in reply order.
     */
    private final List<String> players = new ArrayList<>();
    /**
     * Index into players, or -1 for none; every successful refresh resets it.
     */
    private int selected = -1;
    private int scroll;
    /**
     * Empty normally; after a failed refresh it holds the connect-failure message until the next
     * successful one.
     */
    private String statusText = "";
    private class_4185 refreshButton;
    private class_4185 opButton;
    private class_4185 deopButton;
    private class_4185 kickButton;
    private class_4185 banButton;
    private class_4185 backButton;

    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    private boolean draggingScrollbar;

    public DlcServerRconPlayersScreen(class_437 parent, DlcServerEntry entry, int port, String password) {
        super(class_2561.method_43471("dlc_manager.server.rcon_players"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        this.password = password == null ? "" : password;
    }

    @Override
    protected void method_25426() {
        // The list fills the area from y 60 to 60 pixels above the bottom, between 20-pixel
        // margins; on a 240-tall screen it is 120 pixels high, room for 6 rows.
        int margin = 20;
        this.listLeft = margin;
        this.listRight = this.field_22789 - margin;
        this.listTop = 60;
        this.listBottom = this.field_22790 - 60;

        // The action buttons share one row at y 32. Refresh is 80 wide, then op, deop, kick and
        // ban are 60 wide at 86, 150, 214 and 278 from the margin, which leaves a 6-pixel gap
        // after refresh and 4 pixels between the others.
        int buttonY = 32;
        this.refreshButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_refresh"), btn -> refreshPlayers())
                .method_46434(margin, buttonY, 80, 20)
                .method_46431();
        this.opButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_op"), btn -> opSelected())
                .method_46434(margin + 86, buttonY, 60, 20)
                .method_46431();
        this.deopButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_deop"), btn -> deopSelected())
                .method_46434(margin + 150, buttonY, 60, 20)
                .method_46431();
        this.kickButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_kick"), btn -> kickSelected())
                .method_46434(margin + 214, buttonY, 60, 20)
                .method_46431();
        this.banButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_ban"), btn -> banSelected())
                .method_46434(margin + 278, buttonY, 60, 20)
                .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"),
                        btn -> {
                            class_310.method_1551().method_1507(parent);
                        })
                .method_46434(this.field_22789 - margin - 80, this.field_22790 - 30, 80, 20)
                .method_46431();

        this.method_37063(this.refreshButton);
        this.method_37063(this.opButton);
        this.method_37063(this.deopButton);
        this.method_37063(this.kickButton);
        this.method_37063(this.banButton);
        this.method_37063(this.backButton);

        // Each run of init sends a new list request, and the action buttons are set to match the
        // current selection until the reply arrives and sets them again.
        refreshPlayers();
        updateButtonStates();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 12, 0xFFFFFF);
        // The status line sits between the button row and the list and is drawn only when it is
        // not blank.
        if (!statusText.isBlank()) {
            guiGraphics.method_51433(this.field_22793, statusText, listLeft, 48, 0xC8C8C8, false);
        }
        drawList(guiGraphics);
    }

    private void drawList(class_332 guiGraphics) {
        int height = listBottom - listTop;
        if (height <= 0) {
            return;
        }

        guiGraphics.method_25294(listLeft, listTop, listRight, listBottom, 0x22000000);
        // The visible row count is the list height divided by the row height, at least one. Scroll
        // is clamped here because a refresh can shorten the list without touching scroll.
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, players.size() - maxVisible);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        int rowY = listTop + 2;
        // Rows before scroll or past the visible window are skipped, and rowY advances only for
        // drawn rows, so the first drawn row starts 2 pixels below listTop.
        for (int i = 0; i < players.size(); i++) {
            if (i < scroll || i >= scroll + maxVisible) {
                continue;
            }
            boolean isSelected = i == selected;
            // The selected row gets a faint dark fill and a 1-pixel white outline, drawn as four
            // thin rectangles.
            if (isSelected) {
                guiGraphics.method_25294(listLeft + 2, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0x33222222);
                guiGraphics.method_25294(listLeft + 2, rowY - 1, listRight - 2, rowY, 0xFFFFFFFF);
                guiGraphics.method_25294(listLeft + 2, rowY + ROW_HEIGHT - 2, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.method_25294(listLeft + 2, rowY - 1, listLeft + 3, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.method_25294(listRight - 3, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
            }
            guiGraphics.method_51433(this.field_22793, players.get(i), listLeft + 6, rowY + 4, 0xE6E6E6, false);
            rowY += ROW_HEIGHT;
        }

        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            // The row comes from the offset from listTop + 2, where drawing starts, and only the
            // drawn rows count. Clicks below the last drawn player are passed on and leave the
            // selection unchanged.
            int row = (int) ((mouseY - listTop - 2) / ROW_HEIGHT);
            // With listTop 60 and scroll 3, a click at y 100 gives row (100 - 62) / 18 = 2 and
            // selects index 5.
            int index = row + scroll;
            if (row < Math.max(1, (listBottom - listTop) / ROW_HEIGHT) && index >= 0 && index < players.size()) {
                selected = index;
                updateButtonStates();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Inside the list, each wheel event moves one row: a positive vertical amount scrolls up
        // and anything else scrolls down. The event is consumed only when players overflow the
        // visible rows.
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int height = listBottom - listTop;
            int maxVisible = Math.max(1, height / ROW_HEIGHT);
            int maxScroll = Math.max(0, players.size() - maxVisible);
            if (maxScroll > 0) {
                scroll = Math.max(0, Math.min(maxScroll, scroll + (vertical > 0 ? -1 : 1)));
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any release ends a drag before the default release handling runs.
        draggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    private void drawScrollbar(class_332 guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = players.size();
        // The thumb height is the visible share of the track, at least 20 pixels, and the thumb
        // moves over the remaining travel in proportion to scroll. With a 118-pixel track and 6 of
        // 20 players visible, the height is 35, the travel 83 and maxScroll 14, so scroll 7 puts
        // the thumb 41 pixels down.
        if (totalLines <= maxVisible) {
            return;
        }
        int barWidth = 6;
        int barX = listRight - barWidth - 2;
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, totalLines));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = trackTop + (maxTrack * scroll) / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        // The hit area is 8 pixels wide, wider than the 6-pixel bar that is drawn, and exists only
        // while the bar is drawn, that is while some players do not fit.
        int barWidth = 8;
        int barX = listRight - barWidth - 2;
        return players.size() > Math.max(1, (listBottom - listTop) / ROW_HEIGHT) && mouseX >= barX && mouseX <= barX + barWidth
                && mouseY >= listTop && mouseY <= listBottom;
    }

    private void updateScrollFromMouse(double mouseY) {
        int height = listBottom - listTop;
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, players.size() - maxVisible);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, players.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // The pointer is aimed at the thumb's middle, clamped to the travel and scaled back to a
        // row index. With the numbers above and trackTop 61, y 120 gives target 41 and scroll 41 *
        // 14 / 83 = 6.
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void refreshPlayers() {
        // A null entry sends an empty host. A null result, which also covers a thrown exception,
        // keeps the old list and selection, sets the status line and shows a notice; any other
        // result replaces the list. Button states are updated in both cases.
        String host = entry == null ? "" : entry.host;
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, "list", 8000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    if (response == null) {
                        statusText = class_2561.method_43471("dlc_manager.server.rcon_connect_failed").getString();
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.rcon_connect_failed"),
                                class_2561.method_43473()
                        );
                    } else {
                        statusText = "";
                        updatePlayersFromList(response);
                    }
                    updateButtonStates();
                }));
    }

    private void updatePlayersFromList(String response) {
        players.clear();
        // Clearing first means any reply, even one that cannot be parsed, leaves no selection and
        // no stale names.
        selected = -1;
        if (response == null) {
            return;
        }
        // Names are taken from after the first colon, split on commas and trimmed, with blanks
        // dropped. A reply such as "Players: Alex, Steve" gives Alex and Steve, and a reply with
        // no colon or nothing after it gives an empty list.
        int colon = response.indexOf(':');
        if (colon >= 0 && colon + 1 < response.length()) {
            String list = response.substring(colon + 1).trim();
            if (!list.isEmpty()) {
                for (String part : list.split(",")) {
                    String name = part.trim();
                    if (!name.isEmpty()) {
                        players.add(name);
                    }
                }
            }
        }
    }

    /**
     * This action and the three below share one pattern: they do nothing without a selection, and
     * otherwise send the command word, a space and the name, asking for a refresh on success.
     */
    private void kickSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("kick " + player, true);
    }

    private void banSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("ban " + player, true);
    }

    private void opSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("op " + player, true);
    }

    private void deopSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("deop " + player, true);
    }

    /**
     * The reply is passed to the client's execute method. A null result shows the execution-failed
     * notice; otherwise, when refreshAfter is set, a new list request follows, which clears the
     * selection. The reply text itself is never shown.
     */
    private void runCommand(String command, boolean refreshAfter) {
        String host = entry == null ? "" : entry.host;
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    if (response == null) {
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.rcon_exec_failed"),
                                class_2561.method_43473()
                        );
                    } else if (refreshAfter) {
                        refreshPlayers();
                    }
                }));
    }

    /**
     * Returns null when nothing is selected or when the index no longer falls inside the list.
     */
    private String getSelectedPlayer() {
        if (selected >= 0 && selected < players.size()) {
            return players.get(selected);
        }
        return null;
    }

    /**
     * Each button is null-checked, so a call made before init has created the buttons changes
     * nothing. The four action buttons share one flag, true only while getSelectedPlayer returns a
     * name; refresh and back are left alone.
     */
    private void updateButtonStates() {
        boolean hasPlayer = getSelectedPlayer() != null;
        if (kickButton != null) {
            kickButton.field_22763 = hasPlayer;
        }
        if (banButton != null) {
            banButton.field_22763 = hasPlayer;
        }
        if (opButton != null) {
            opButton.field_22763 = hasPlayer;
        }
        if (deopButton != null) {
            deopButton.field_22763 = hasPlayer;
        }
    }
}
