/*
 * Shows the items a server requires, lets the user download one item or all visible items, and
 * uninstalls an item together with the related items it pulls along. method_25426 reloads the
 * notice text, rebuilds the buttons and fetches the list off-thread. Each background result is
 * handed back through class_310.method_1551().execute, and setItems then rebuilds the id index,
 * the visible rows, the reverse dependency map and the widgets. A download first posts a request.
 * It then either finishes at once or starts a poll thread that feeds updateStatus until
 * finishDownload reports the outcome and reloads the list. The downloading flag, activeIds,
 * progressById and batchState are shared between the client thread, the async tasks and the poll
 * thread.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Its fields are written both from background tasks and from the client thread, which is why
 * several of them are volatile or concurrent.
 */
public class DlcServerRequiredManagerScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry serverEntry;

    /**
     * Every item the server returned, including hidden ones, kept so the dependency maps can see
     * items that are never drawn.
     */
    private final java.util.List<DlcServerRequiredItem> allItems = new ArrayList<>();
    /**
     * Only items with a non-blank id that are marked inList and not hidden. Row order here is the
     * draw order and the scroll order.
     */
    private final java.util.List<DlcServerRequiredItem> visibleItems = new ArrayList<>();
    /**
     * Maps each non-blank id to its item across allItems. On a duplicate id, the later item
     * overwrites the earlier one.
     */
    private final java.util.Map<String, DlcServerRequiredItem> index = new HashMap<>();

    /**
     * Reverse dependency edges: a dependency id maps to the ids of items that list it. The whole
     * map is replaced on each setItems.
     */
    private java.util.Map<String, java.util.Set<String>> dependents = new HashMap<>();

    /**
     * Per-row action buttons keyed by item id. They are cleared and recreated on every widget
     * rebuild.
     */
    private final java.util.Map<String, class_4185> entryButtons = new HashMap<>();
    /**
     * Last known download fraction per item id. The poll thread writes it through updateStatus
     * while rendering reads it, hence the concurrent map.
     */
    private final java.util.Map<String, Float> progressById = new ConcurrentHashMap<>();

    private class_4185 applyAllButton;
    private class_4185 backButton;

    /**
     * Progress of an "apply all" batch. Its fields are volatile because the poll thread writes
     * progress while the render pass reads it.
     */
    private static final class InstallState {
        private volatile boolean running;
        private volatile float progress;
    }

    /**
     * Drives the percentage overlay drawn on the apply-all button.
     */
    private final InstallState batchState = new InstallState();

    /**
     * Description lines drawn under the title. Their count also moves the top of the list.
     */
    private java.util.List<String> noticeLines = java.util.List.of();

    private volatile boolean loading;
    /**
     * Blocks a second download from starting while one runs, and keeps the poll loop alive.
     */
    private volatile boolean downloading;
    private volatile DlcServerRequiredStatus status;
    /**
     * Shown under the description when not blank. Setting it pushes the list down by one line plus
     * spacing.
     */
    private volatile String errorText;
    /**
     * Written by the background fetch or request and read on the client thread once the future
     * completes. A null or blank value falls back to the generic translated error.
     */
    private volatile String lastError;
    private volatile Thread pollThread;

    /**
     * Index of the first visible row. It is clamped both in the render pass and in the scroll
     * handler.
     */
    private int scrollIndex;

    /**
     * Ids sent in the running request. Their row buttons show empty text so the progress readout
     * stands alone.
     */
    private java.util.Set<String> activeIds = new java.util.HashSet<>();

    public DlcServerRequiredManagerScreen(class_437 parent, DlcServerEntry serverEntry) {
        super(class_2561.method_43471("dlc_manager.required.manage_title"));
        this.parent = parent;
        this.serverEntry = serverEntry;
    }

    @Override
    protected void method_25426() {
        // The notice is reloaded on every call, so a rebuild picks up changed text.
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc());
        rebuildAllWidgets();
        // Each call refetches the list, including the call made after a resize.
        loadRequiredList();
        // Polling ends while the screen is not shown, so it starts again when a download is still
        // running.
        if (downloading && pollThread != null && !pollThread.isAlive()) {
            startPolling();
        }
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // Re-running method_25426 after the super call rebuilds every widget for the new size and
        // fetches the list again.
        super.method_25410(minecraft, width, height);
        method_25426();
    }

    private void rebuildAllWidgets() {
        // Widgets are cleared before being re-added. entryButtons is cleared with them so it never
        // maps ids to removed buttons.
        method_37067();
        entryButtons.clear();

        int buttonWidth = 140;
        int buttonHeight = 20;
        // The two 140-wide buttons sit 40 px above the bottom, with a 12 px gap around the center.
        // For a width of 400, apply-all spans 54–194 and back spans 206–346.
        int y = this.field_22790 - 40;

        applyAllButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.required.apply_all"),
                b -> applyAll()
        ).method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).method_46431();

        backButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.back"),
                b -> handleBack()
        ).method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight).method_46431();

        method_37063(applyAllButton);
        method_37063(backButton);

        // Row buttons are added last, after the fixed buttons.
        buildEntryButtons();
    }

    private void buildEntryButtons() {
        int buttonWidth = 72;
        int buttonHeight = 16;
        // Row buttons are right-aligned 20 px from the edge, for example x = 308 at width 400.
        // Their y of 0 is replaced every frame by the render pass.
        int x = this.field_22789 - 20 - buttonWidth;

        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || item.id == null || item.id.isBlank()) {
                continue;
            }
            String label = getEntryButtonLabel(item);
            class_4185 button = class_4185.method_46430(
                    class_2561.method_43470(label),
                    b -> onEntryAction(item)
            ).method_46434(x, 0, buttonWidth, buttonHeight).method_46431();
            entryButtons.put(item.id, button);
            method_37063(button);
        }
        // A rebuild can happen mid-download, so the new buttons are brought in line with the
        // running state at once.
        updateEntryButtons();
    }

    private void loadRequiredList() {
        loading = true;
        // The fetch runs off the client thread. The completion hops back through execute so that
        // widget and list changes happen on the client thread.
        CompletableFuture.supplyAsync(this::fetchRequiredList)
                .whenComplete((list, t) -> class_310.method_1551().execute(() -> {
                    loading = false;
                    // list is null both when the fetch threw and when the future itself failed.
                    // The error text then comes from lastError or from the generic translated
                    // message with an empty argument.
                    if (list == null) {
                        if (lastError != null && !lastError.isBlank()) {
                            errorText = lastError;
                        } else {
                            errorText = class_2561.method_43469("dlc_manager.required.error", "").getString();
                        }
                        return;
                    }
                    // A successful load clears any previous error, which also moves the list back
                    // up.
                    errorText = null;
                    setItems(list);
                }));
    }

    private void setItems(java.util.List<DlcServerRequiredItem> list) {
        allItems.clear();
        allItems.addAll(list);
        index.clear();
        visibleItems.clear();

        // Entries with no id are kept in allItems but are left out of the index and the rows.
        for (DlcServerRequiredItem item : allItems) {
            if (item == null || item.id == null || item.id.isBlank()) {
                continue;
            }
            index.put(item.id, item);
            if (item.inList && !item.hidden) {
                visibleItems.add(item);
            }
        }

        // Built from allItems rather than the visible rows, so hidden items still take part in the
        // uninstall cascade.
        dependents = buildDependents(allItems);
        // scrollIndex is not reset here. If the list has shrunk, the render pass clamps it.
        rebuildAllWidgets();
    }

    private java.util.List<DlcServerRequiredItem> fetchRequiredList() {
        try {
            // Cleared before the call so that a stale message from an earlier failure is not
            // shown. An exception with no message leaves it null, which leads to the generic
            // error.
            lastError = null;
            return DlcServerConnection.fetchRequiredList(serverEntry, 8000);
        } catch (Exception ex) {
            lastError = ex.getMessage();
            return null;
        }
    }

    private void onEntryAction(DlcServerRequiredItem item) {
        // Clicks are ignored while any download runs. The buttons are also disabled then.
        if (item == null || downloading) {
            return;
        }
        // The same button toggles: applied items are uninstalled, all others are downloaded alone,
        // outside batch mode.
        if (isApplied(item)) {
            uninstallEntry(item);
            return;
        }
        startDownload(java.util.List.of(item.id), false);
    }

    private void applyAll() {
        if (downloading) {
            return;
        }
        // Every visible id is sent, including items already applied. The button is disabled only
        // when all of them are applied.
        java.util.List<String> ids = new ArrayList<>();
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || item.id == null || item.id.isBlank()) {
                continue;
            }
            ids.add(item.id);
        }
        startDownload(ids, true);
    }

    private void startDownload(java.util.List<String> ids, boolean batch) {
        if (downloading) {
            return;
        }
        // The flag is set before the request is sent, so a second click arriving before the server
        // answers returns early.
        downloading = true;
        activeIds = new java.util.HashSet<>(ids);
        batchState.running = batch;
        batchState.progress = 0f;
        updateEntryButtons();
        // Disables apply-all. In batch mode it also blanks the label so the percentage overlay is
        // readable.
        updateApplyAllButton(batch, true);

        // whenComplete runs off the client thread, so both outcomes are posted back through
        // execute. A null result means the request threw.
        CompletableFuture.supplyAsync(() -> startDownloadRequest(ids))
                .whenComplete((started, t) -> {
                    if (started != null) {
                        class_310.method_1551().execute(() -> {
                            updateStatus(started);
                            // A status that is already finished skips polling and reports right
                            // away.
                            if (started.finished) {
                                finishDownload(started);
                            } else {
                                startPolling();
                            }
                        });
                    } else {
                        class_310.method_1551().execute(() -> {
                            // On failure the flag is dropped here because finishDownload never
                            // runs. The buttons are then restored and the error shown.
                            downloading = false;
                            if (lastError != null && !lastError.isBlank()) {
                                errorText = lastError;
                            } else {
                                errorText = class_2561.method_43469("dlc_manager.required.error", "").getString();
                            }
                            updateEntryButtons();
                            updateApplyAllButton(false, false);
                        });
                    }
                });
    }

    private DlcServerRequiredStatus startDownloadRequest(java.util.List<String> ids) {
        try {
            lastError = null;
            return DlcServerConnection.startRequiredDownload(serverEntry, 8000, ids);
        } catch (Exception ex) {
            lastError = ex.getMessage();
            return null;
        }
    }

    /**
     * No downloading flag guards this path, and failures are swallowed. The list reload after
     * completion is what shows the user the result.
     */
    private void uninstallEntry(DlcServerRequiredItem root) {
        java.util.Set<String> ids = collectUninstallTargets(root);
        CompletableFuture.runAsync(() -> {
            try {
                DlcServerConnection.uninstallRequired(serverEntry, 8000, new ArrayList<>(ids));
            } catch (Exception ignored) {
            }
        }).whenComplete((v, t) -> class_310.method_1551().execute(this::loadRequiredList));
    }

    private void startPolling() {
        // The loop keeps going while downloading is true and this screen is shown. It stops on a
        // finished status, on interrupt, when finishDownload clears the flag, or when the screen is
        // left. A failed fetch returns null and is simply retried after the 200 ms sleep.
        pollThread = new Thread(() -> {
            while (downloading && class_310.method_1551().field_1755 == this) {
                DlcServerRequiredStatus next = fetchStatus();
                if (next != null) {
                    updateStatus(next);
                    if (next.finished) {
                        // The flag is cleared on the poll thread before the hand-off, so the loop
                        // condition fails even if the return were skipped. finishDownload clears
                        // it again on the client thread.
                        downloading = false;
                        class_310.method_1551().execute(() -> finishDownload(next));
                        return;
                    }
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }, "dlc-server-required-poll");
        pollThread.start();
    }

    /**
     * Uses a shorter timeout than the other calls. Any exception becomes null, which the poll loop
     * treats as "try again".
     */
    private DlcServerRequiredStatus fetchStatus() {
        try {
            return DlcServerConnection.fetchRequiredDownloadStatus(serverEntry, 3000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Called from both the client thread and the poll thread. It stores the status, fills per-item
     * fractions and batch progress, and records an error only once the status is finished.
     */
    private void updateStatus(DlcServerRequiredStatus next) {
        status = next;
        if (next == null || next.items == null) {
            return;
        }
        String statusError = next.error;
        for (DlcServerRequiredProgressItem item : next.items) {
            if (item == null || item.id == null) {
                continue;
            }
            // A blank top-level error is replaced by the first non-blank item error, so the shown
            // reason is never empty when some item failed.
            if ((statusError == null || statusError.isBlank())
                    && item.error != null && !item.error.isBlank()) {
                statusError = item.error;
            }
            float progress = 0f;
            // With a known size the fraction is bytes done over total, for example 512 of 2048
            // gives 0.25. An unknown size gives 1 when the item is done and 0 otherwise.
            if (item.totalBytes > 0) {
                progress = (float) item.downloadedBytes / item.totalBytes;
            } else if (item.done) {
                progress = 1f;
            }
            progressById.put(item.id, progress);
        }

        // Bytes are preferred. Without them item counts are used, for example 3 of 4 completed
        // gives 0.75. With neither, progress is 0.
        if (next.totalBytes > 0) {
            batchState.progress = (float) next.downloadedBytes / next.totalBytes;
        } else if (next.totalCount > 0) {
            batchState.progress = (float) next.completedCount / next.totalCount;
        } else {
            batchState.progress = 0f;
        }
        if (next.finished && statusError != null && !statusError.isBlank()) {
            errorText = statusError;
        }
    }

    private void finishDownload(DlcServerRequiredStatus next) {
        // Cleared first so that updateEntryButtons below re-enables the row buttons.
        downloading = false;
        boolean ok = isStatusOk(next);
        String reason = getStatusError(next);

        // The outcome goes to class_370.method_1990: a ready message on success, otherwise the
        // generic error title with the reason as its second line when there is one.
        if (ok) {
            class_370.method_1990(
                    class_310.method_1551().method_1566(),
                    class_370.class_9037.field_47588,
                    class_2561.method_43471("dlc_manager.required.ready"),
                    class_2561.method_43473()
            );
        } else {
            class_370.method_1990(
                    class_310.method_1551().method_1566(),
                    class_370.class_9037.field_47588,
                    class_2561.method_43469("dlc_manager.required.error", ""),
                    reason == null || reason.isBlank() ? class_2561.method_43473() : class_2561.method_43470(reason)
            );
        }
        updateEntryButtons();
        updateApplyAllButton(false, false);
        // activeIds is emptied and the list is reloaded so the applied flags and button labels
        // reflect the server's new state.
        activeIds = new java.util.HashSet<>();
        loadRequiredList();
    }

    /**
     * Null means failure. Any done item with success false fails the whole run. Items that are not
     * done are skipped, and otherwise the top-level success flag decides.
     */
    private boolean isStatusOk(DlcServerRequiredStatus next) {
        if (next == null) {
            return false;
        }
        if (next.items != null) {
            for (DlcServerRequiredProgressItem item : next.items) {
                if (item == null || !item.done) {
                    continue;
                }
                if (!item.success) {
                    return false;
                }
            }
        }
        return next.success;
    }

    /**
     * Picks the top-level error first, then the first non-blank item error, otherwise an empty
     * string.
     */
    private String getStatusError(DlcServerRequiredStatus next) {
        if (next == null) {
            return "";
        }
        if (next.error != null && !next.error.isBlank()) {
            return next.error;
        }
        if (next.items != null) {
            for (DlcServerRequiredProgressItem item : next.items) {
                if (item == null) {
                    continue;
                }
                if (item.error != null && !item.error.isBlank()) {
                    return item.error;
                }
            }
        }
        return "";
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The super call comes first, so text, progress bars and the batch overlay are drawn on
        // top of the widgets.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.field_22789 / 2;
        int y = 20;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        // Layout example with a font height of 9 and two description lines: the title at 20, lines
        // at 38 and 49, then no error and 8 px of padding give listTop 68. At height 240,
        // listBottom is 170, so (170-68)/18 = 5 rows fit.
        y += 18;

        for (String line : getManageDescLines()) {
            guiGraphics.method_25300(this.field_22793, line, centerX, y, 0xC8C8C8);
            y += this.field_22793.field_2000 + 2;
        }

        if (errorText != null && !errorText.isBlank()) {
            y += 4;
            guiGraphics.method_25300(this.field_22793, errorText, centerX, y, 0xE6E6E6);
            y += this.field_22793.field_2000 + 2;
        }

        y += 8;
        // This layout must match getListTop, which the scroll handler uses to compute the same row
        // count.
        int listTop = y;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 18;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);

        int totalLines = visibleItems.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamps after the list shrinks or the window grows, so no empty window is scrolled past
        // the end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < visibleItems.size(); i++) {
            DlcServerRequiredItem item = visibleItems.get(i);
            class_4185 button = item == null ? null : entryButtons.get(item.id);
            // Buttons of off-screen rows are hidden. Visible ones are moved to their row each
            // frame, 2 px above the text.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;

            if (!visible) {
                if (button != null) {
                    button.field_22764 = false;
                }
                continue;
            }
            if (button != null) {
                button.field_22764 = true;
                button.method_46419(rowY - 2);
            }
            class_2561 label = buildEntryLabel(item);
            guiGraphics.method_51439(this.field_22793, label, 20, rowY, 0xE6E6E6, false);
            if (item != null && item.id != null) {
                Float progress = progressById.get(item.id);
                if (progress != null) {
                    drawRightProgress(guiGraphics, rowY, button, progress);
                }
            }

            // Over a row the tooltip is suppressed while the cursor is on that row's button.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight)
                    && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, item, mouseX, mouseY);
            }
            rowY += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
        renderInstallOverlays(guiGraphics);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        int listTop = getListTop();
        int listBottom = this.field_22790 - 70;
        int lineHeight = 18;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleItems.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = vertical > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Adds up the same heights as the render pass. The error line counts as 4 + font height + 2,
     * written as font height + 6.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += getManageDescLines().size() * (this.field_22793.field_2000 + 2);
        if (errorText != null && !errorText.isBlank()) {
            y += this.field_22793.field_2000 + 6;
        }
        y += 8;
        return y;
    }

    private java.util.List<String> getManageDescLines() {
        return noticeLines == null ? java.util.List.of() : noticeLines;
    }

    /**
     * Splits on newline and drops empty pieces, for example "a\n\nb" gives [a, b]. Blank or null
     * text gives an empty list, and text without a newline becomes a single line.
     */
    private java.util.List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            java.util.List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(java.util.List.of(text));
    }

    /**
     * The parent's server info is refreshed before returning. A running poll loop stops by itself
     * because this screen is no longer the current one.
     */
    private void handleBack() {
        if (parent instanceof DlcServerMaLiLibScreen mali) {
            mali.refreshServerInfo();
        }
        class_310.method_1551().method_1507(parent);
    }

    /**
     * Applied items are recolored. Items with a file that still need applying get the translated
     * pending-restart text appended and two formats applied. The name text is passed through
     * DlcTextFormatter.parse.
     */
    private class_2561 buildEntryLabel(DlcServerRequiredItem item) {
        String name = resolveDisplayName(item);
        class_2561 label = DlcTextFormatter.parse(name);
        boolean applied = isApplied(item);
        boolean pending = item != null && item.hasFile && item.needsApply;
        if (applied) {
            label = label.method_27661().method_27692(class_124.field_1060);
        } else if (pending) {
            label = DlcTextFormatter.parse(name + " " + class_2561.method_43471("dlc_manager.required.pending_restart").getString())
                    .method_27661()
                    .method_27695(class_124.field_1060, class_124.field_1056);
        }
        return label;
    }

    private String getEntryButtonLabel(DlcServerRequiredItem item) {
        return isApplied(item)
                ? class_2561.method_43471("dlc_manager.required.uninstall").getString()
                : class_2561.method_43471("dlc_manager.required.download").getString();
    }

    /**
     * During a download every row button is disabled. Rows in the request, or with any recorded
     * progress, show empty text. Afterwards each button is enabled with an uninstall or download
     * label.
     */
    private void updateEntryButtons() {
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || item.id == null) {
                continue;
            }
            class_4185 button = entryButtons.get(item.id);
            if (button == null) {
                continue;
            }
            if (downloading) {
                button.field_22763 = false;
                if (activeIds.contains(item.id) || progressById.containsKey(item.id)) {
                    button.method_25355(class_2561.method_43470(""));
                } else {
                    button.method_25355(class_2561.method_43470(getEntryButtonLabel(item)));
                }
            } else {
                button.field_22763 = true;
                button.method_25355(class_2561.method_43470(getEntryButtonLabel(item)));
            }
        }
        // Apply-all availability depends on the same state, so it is refreshed on every pass.
        updateApplyAllAvailability();
    }

    /**
     * Passing active = false restores the label and clears the batch state. active = true disables
     * the button, and it blanks the label only for a batch.
     */
    private void updateApplyAllButton(boolean batch, boolean active) {
        if (applyAllButton == null) {
            return;
        }
        if (!active) {
            applyAllButton.field_22763 = true;
            applyAllButton.method_25355(class_2561.method_43471("dlc_manager.required.apply_all"));
            batchState.running = false;
            batchState.progress = 0f;
            return;
        }
        applyAllButton.field_22763 = false;
        if (batch) {
            applyAllButton.method_25355(class_2561.method_43470(""));
        }
    }

    private void updateApplyAllAvailability() {
        if (applyAllButton == null) {
            return;
        }
        // Left alone while work is running so that the disabled, blank batch button is not reset
        // mid-download.
        if (downloading || batchState.running) {
            return;
        }
        boolean allApplied = true;
        // An empty visible list leaves allApplied true, so the button is then disabled.
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || !isApplied(item)) {
                allApplied = false;
                break;
            }
        }
        applyAllButton.field_22763 = !allApplied;
        applyAllButton.method_25355(class_2561.method_43471("dlc_manager.required.apply_all"));
    }

    private void renderInstallOverlays(class_332 guiGraphics) {
        if (batchState.running && applyAllButton != null) {
            drawProgressButton(guiGraphics,
                    applyAllButton.method_46426(),
                    applyAllButton.method_46427(),
                    applyAllButton.method_25368(),
                    applyAllButton.method_25364(),
                    batchState.progress);
        }
    }

    /**
     * Progress is clamped to 0–1 before filling. On a 140-wide button, 0.25 fills 35 px and shows
     * "25%" centered.
     */
    private void drawProgressButton(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.method_25294(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.method_25294(x, y, x + filled, y + height, fg);
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
        String label = percent + "%";
        int textX = x + (width - this.field_22793.method_1727(label)) / 2;
        int textY = y + (height - this.field_22793.field_2000) / 2 + 1;
        guiGraphics.method_51433(this.field_22793, label, textX, textY, 0xFFFFFF, false);
    }

    private void drawRightProgress(class_332 guiGraphics, int rowY, class_4185 button, float progress) {
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
        String progressText = percent + "%";
        int textWidth = this.field_22793.method_1727(progressText);
        // The width of "100%" is reserved so the bar does not shift as the digits change. The text
        // is right-aligned inside that box.
        int percentBoxWidth = this.field_22793.method_1727("100%");
        int barWidth = 36;
        int barHeight = 6;

        // Placed 6 px left of the row button, or 18 px from the edge without one. With the button
        // at 308 and a box width of 24, the text ends at 302, the box starts at 278, and the
        // 36-wide bar spans 236–272.
        int percentRight = button != null ? button.method_46426() - 6 : this.field_22789 - 18;
        int percentLeft = percentRight - percentBoxWidth;
        int barRight = percentLeft - 6;
        int barLeft = barRight - barWidth;

        int barY = rowY + 2;
        drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
        guiGraphics.method_51433(this.field_22793, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
    }

    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.method_25294(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.method_25294(x, y, x + filled, y + height, fg);
    }

    private void renderTooltip(class_332 guiGraphics, DlcServerRequiredItem item, int mouseX, int mouseY) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return;
        }
        String tip = resolveTip(item);
        if (tip == null || tip.isBlank()) {
            return;
        }
        // Wraps to 260 px, or to the screen width minus 40 when that is narrower.
        int maxWidth = Math.min(260, this.field_22789 - 40);
        java.util.List<class_5481> lines =
                DlcTextFormatter.splitMultiline(this.field_22793, tip, maxWidth);
        guiGraphics.method_51447(this.field_22793, lines, mouseX, mouseY);
    }

    /**
     * Tries the current language, then "en_us", then whatever value the map yields first. That
     * last value may itself be blank, in which case no tooltip is drawn.
     */
    private String resolveTip(DlcServerRequiredItem item) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return "";
        }
        String lang = class_310.method_1551().field_1690.field_1883;
        String value = item.tips.get(lang);
        if (value != null && !value.isBlank()) {
            return value;
        }
        value = item.tips.get("en_us");
        if (value != null && !value.isBlank()) {
            return value;
        }
        return item.tips.values().stream().findFirst().orElse("");
    }

    private boolean isApplied(DlcServerRequiredItem item) {
        return item != null && item.applied;
    }

    /**
     * Falls back from the localized names to "en_us", then to name, then to id, and finally to an
     * empty string.
     */
    private String resolveDisplayName(DlcServerRequiredItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames != null) {
            String lang = class_310.method_1551().method_1526().method_4669();
            String value = item.displayNames.get(lang);
            if (value != null && !value.isBlank()) {
                return value;
            }
            value = item.displayNames.get("en_us");
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return item.id == null ? "" : item.id;
    }

    private boolean isMouseOverRow(int mouseX, int mouseY, int y, int height) {
        // Both bounds are inclusive, so the last pixel of a row also counts as the first pixel of
        // the next row.
        return mouseX >= 16 && mouseX <= this.field_22789 - 16 && mouseY >= y && mouseY <= y + height;
    }

    private boolean isMouseOverButton(class_4185 button, int mouseX, int mouseY) {
        return button != null && button.field_22764 && button.method_25405(mouseX, mouseY);
    }

    /**
     * Nothing is drawn when all rows fit. The thumb is proportional with a 12 px minimum. For
     * example, a 102 px track with 5 of 10 rows gives a 51 px thumb, which sits 51 px down when
     * scrollIndex is at maxScroll 5.
     */
    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * Inverts the dependency lists. For example, if A depends on B, the map holds B → {A}.
     */
    private java.util.Map<String, java.util.Set<String>> buildDependents(java.util.List<DlcServerRequiredItem> entries) {
        java.util.Map<String, java.util.Set<String>> map = new HashMap<>();
        for (DlcServerRequiredItem entry : entries) {
            if (entry == null || entry.id == null) {
                continue;
            }
            for (String dep : entry.dependencies) {
                if (dep == null || dep.isBlank()) {
                    continue;
                }
                map.computeIfAbsent(dep, key -> new java.util.HashSet<>()).add(entry.id);
            }
        }
        return map;
    }

    /**
     * Breadth-first walk from the root. Dependents of a removed item are queued, because they
     * would lose what they need. Its dependencies are queued only when no other enabled item
     * outside the removal set still needs them. For example, if A and C both depend on B and C is
     * applied, removing A keeps B, while removing B also removes A and C.
     */
    private java.util.Set<String> collectUninstallTargets(DlcServerRequiredItem root) {
        java.util.Set<String> remove = new java.util.HashSet<>();
        if (root == null || root.id == null) {
            return remove;
        }
        java.util.ArrayDeque<String> queue = new java.util.ArrayDeque<>();
        queue.add(root.id);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            // Skips ids already taken, which also stops cycles in the dependency data.
            if (!remove.add(id)) {
                continue;
            }
            DlcServerRequiredItem entry = index.get(id);
            if (entry == null) {
                continue;
            }
            for (String depId : entry.dependencies) {
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcServerRequiredItem depEntry = index.get(depId);
                // Dependencies that are neither applied nor downloaded are not taken. Ids missing
                // from the index still are.
                if (depEntry != null && !isEnabled(depEntry)) {
                    continue;
                }
                // Checked when the id is queued against the removal set as it stands then, so the
                // result can depend on the order of the walk.
                if (!hasOtherDependents(depId, remove)) {
                    queue.add(depId);
                }
            }
            java.util.Set<String> ups = dependents.get(id);
            if (ups == null) {
                continue;
            }
            for (String up : ups) {
                if (remove.contains(up)) {
                    continue;
                }
                DlcServerRequiredItem upEntry = index.get(up);
                if (upEntry != null && !isEnabled(upEntry)) {
                    continue;
                }
                queue.add(up);
            }
        }
        return remove;
    }

    /**
     * True only for a dependent that is outside the removal set, present in the index and enabled.
     * Unknown ids do not count.
     */
    private boolean hasOtherDependents(String id, java.util.Set<String> removing) {
        java.util.Set<String> deps = dependents.get(id);
        if (deps == null || deps.isEmpty()) {
            return false;
        }
        for (String dep : deps) {
            if (removing.contains(dep)) {
                continue;
            }
            DlcServerRequiredItem entry = index.get(dep);
            if (entry != null && isEnabled(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An item counts once it is applied or has a downloaded file, even if that file is not applied
     * yet.
     */
    private boolean isEnabled(DlcServerRequiredItem item) {
        return item != null && (item.applied || item.hasFile);
    }
}
