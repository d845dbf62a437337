/*
 * Lists the items the server reports as missing, lets the user tick which of them to fetch, asks
 * the server to download them and shows per-item and overall progress until the server reports
 * completion. The list is fetched on a worker thread and applied on the client thread. The
 * download button starts a background request, then a poll thread writes into status and
 * progressByKey, which rendering reads. Selection lives in selectedKeys, where ALL_MARKER stands
 * for every item. The wheel, click and drag handlers repeat the scroll bar geometry of
 * drawScrollBar, so the thumb and scrollIndex stay in step.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerRemoteDownloadScreen extends class_437 {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;
    /**
     * Selection marker: while present it is the only entry in selectedKeys, because
     * toggleSelectAll and toggleSelection both clear the set before adding it and toggleSelection
     * removes it.
     */
    private static final String ALL_MARKER = "__ALL__";

    private final class_437 parent;
    private final DlcServerEntry serverEntry;
    /**
     * Starts with every item selected.
     */
    private final Set<String> selectedKeys = new HashSet<>(Set.of(ALL_MARKER));
    /**
     * A concurrent map, because the poll thread writes it while rendering reads it; it maps item
     * key to a fraction that is not yet clamped.
     */
    private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole list and never changed in place; volatile so rendering sees a list set
     * by another thread.
     */
    private volatile List<DlcServerRemoteItem> items = List.of();
    private class_4185 downloadButton;
    private class_4185 backButton;

    /**
     * True from construction, so the detecting line shows before the first fetch returns.
     */
    private volatile boolean loading = true;
    private volatile boolean downloading = false;
    private volatile DlcServerRemoteStatus status;
    private volatile String errorText;
    private volatile Thread pollThread;
    /**
     * Index of the first visible row; rendering clamps it to maxScroll whenever the list or the
     * window shrinks.
     */
    private int scrollIndex = 0;
    private boolean draggingScrollBar = false;
    /**
     * Pixels from the thumb top to the pointer at press time, kept so the thumb does not jump
     * under the pointer while dragging.
     */
    private int scrollBarDragOffset = 0;
    /**
     * Highest overall fraction returned so far; resolveTotalProgress only raises it, so the bar
     * never moves back when a poll reports less.
     */
    private float lastTotalProgress = 0f;

    public DlcServerRemoteDownloadScreen(class_437 parent, DlcServerEntry serverEntry) {
        super(class_2561.method_43471("dlc_manager.remote.title"));
        this.parent = parent;
        this.serverEntry = serverEntry;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Buttons sit 40 px above the bottom, below the list, which ends 70 px above the bottom.
        int y = this.field_22790 - 40;
        // The two 120 px buttons are placed 6 px either side of the centre line.
        this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.remote.download"), button -> handleDownload())
                .method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .method_46431();
        // Re-init rebuilds the button, so its enabled state is derived again: off while the list
        // is empty or a download is running.
        this.downloadButton.field_22763 = !this.items.isEmpty() && !this.downloading;

        // Leaving only reopens the parent; nothing is sent to the server, and polling stops
        // through its own loop condition.
        this.backButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.skip"), button -> class_310.method_1551().method_1507(this.parent))
                .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
                .method_46431();

        this.method_37063(this.downloadButton);
        this.method_37063(this.backButton);

        // Init runs again on a resize or when the screen is shown anew; the list is fetched only
        // while none is loaded, so a running download keeps its rows and its screen.
        if (this.items.isEmpty()) {
            loadMissingList();
        }
        // Polling ends while the screen is not shown, so it starts again when a download is still
        // running.
        if (this.downloading && this.pollThread != null && !this.pollThread.isAlive()) {
            startPolling();
        }
    }

    private void loadMissingList() {
        this.loading = true;
        // The fetch runs off the client thread; the result is applied through execute on the
        // client thread, so items and the button are only touched there. The throwable is not
        // inspected, since fetchMissing already turns failures into null.
        CompletableFuture.supplyAsync(this::fetchMissing).whenComplete((list, throwable) -> class_310.method_1551().execute(() -> {
            this.loading = false;
            // Null marks a failed fetch; items stays empty, so the next init tries again.
            if (list == null) {
                this.errorText = class_2561.method_43471("dlc_manager.server.remote_missing_failed").getString();
                return;
            }
            this.items = list;
            // An empty list means nothing is missing, so the screen closes straight back to the
            // parent.
            if (this.items.isEmpty()) {
                class_310.method_1551().method_1507(this.parent);
                return;
            }
            this.downloadButton.field_22763 = true;
        }));
    }

    private List<DlcServerRemoteItem> fetchMissing() {
        try {
            // Any exception becomes null, which loadMissingList treats as failure.
            return DlcServerConnection.fetchRemoteMissingList(serverEntry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void handleDownload() {
        // With nothing ticked there is nothing to request: an empty key list would ask the server
        // for every item.
        if (downloading || selectedKeys.isEmpty()) {
            return;
        }
        // Set on the client thread before the request, so a second click is rejected at once.
        downloading = true;
        downloadButton.field_22763 = false;
        // If starting fails, the error is shown and the button is enabled again for another try.
        CompletableFuture.supplyAsync(() -> startDownload()).whenComplete((started, throwable) -> {
            if (started == null) {
                class_310.method_1551().execute(() -> {
                    downloading = false;
                    downloadButton.field_22763 = true;
                    errorText = class_2561.method_43471("dlc_manager.server.remote_missing_failed").getString();
                });
                return;
            }
            startPolling();
        });
    }

    private DlcServerRemoteStatus startDownload() {
        try {
            // All selected yields an empty key list; otherwise a copy of the ticked keys.
            List<String> keys = resolveSelectionKeys();
            return DlcServerConnection.startRemoteDownload(serverEntry, 8000, keys);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Polls every 200 ms on a separate thread until the status reports finished or this screen is
     * no longer shown; failed polls are skipped and retried rather than ending the loop.
     */
    private void startPolling() {
        pollThread = new Thread(() -> {
            // Checked before every poll: a finish clears downloading, and leaving the screen ends
            // the loop with downloading still true, which lets init start polling again.
            while (downloading && class_310.method_1551().field_1755 == this) {
                DlcServerRemoteStatus next = fetchStatus();
                if (next != null) {
                    // The status is stored before the finish check, so the last numbers are kept
                    // too.
                    updateStatus(next);
                    if (next.finished) {
                        // Cleared on the poll thread; volatile, so the client thread sees it.
                        downloading = false;
                        // Computed here from the final status, then captured by the client-thread
                        // task.
                        boolean ok = isStatusOk(next);
                        class_310.method_1551().execute(() -> {
                            if (ok) {
                                class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588, class_2561.method_43471("dlc_manager.server.remote_missing_success"), class_2561.method_43473());
                            } else {
                                class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588, class_2561.method_43471("dlc_manager.server.remote_missing_failed"), class_2561.method_43473());
                            }
                            // Only these two parent screens are told to refresh; any other parent
                            // is simply reopened, unless the user has left this screen meanwhile.
                            if (parent instanceof DlcServerManagerScreen manager) {
                                manager.refreshServerInfo();
                            } else if (parent instanceof DlcServerMaLiLibScreen mali) {
                                mali.refreshServerInfo();
                            }
                            if (class_310.method_1551().field_1755 == this) {
                                class_310.method_1551().method_1507(parent);
                            }
                        });
                        // Ends the thread once the finish has been handed off.
                        return;
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    // An interrupt ends the loop without finish handling, so downloading stays
                    // true and a later init restarts polling.
                    break;
                }
            }
        }, "dlc-server-remote-poll");
        pollThread.start();
    }

    /**
     * Any item that is done but not successful fails the whole run even when the overall flag is
     * true; with no item list only the overall flag decides.
     */
    private boolean isStatusOk(DlcServerRemoteStatus next) {
        if (next == null) {
            return false;
        }
        if (next.items != null) {
            for (var item : next.items) {
                if (item != null && item.done && !item.success) {
                    return false;
                }
            }
        }
        return next.success;
    }

    private DlcServerRemoteStatus fetchStatus() {
        try {
            return DlcServerConnection.fetchRemoteDownloadStatus(serverEntry, 3000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Per-item fraction from bytes: 512 of 2048 gives 0.25. An item of unknown size counts 0 until
     * done, then 1. Items without a key are skipped, and values are not clamped here; rendering
     * clamps them.
     */
    private void updateStatus(DlcServerRemoteStatus next) {
        this.status = next;
        if (next != null && next.items != null) {
            for (DlcServerRemoteItem item : next.items) {
                if (item == null || item.key == null) {
                    continue;
                }
                float progress = 0f;
                if (item.totalBytes > 0) {
                    progress = (float) item.downloadedBytes / item.totalBytes;
                } else if (item.done) {
                    progress = 1.0f;
                }
                progressByKey.put(item.key, progress);
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;
        // Vertical cursor: title at 20, description 18 lower, then a 12 px line for the detecting
        // text and one for the error, if shown.
        int y = 20;
        context.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 18;

        context.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8);
        y += 16;

        if (loading) {
            context.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        if (errorText != null && !errorText.isBlank()) {
            context.method_27534(this.field_22793, DlcTextFormatter.parse(errorText), centerX, y, 0xE6E6E6);
            y += 12;
        }

        // list header with select all checkbox
        int listTop = y;
        drawCheckbox(context, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected());
        context.method_51439(this.field_22793, class_2561.method_43471("dlc_manager.remote.select_all"), CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false);

        int listStart = listTop + LINE_HEIGHT;
        int listBottom = this.field_22790 - 70;
        // Example: height 240 with no status line gives listStart 64 and listBottom 170, so 106 /
        // 10 = 10 rows; 25 items then give maxScroll 15.
        int maxVisible = Math.max(1, (listBottom - listStart) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcServerRemoteItem item = items.get(i);
            int rowY = listStart + (i - scrollIndex) * LINE_HEIGHT;
            // The marker ticks every row without listing keys.
            boolean checked = isAllSelected() || selectedKeys.contains(item.key);
            drawCheckbox(context, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked);
            String name = resolveDisplayName(item);
            context.method_51439(this.field_22793, DlcTextFormatter.parse(name), CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false);
            // A row shows progress only while downloading and only once a poll has reported its
            // key.
            if (downloading) {
                Float progress = progressByKey.get(item.key);
                if (progress != null) {
                    // Clamped before rounding: 0.256 becomes 26%, and 1.3 shows as 100%.
                    int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                    String progressText = percent + "%";
                    int textWidth = this.field_22793.method_1727(progressText);
                    // The percentage is right-aligned in a box as wide as "100%", so the 36 px
                    // bar, ending 6 px left of it, keeps its place whatever the digit count.
                    int percentBoxWidth = this.field_22793.method_1727("100%");
                    int barWidth = 36;
                    int barHeight = 6;
                    int percentRight = this.field_22789 - 18;
                    int percentLeft = percentRight - percentBoxWidth;
                    int barRight = percentLeft - 6;
                    int barLeft = barRight - barWidth;
                    int barY = rowY + 2;
                    drawProgressBar(context, barLeft, barY, barWidth, barHeight, progress);
                    context.method_51433(this.field_22793, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
                }
            }
        }
        drawScrollBar(context, listStart, listBottom, totalLines, maxVisible, maxScroll);

        // The total block starts at listBottom, below the last row.
        if (downloading && status != null) {
            y = this.field_22790 - 70;
            float totalProgress = resolveTotalProgress(status);
            context.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.remote.downloading_multi"), centerX, y, 0xE6E6E6);
            y += 12;
            drawProgressBar(context, centerX - 120, y, 240, 8, totalProgress);
            int percent = Math.round(totalProgress * 100f);
            context.method_25300(this.field_22793, percent + "%", centerX, y + 10, 0xC8C8C8);
        }
    }

    /**
     * Name order: current language, then en_us, then the first value the map yields, then
     * item.name, then the key, and finally an empty string.
     */
    private String resolveDisplayName(DlcServerRemoteItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames != null && !item.displayNames.isEmpty()) {
            // The value from field_1690.field_1883 is normalized by JsonCaseUtil; a null result
            // goes straight to en_us.
            String lang = JsonCaseUtil.normalizeLangKey(class_310.method_1551().field_1690.field_1883);
            String name = lang == null ? null : item.displayNames.get(lang);
            if (name == null || name.isBlank()) {
                name = item.displayNames.get("en_us");
            }
            if (name == null || name.isBlank()) {
                name = item.displayNames.values().stream().findFirst().orElse(null);
            }
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return item.key == null ? "" : item.key;
    }

    /**
     * Three sources are tried in order: the mean of per-item fractions, then overall bytes, then
     * completed count. Example: items at 1.0, 0.5 and an unfinished one of unknown size give (1.0
     * + 0.5 + 0) / 3 = 0.5. Each item weighs the same whatever its size. Every path but the final
     * 0 passes through lastTotalProgress.
     */
    private float resolveTotalProgress(DlcServerRemoteStatus status) {
        if (status == null) {
            return 0f;
        }
        if (status.items != null && !status.items.isEmpty()) {
            float sum = 0f;
            int count = 0;
            for (DlcServerRemoteItem item : status.items) {
                if (item == null) {
                    continue;
                }
                float progress;
                if (item.totalBytes > 0) {
                    progress = (float) item.downloadedBytes / item.totalBytes;
                } else if (item.done) {
                    progress = 1.0f;
                } else {
                    progress = 0.0f;
                }
                sum += Math.max(0f, Math.min(1f, progress));
                count++;
            }
            if (count > 0) {
                float computed = sum / count;
                float clamped = Math.max(0f, Math.min(1f, computed));
                // Ratchet: a lower reading returns the earlier, higher value.
                lastTotalProgress = Math.max(lastTotalProgress, clamped);
                return lastTotalProgress;
            }
        }
        if (status.totalBytes > 0) {
            float computed = Math.max(0f, Math.min(1f, (float) status.downloadedBytes / status.totalBytes));
            lastTotalProgress = Math.max(lastTotalProgress, computed);
            return lastTotalProgress;
        }
        if (status.totalCount > 0) {
            float computed = Math.max(0f, Math.min(1f, (float) status.completedCount / status.totalCount));
            lastTotalProgress = Math.max(lastTotalProgress, computed);
            return lastTotalProgress;
        }
        return 0f;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // List geometry uses the fixed getListTop rather than the render cursor; each wheel event
        // moves exactly one row, up for a positive amount.
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.field_22790 - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = verticalAmount > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        // With nothing to scroll the event goes to the superclass.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The scroll bar takes left presses first; checkboxes ignore clicks while downloading.
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true;
        }
        if (!downloading) {
            int listTop = getListTop();
            int listBottom = this.field_22790 - 70;
            // The header row holds the select-all box; the hit test includes both edges of the 8
            // px square.
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                int boxX = CHECKBOX_X;
                int boxY = listTop + 1;
                if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelectAll();
                    return true;
                }
            }
            int listStart = listTop + LINE_HEIGHT;
            if (mouseY >= listStart && mouseY < listBottom) {
                // Row from the pointer offset: 37 px below listStart gives row 3, so index
                // scrollIndex + 3. Only the checkbox square reacts, not the name.
                int row = (int) ((mouseY - listStart) / LINE_HEIGHT);
                int index = scrollIndex + row;
                if (index >= 0 && index < items.size()) {
                    int boxX = CHECKBOX_X;
                    int boxY = listStart + row * LINE_HEIGHT + 1;
                    if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        toggleSelection(items.get(index));
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags are handled only after beginScrollDrag has grabbed the thumb.
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Thumb height is proportional to the visible share, at least 12 px, and its position is
     * linear in scrollIndex. Example: track 106, 10 of 25 visible gives a thumb of 42, a travel of
     * 64, and at index 15 of 15 the thumb sits 64 px below the top.
     */
    private void drawScrollBar(class_332 context, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((scrollIndex / (float) maxScroll) * maxTrack);
        context.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * Repeats the geometry of drawScrollBar, so a press hits exactly what was drawn; any layout
     * change must be made in both, and in updateScrollFromDrag.
     */
    private boolean beginScrollDrag(double mouseX, double mouseY) {
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.field_22790 - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = listTop + (int) ((scrollIndex / (float) maxScroll) * maxTrack);
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        // A press on the thumb starts a drag; a press elsewhere on the track jumps there without
        // dragging.
        if (mouseY >= barY && mouseY <= barY + barHeight) {
            draggingScrollBar = true;
            scrollBarDragOffset = (int) mouseY - barY;
            return true;
        }

        // Centres the thumb on the pointer, clamps it to the track, then maps it back: with travel
        // 64 and maxScroll 15, a thumb 32 px down gives round(0.5 * 15) = 8.
        int targetBarY = (int) mouseY - barHeight / 2;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        int newIndex = Math.round(((targetBarY - listTop) / (float) maxTrack) * maxScroll);
        scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
        return true;
    }

    /**
     * Keeps the grab offset, so the thumb moves with the pointer, then uses the same inverse
     * mapping as a track click.
     */
    private void updateScrollFromDrag(double mouseY) {
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.field_22790 - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int targetBarY = (int) mouseY - scrollBarDragOffset;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        int newIndex = Math.round(((targetBarY - listTop) / (float) maxTrack) * maxScroll);
        scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
    }

    private void drawProgressBar(class_332 context, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        context.method_25294(x, y, x + width, y + height, bg);
        // The filled width is truncated: 0.5 of 36 fills 18 px, and 0.99 of 36 fills 35.
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        context.method_25294(x, y, x + filled, y + height, fg);
    }

    private void drawCheckbox(class_332 context, int x, int y, int size, boolean checked) {
        int bg = 0xFF2B2B2B;
        int outline = 0xFF6B6B6B;
        int fill = 0xFF4CAF50;
        // A 1 px outline around a dark inner square; a tick fills a further inset of 2 px.
        context.method_25294(x, y, x + size, y + size, outline);
        context.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, bg);
        if (checked) {
            context.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, fill);
        }
    }

    private int getListTop() {
        // 54 is the render cursor after the title (20 + 18) and the description (+ 16).
        return 54;
    }


    private boolean isAllSelected() {
        return selectedKeys.contains(ALL_MARKER);
    }

    /**
     * All selected becomes an empty set, which handleDownload rejects; any partial selection
     * becomes all.
     */
    private void toggleSelectAll() {
        if (isAllSelected()) {
            selectedKeys.clear();
            return;
        }
        selectedKeys.clear();
        selectedKeys.add(ALL_MARKER);
    }

    private void toggleSelection(DlcServerRemoteItem item) {
        if (item == null || item.key == null || item.key.isBlank()) {
            return;
        }
        // Leaving "all" builds an explicit list of every other keyed item; items sharing the
        // clicked key are left out too.
        if (isAllSelected()) {
            selectedKeys.clear();
            for (DlcServerRemoteItem entry : items) {
                if (entry == null || entry.key == null || entry.key.equals(item.key)) {
                    continue;
                }
                selectedKeys.add(entry.key);
            }
            return;
        }
        if (selectedKeys.contains(item.key)) {
            selectedKeys.remove(item.key);
        } else {
            selectedKeys.add(item.key);
        }
        // Compares the set size with the item count, and when they match the set collapses back to
        // the marker.
        if (!items.isEmpty() && selectedKeys.size() == items.size()) {
            selectedKeys.clear();
            selectedKeys.add(ALL_MARKER);
        }
    }

    private List<String> resolveSelectionKeys() {
        if (isAllSelected()) {
            return List.of();
        }
        // Returns a copy, so the worker thread does not iterate the live set while clicks change
        // it.
        return new ArrayList<>(selectedKeys);
    }
}
