/*
 * Shows the saved entries from DlcServerList as a scrollable list of two-line rows, and lets the
 * user select, add, edit, delete or connect to one. method_25426 reloads the list, restores the
 * selection from the stored last key and lays out the buttons. method_25394 draws the rows and the
 * scroll bar, while method_25402 and method_25401 turn clicks and wheel input into selectedIndex
 * and scrollIndex. Add, edit and delete open other screens whose callbacks change the local list
 * and then write it back through setEntries and save. Connecting fetches server info off the
 * client thread, caches it in DlcServerCache and opens DlcServerMaLiLibScreen.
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
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerListScreen extends class_437 {
    /**
     * Pixel height of one list row; drawing, click mapping and scrolling all divide the list area
     * by it, so changing it keeps the three in step.
     */
    private static final int ROW_HEIGHT = 22;
    private final class_437 parent;
    /**
     * Working copy of the saved entries, replaced by a mutable ArrayList on each setup run;
     * changes go here first and are then written back to DlcServerList.
     */
    private List<DlcServerEntry> servers = List.of();
    /**
     * Index of the first visible row; it is clamped to maxScroll both when drawing and when
     * scrolling.
     */
    private int scrollIndex;
    /**
     * Index into servers of the highlighted entry, or -1 for none; getSelectedEntry treats any
     * out-of-range value as no selection.
     */
    private int selectedIndex = -1;
    /**
     * Row and time of the previous left click, used to detect a double click; they are reset to -1
     * and 0 after a double click fires.
     */
    private int lastClickIndex = -1;
    private long lastClickTime;

    private class_4185 addButton;
    private class_4185 connectButton;
    private class_4185 deleteButton;
    private class_4185 editButton;
    private class_4185 backButton;

    /**
     * Set before the async fetch starts and cleared inside the execute callback; while set it
     * blocks another connect, disables the connect button and shows the status text.
     */
    private volatile boolean connecting;

    public DlcServerListScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.server.list_title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Reloads from storage on every setup run, including after a resize, so entries saved by
        // other screens appear here.
        DlcServerList.load();
        servers = new ArrayList<>(DlcServerList.getEntries());
        // Restores the selection by matching the stored key; if no entry matches, selectedIndex
        // keeps its previous value.
        String lastKey = DlcServerList.getLastSelectedKey();
        if (lastKey != null) {
            for (int i = 0; i < servers.size(); i++) {
                DlcServerEntry entry = servers.get(i);
                if (entry != null && lastKey.equals(entry.getKey())) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        int buttonWidth = 110;
        int buttonHeight = 20;
        int centerX = this.field_22789 / 2;
        int row1Y = this.field_22790 - 52;
        int row2Y = this.field_22790 - 28;
        int gap = 6;
        // Centers three buttons in the upper row and two in the lower row; with width 110 and gap
        // 6 the rows are 342 and 226 pixels wide, so on a 400-wide screen row1X is 29 and row2X is
        // 87.
        int row1Total = buttonWidth * 3 + gap * 2;
        int row2Total = buttonWidth * 2 + gap;
        int row1X = centerX - row1Total / 2;
        int row2X = centerX - row2Total / 2;

        this.deleteButton = class_4185.method_46430(class_2561.method_43471("selectServer.delete"), btn -> deleteSelected())
                .method_46434(row1X, row1Y, buttonWidth, buttonHeight)
                .method_46431();
        this.editButton = class_4185.method_46430(class_2561.method_43471("selectServer.edit"), btn -> editSelected())
                .method_46434(row1X + buttonWidth + gap, row1Y, buttonWidth, buttonHeight)
                .method_46431();
        this.addButton = class_4185.method_46430(class_2561.method_43471("selectServer.add"), btn -> openAdd())
                .method_46434(row1X + (buttonWidth + gap) * 2, row1Y, buttonWidth, buttonHeight)
                .method_46431();

        this.connectButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.connect"), btn -> connectSelected())
                .method_46434(row2X, row2Y, buttonWidth, buttonHeight)
                .method_46431();
        // Returns to the parent, or to a new DlcMaLiLibScreen when none was given.
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> {
            if (this.parent != null) {
                class_310.method_1551().method_1507(this.parent);
            } else {
                class_310.method_1551().method_1507(new DlcMaLiLibScreen(null));
            }
        }).method_46434(row2X + buttonWidth + gap, row2Y, buttonWidth, buttonHeight).method_46431();

        method_37063(deleteButton);
        method_37063(editButton);
        method_37063(addButton);
        method_37063(connectButton);
        method_37063(backButton);

        // Must run after the buttons are created; it enables delete, edit and connect only when
        // the selection resolves to a non-null entry.
        updateButtonStates();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, method_25440(), centerX, 20, 0xFFFFFF);

        // The list spans from y 50 down to 70 pixels above the bottom; the click and scroll
        // handlers recompute the same bounds and must stay identical to these.
        int listTop = 50;
        int listBottom = this.field_22790 - 70;
        // At least one row is always shown. For a height of 240 the area is 120 pixels, giving 5
        // visible rows; with 8 servers maxScroll is 3.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = servers.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Pulls scrollIndex back after entries are removed, so the last page stays filled.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        // Loops over every entry but advances rowY only for visible ones, so the first visible
        // entry lands at listTop.
        for (int i = 0; i < servers.size(); i++) {
            DlcServerEntry entry = servers.get(i);
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (visible) {
                boolean selected = i == selectedIndex;
                // Fills the selected row with a translucent dark box and draws a one-pixel white
                // border along its four edges.
                if (selected) {
                    int left = 28;
                    int right = this.field_22789 - 28;
                    int top = rowY + 2;
                    int bottom = rowY + ROW_HEIGHT;
                    guiGraphics.method_25294(left, top, right, bottom, 0x33222222);
                    guiGraphics.method_25294(left, top, right, top + 1, 0xFFFFFFFF);
                    guiGraphics.method_25294(left, bottom - 1, right, bottom, 0xFFFFFFFF);
                    guiGraphics.method_25294(left, top, left + 1, bottom, 0xFFFFFFFF);
                    guiGraphics.method_25294(right - 1, top, right, bottom, 0xFFFFFFFF);
                }

                // A null entry draws as a blank row but still takes up a row's space.
                String label = entry == null ? "" : entry.getDisplayName();
                String host = entry == null ? "" : entry.getKey();
                guiGraphics.method_51433(this.field_22793, label, 36, rowY + 4, 0xE6E6E6, false);
                guiGraphics.method_51433(this.field_22793, host, 36, rowY + 13, 0x9A9A9A, false);

                rowY += ROW_HEIGHT;
            }
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
        if (connecting) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.server.connecting"), centerX, listBottom + 4, 0xC8C8C8);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int listTop = 50;
        int listBottom = this.field_22790 - 70;
        if (mouseY >= listTop && mouseY <= listBottom) {
            // Maps the click's y position to a row and then adds the scroll offset. For example,
            // mouseY 100 with scrollIndex 3 gives (50/22)=2, so index 5. A click in the space
            // below the last drawn row is ignored.
            int row = (int) ((mouseY - listTop) / ROW_HEIGHT);
            int index = row + scrollIndex;
            if (row < Math.max(1, (listBottom - listTop) / ROW_HEIGHT) && index >= 0 && index < servers.size()) {
                this.selectedIndex = index;
                String key = servers.get(index).getKey();
                // Any mouse button selects the row, and the key is saved on every click so the
                // next setup run restores it.
                DlcServerList.setLastSelectedKey(key);
                DlcServerList.save();
                updateButtonStates();
                // Only left clicks count toward a double click; other buttons just select.
                if (button == 0) {
                    long now = System.currentTimeMillis();
                    // A second left click on the same row within 250 ms connects.
                    if (lastClickIndex == index && (now - lastClickTime) < 250L) {
                        connectSelected();
                        // Clears the tracking so that a quick third click does not connect again.
                        lastClickIndex = -1;
                        lastClickTime = 0L;
                        return true;
                    }
                    lastClickIndex = index;
                    lastClickTime = now;
                }
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        int listTop = 50;
        int listBottom = this.field_22790 - 70;
        // Wheel input outside the list area gets the default handling.
        if (mouseY < listTop || mouseY > listBottom) {
            return super.method_25401(mouseX, mouseY, deltaX, deltaY);
        }
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, servers.size() - maxVisible);
        // When every entry fits there is nothing to scroll, so the event is passed on.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, deltaX, deltaY);
        }
        // Moves exactly one row per event whatever the delta's size; a positive deltaY lowers
        // scrollIndex.
        int step = deltaY > 0 ? -1 : 1;
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
        return true;
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        // Clearing the widgets and rerunning setup rebuilds the buttons for the new size and
        // reloads the list from storage.
        this.method_37067();
        this.method_25426();
    }

    private void openAdd() {
        // Passing null as the entry opens the edit screen for a new server; the callback appends
        // the result, saves the list, stores its key as the last selection and selects the new
        // last row.
        class_310.method_1551().method_1507(new DlcServerEditScreen(this, null, entry -> {
            servers.add(entry);
            DlcServerList.setEntries(servers);
            DlcServerList.setLastSelectedKey(entry.getKey());
            DlcServerList.save();
            selectedIndex = servers.size() - 1;
            updateButtonStates();
        }));
    }

    private void editSelected() {
        DlcServerEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        // The callback writes the updated entry back at selectedIndex; the bounds check guards
        // against the list having shrunk in the meantime.
        class_310.method_1551().method_1507(new DlcServerEditScreen(this, entry, updated -> {
            if (selectedIndex >= 0 && selectedIndex < servers.size()) {
                servers.set(selectedIndex, updated);
                DlcServerList.setEntries(servers);
                DlcServerList.save();
            }
            updateButtonStates();
        }));
    }

    private void deleteSelected() {
        DlcServerEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        class_2561 title = class_2561.method_43471("selectServer.deleteQuestion");
        class_2561 message = class_2561.method_43469("selectServer.deleteWarning", entry.getDisplayName());
        // The confirmation callback runs for both answers and then returns to this screen; only a
        // confirmed answer removes the entry.
        class_310.method_1551().method_1507(new class_410(result -> {
            if (result && selectedIndex >= 0 && selectedIndex < servers.size()) {
                servers.remove(selectedIndex);
                // After the last entry is removed the selection moves to the new last entry, and
                // for an empty list it becomes -1.
                if (selectedIndex >= servers.size()) {
                    selectedIndex = servers.size() - 1;
                }
                DlcServerList.setEntries(servers);
                DlcServerList.save();
            }
            updateButtonStates();
            class_310.method_1551().method_1507(this);
        }, title, message));
    }

    private void connectSelected() {
        if (connecting) {
            return;
        }
        DlcServerEntry entry = getSelectedEntry();
        if (entry == null) {
            // With nothing selected, a toast is shown and no fetch starts.
            class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                    class_2561.method_43471("dlc_manager.server.select_required"), class_2561.method_43473());
            return;
        }
        // Setting the flag and disabling the button before starting the fetch stops a second fetch
        // from starting while the first runs.
        connecting = true;
        updateButtonStates();
        // Runs the fetch on the common pool, then returns to the client thread through execute
        // before touching any UI state; a null result from fetchInfo is reported as a failure.
        CompletableFuture.supplyAsync(() -> fetchInfo(entry))
                .whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
                    connecting = false;
                    updateButtonStates();
                    if (info == null) {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.connect_failed"), class_2561.method_43473());
                        return;
                    }
                    // Successful info is cached by server key before the server screen opens. The
                    // server screen opens only if the user is still on this list.
                    DlcServerCache.put(entry.getKey(), info);
                    if (class_310.method_1551().field_1755 == this) {
                        class_310.method_1551().method_1507(new DlcServerMaLiLibScreen(this, entry, info));
                    }
                }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            // Any exception from the fetch is turned into null, so the callback sees failures and
            // empty results the same way.
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Called after changes to the selection, the list or connecting; the null checks let it run
     * before setup has created the buttons.
     */
    private void updateButtonStates() {
        boolean hasSelection = getSelectedEntry() != null;
        if (deleteButton != null) {
            deleteButton.field_22763 = hasSelection;
        }
        if (editButton != null) {
            editButton.field_22763 = hasSelection;
        }
        if (connectButton != null) {
            connectButton.field_22763 = hasSelection && !connecting;
        }
    }

    /**
     * Returns null for -1, for an index past the end and for a slot that holds null.
     */
    private DlcServerEntry getSelectedEntry() {
        if (selectedIndex >= 0 && selectedIndex < servers.size()) {
            return servers.get(selectedIndex);
        }
        return null;
    }

    /**
     * Skips the bar when every entry fits. The thumb height is proportional to the visible share
     * but at least 20 pixels, and its top moves linearly down the track. With a 120-pixel track, 5
     * of 8 entries visible and maxScroll 3, the thumb is 75 high and at scrollIndex 3 sits 45
     * below the top.
     */
    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 20;
        int barWidth = 6;
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        int barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }
}
