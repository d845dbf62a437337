/*
 * Shows a list of required entries, downloads the ones whose files are missing, and then copies
 * the files into their target folders. method_25426 starts detectEntries on a background thread.
 * That method splits the entries into downloadQueue and applyQueue, then fills displayList back
 * through execute. The download button runs startDownload, which runs downloadAll and then
 * applyAll. downloadAll downloads either one by one or through a thread pool via runDownloadBatch
 * and downloadEntry, and gives failures one extra pass. applyAll copies the files, optionally
 * applies update packages, and ends by handing a restart screen or this.parent to method_1507.
 * Worker threads and method_25394 share volatile flags and concurrent maps, and progress is tagged
 * with attempt ids so a superseded attempt cannot overwrite a newer one.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * One instance covers one detect, download and apply run over the entries it was built with.
 * Follow-up screens for update results or new downloads are separate instances.
 */
public class DlcRequiredDownloadScreen extends class_437 {
    /**
     * A download must run at least this long, measured from markDownloadStart, before
     * shouldShowSwitch lets the switch control appear.
     */
    private static final long SWITCH_DELAY_MS = 20000L;
    /**
     * Side length in pixels of the square switch control. drawSwitchButton and both hit tests in
     * handleSwitchClick use it, so drawing and clicking stay in step.
     */
    private static final int SWITCH_BUTTON_SIZE = 8;
    /**
     * Gap between the switch control and its progress bar. In sequential mode the bar starts at
     * centerX - 120, so the control starts at centerX - 120 - 4 - 8 = centerX - 132.
     */
    private static final int SWITCH_BUTTON_PAD = 4;

    /**
     * Signals a user cancel. Because it extends IOException it passes through the same throws
     * clauses, but downloadEntry and runDownloadBatch single it out and set cancelRequested
     * instead of counting a failure.
     */
    private static final class DownloadCanceledException extends IOException {
        private DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Stored as lastError when a switch request aborts a candidate, so isSwitchException can tell
     * a switch from a real failure, even when it arrives as a cause.
     */
    private static final class DownloadSwitchException extends IOException {
        private DownloadSwitchException(String message) {
            super(message);
        }
    }

    /**
     * Handed to method_1507 on skip, when there is nothing to do, or when the restart prompt is
     * declined. It is also passed on to every follow-up screen.
     */
    private final class_437 parent;
    /**
     * Never null after construction. detectEntries skips null items and those whose isInList is
     * false.
     */
    private final List<DlcRequiredEntry> entries;
    /**
     * Entries that are missing a file or still need applying. The list is refilled only inside
     * detectEntries' execute callback, and the drawing, scroll and click code index into it.
     */
    private final List<DlcRequiredEntry> displayList = new ArrayList<>();
    /**
     * Entries detectEntries found no file for. startDownload seeds progress from it, and
     * downloadAll walks it in this order.
     */
    private final List<DlcRequiredEntry> downloadQueue = new ArrayList<>();
    /**
     * Every listed entry, not just the missing ones. ensureAllRequiredReady, applyAll and
     * hasUpdatePackageTargets all walk it.
     */
    private final List<DlcRequiredEntry> applyQueue = new ArrayList<>();
    /**
     * Read once in the constructor. When set, the download button is centered, the skip button
     * gets false in both fields, and method_25422 returns false.
     */
    private final boolean forceRequired;
    /**
     * Decides at the end of applyAll between a screen with only a restart button and a class_410
     * prompt that also offers a later option.
     */
    private final boolean forceRestartRequired;
    /**
     * Set by detectEntries when any apply target lies under the dlc root's "update" folder;
     * applyAll then runs DlcUpdateService.
     */
    private boolean updatePackageRequired;

    /**
     * Clamped to at least 1. A value of 1 selects the sequential path with one large bar and
     * statusText; anything higher uses a thread pool and a bar on each row.
     */
    private final int maxConcurrentDownloads;
    /**
     * Number of tries per candidate URL before downloadEntry moves to the next candidate.
     */
    private final int maxRetry;
    /**
     * openDownload uses this as the connect timeout and taskTimeoutMs as the read timeout.
     */
    private final int connectTimeoutMs;
    private final int taskTimeoutMs;
    /**
     * Progress from 0 to 1 for each progressKey. initProgressMap seeds every queued entry with 0,
     * so getTotalProgress averages over the whole queue rather than only the started entries.
     */
    private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();
    /**
     * The newest attempt id per key. setEntryProgress drops updates carrying any other id.
     */
    private final Map<String, Integer> attemptByKey = new ConcurrentHashMap<>();
    /**
     * Shared source of attempt ids. incrementAndGet makes the first id 1, so an attemptId of 0 in
     * downloadEntry means no attempt began.
     */
    private final AtomicInteger attemptCounter = new AtomicInteger();
    /**
     * Start time of the running attempt for each key. downloadEntry's finally removes it, which
     * also hides that entry's switch control.
     */
    private final Map<String, Long> downloadStartByKey = new ConcurrentHashMap<>();
    /**
     * Keys whose switch control was clicked. The cancel check passed to
     * DlcDownloadService.download polls this set and aborts the current candidate when a key is
     * present.
     */
    private final Set<String> switchRequested = ConcurrentHashMap.newKeySet();
    /**
     * Set only in sequential mode and cleared in downloadEntry's finally. It locates the single
     * switch control next to the large bar.
     */
    private volatile DlcRequiredEntry activeDownloadEntry;

    private class_4185 downloadButton;
    private class_4185 skipButton;

    /**
     * Starts true so the first frame already draws the detecting line and getListTop leaves room
     * for it.
     */
    private volatile boolean detecting = true;
    private volatile boolean downloading;
    private volatile boolean cancelRequested;
    private volatile String statusText;
    private volatile String errorText;
    /**
     * Used to build "n of total" status text, as completedCount + 1, and as the divisor in
     * getTotalProgress.
     */
    private volatile int totalCount;
    private volatile int completedCount;
    /**
     * Written by setEntryProgress only in sequential mode, where the large bar shows it.
     */
    private volatile float currentProgress;
    /**
     * Becomes true once a file has been fetched and verified. applyAll starts didApply from it, so
     * any fresh download leads to a restart screen.
     */
    private volatile boolean downloadedAny;
    /**
     * First visible row of the list. method_25394 and method_25401 both clamp it to the current
     * maximum scroll.
     */
    private int scrollIndex;
    private List<String> noticeLines = List.of();

    /**
     * A null list becomes empty, which makes method_25426 hand parent to method_1507 straight
     * away. Config values are clamped, so a configured 0 for concurrent downloads becomes 1 and
     * selects the sequential path.
     */
    public DlcRequiredDownloadScreen(class_437 parent, List<DlcRequiredEntry> entries) {
        super(class_2561.method_43471("dlc_manager.required.title"));
        this.parent = parent;
        this.entries = entries == null ? List.of() : entries;
        this.forceRequired = DlcRequiredManager.hasForceMarker();
        this.forceRestartRequired = DlcRequiredManager.hasForceRestartMarker();
        this.maxConcurrentDownloads = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
        this.maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
        this.connectTimeoutMs = Math.max(1, DlcPathConfig.getConnectTimeoutMs());
        this.taskTimeoutMs = Math.max(1, DlcPathConfig.getTaskTimeoutMs());
    }

    /**
     * Runs again on each re-layout. While idle it restarts detection; while downloading it
     * rebuilds the buttons with the running state carried over.
     */
    @Override
    protected void method_25426() {
        if (this.entries.isEmpty()) {
            class_310.method_1551().method_1507(this.parent);
            return;
        }
        int buttonWidth = 140;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;
        // Kept so a re-run during a download can copy the old button's label and enabled state
        // onto the new one.
        class_4185 previousDownload = this.downloadButton;
        // With a width of 400, the forced layout puts the button alone at 200 - 70 = 130.
        // Otherwise it goes at 200 - 140 - 6 = 54, mirroring the skip button at 206.
        int downloadX = this.forceRequired
                ? this.field_22789 / 2 - buttonWidth / 2
                : this.field_22789 / 2 - buttonWidth - 6;
        this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.download"),
                        button -> handleDownloadButton())
                .method_46434(downloadX, y, buttonWidth, buttonHeight)
                .method_46431();
        // Both fields stay false until detectEntries' callback sets them, so the button cannot
        // start a download before the queues exist.
        this.downloadButton.field_22763 = false;
        this.downloadButton.field_22764 = false;

        // Records both prompted and skipped with DlcRequiredManager before handing parent to
        // method_1767.
        this.skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.skip"), button -> {
                    DlcRequiredManager.markPrompted();
                    DlcRequiredManager.markSkipped();
                    class_310.method_1551().method_1507(this.parent);
                })
                .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
                .method_46431();
        this.skipButton.field_22764 = !this.forceRequired;
        this.skipButton.field_22763 = !this.forceRequired;

        method_37063(this.downloadButton);
        method_37063(this.skipButton);
        // A resize re-runs init: mid-download the new buttons keep the download's state and nothing is detected anew
        if (this.downloading) {
            this.downloadButton.field_22764 = true;
            this.downloadButton.field_22763 = previousDownload.field_22763;
            this.downloadButton.method_25355(previousDownload.method_25369());
            if (!this.forceRequired) {
                this.skipButton.field_22763 = false;
            }
            return;
        }

        // Notice lines come from DlcRequiredNotice and are appended after the translated
        // description in getDescLines.
        this.noticeLines = splitLines(DlcRequiredNotice.load().resolveDownloadDesc());
        this.detecting = true;
        this.statusText = class_2561.method_43471("dlc_manager.required.preparing").getString();
        // Detection runs off this thread because resolveFileName may query the remote clients and
        // the scan lists directories.
        new Thread(this::detectEntries, "dlc-required-detect").start();
    }

    /**
     * Stacks the title, description, optional force notice and detecting line from y = 20. It then
     * draws the scrollable list and, at height - 70, either the download status or the error text.
     * getListTop repeats this stacking, so the two must change together.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = 20;
        guiGraphics.method_27534(this.field_22793, method_25440(), centerX, y, 0xFFFFFF);
        y += 18;

        // Each line advances by the font height + 2. getListTop uses the same step, so the click
        // hit tests line up with the drawn rows.
        for (String line : getDescLines()) {
            guiGraphics.method_25300(this.field_22793, line, centerX, y, 0xC8C8C8);
            y += this.field_22793.field_2000 + 2;
        }
        if (this.forceRequired) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.required.force_notice"), centerX, y, 0xFFAA55);
            y += this.field_22793.field_2000 + 2;
        }

        y += 6;
        if (this.detecting && !this.downloading) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.required.detecting"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        // With a height of 240 and a list top of 80, the list ends at 170 and shows (170 - 80) /
        // 10 = 9 rows. At least one row is always shown.
        int listTop = y;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = this.displayList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The list can shrink, or the window can change size, between frames, so the index is
        // pulled back into range before rows are drawn.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            DlcRequiredEntry entry = this.displayList.get(i);
            String name = entry.resolveDisplayName();
            guiGraphics.method_51439(this.field_22793, DlcTextFormatter.parse("- " + name), 24, y, 0xE6E6E6, false);
            // In sequential download mode the rows show no percentage, because the large bar at
            // the bottom carries it.
            if (!this.downloading || this.maxConcurrentDownloads > 1) {
                String key = progressKey(entry);
                // Outside a download, and for rows not in progressByKey such as entries that only
                // need applying, getCompletedProgress gives 1.0 when the file exists. Otherwise it
                // gives null and no bar is drawn.
                Float progress = this.downloading ? this.progressByKey.get(key) : null;
                if (progress == null) {
                    progress = getCompletedProgress(entry);
                }
                if (progress != null) {
                    // The value is clamped, then rounded: a progress of 0.456 shows as 46%.
                    int percent = Math.round(Math.max(0.0f, Math.min(1.0f, progress)) * 100.0f);
                    String progressText = percent + "%";
                    int textWidth = this.field_22793.method_1727(progressText);
                    // The percentage slot is always as wide as "100%", so bars line up whatever
                    // value each row shows.
                    int percentBoxWidth = this.field_22793.method_1727("100%");
                    int barWidth = 36;
                    int barHeight = 6;
                    // Laid out from the right edge: with a width of 400, the slot ends at 382, the
                    // bar ends 6 pixels before the slot, and the bar starts 36 pixels before that.
                    // handleSwitchClick repeats the same arithmetic.
                    int percentRight = this.field_22789 - 18;
                    int percentLeft = percentRight - percentBoxWidth;
                    int barRight = percentLeft - 6;
                    int barLeft = barRight - barWidth;
                    int barY = y + 2;
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
                    if (shouldShowSwitch(key, entry, progress)) {
                        int switchRight = barLeft - SWITCH_BUTTON_PAD;
                        int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
                        int switchTop = barY - 1;
                        drawSwitchButton(guiGraphics, switchLeft, switchTop);
                    }
                    // The text is right-aligned inside the fixed slot.
                    guiGraphics.method_51433(this.field_22793, progressText, percentRight - textWidth, y, 0xC8C8C8, false);
                }
            }
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        if (this.downloading) {
            y = this.field_22790 - 70;
            // In sequential mode, statusText shows which entry and count is running, and
            // currentProgress fills the large bar.
            if (this.maxConcurrentDownloads <= 1) {
                String status = this.statusText == null ? "" : this.statusText;
                guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(status), centerX, y, 0xE6E6E6);
                y += 12;
                DlcRequiredEntry activeEntry = this.activeDownloadEntry;
                String activeKey = activeEntry == null ? null : progressKey(activeEntry);
                // The control sits left of the 240-wide bar, one pixel above it. handleSwitchClick
                // recomputes this top as height - 70 + 12 - 1.
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, this.currentProgress)) {
                    int barLeft = centerX - 120;
                    int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
                    int switchTop = y - 1;
                    drawSwitchButton(guiGraphics, switchLeft, switchTop);
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.currentProgress);
                int percent = Math.round(Math.max(0.0f, Math.min(1.0f, this.currentProgress)) * 100.0f);
                guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 10, 0xC8C8C8);
            } else {
                // In pool mode, a fixed label and the average from getTotalProgress replace the
                // per-entry status.
                String status = class_2561.method_43471("dlc_manager.required.downloading_multi").getString();
                guiGraphics.method_25300(this.field_22793, status, centerX, y, 0xE6E6E6);
                y += 12;
                float totalProgress = getTotalProgress();
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
                int percent = Math.round(Math.max(0.0f, Math.min(1.0f, totalProgress)) * 100.0f);
                guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 10, 0xC8C8C8);
            }
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            y = this.field_22790 - 70;
            guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(this.errorText), centerX, y, 0xFF6B6B);
        }
    }

    /**
     * Moves one row per wheel event whatever the delta's size; a positive deltaY scrolls up. The
     * bounds are rebuilt from getListTop so they match the drawn list.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        int listTop = getListTop();
        int listBottom = this.field_22790 - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = this.displayList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // When every row fits there is nothing to scroll, so the event goes to the default
        // handling.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, deltaX, deltaY);
        }
        int step = deltaY > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    /**
     * While downloading, a click on a visible switch control is consumed here before the default
     * handling sees it.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (this.downloading && handleSwitchClick(mouseX, mouseY)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Returns false when forced, so the screen cannot be left this way.
     */
    @Override
    public boolean method_25422() {
        return !this.forceRequired;
    }

    /**
     * Runs on the detect thread. It works out each listed entry's file name, checks the required
     * folder, and sorts the entries: missing entries go to both the download and display lists,
     * and present entries needing apply go to display only. Every listed entry is an apply
     * candidate.
     */
    private void detectEntries() {
        List<DlcRequiredEntry> missingOrApply = new ArrayList<>();
        List<DlcRequiredEntry> download = new ArrayList<>();
        List<DlcRequiredEntry> applyCandidates = new ArrayList<>();
        for (DlcRequiredEntry entry : this.entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            applyCandidates.add(entry);
            String fileName = entry.getRequiredFileName();
            // Names that Json5Util treats as JSON-like are dropped, so a config file is never
            // taken for the entry's payload.
            if (isConfigFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null || fileName.isBlank()) {
                // resolveFileName may call the CurseForge and Modrinth clients, and its result is
                // filtered the same way again below.
                fileName = resolveFileName(entry);
            }
            if (isConfigFileName(fileName)) {
                fileName = null;
            }
            // A ".part" name is a partial download and must not count as present.
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            // Stored even when null, so later steps start from this result.
            entry.setResolvedFileName(fileName);

            boolean hasFile = fileName != null
                    && entry.resolveRequiredPath(fileName) != null
                    && Files.exists(entry.resolveRequiredPath(fileName))
                    && !isTempFileName(fileName);
            // Only when no name was found at all is the folder scanned for base.*. The first match
            // that is neither config nor ".part" is taken; DirectoryStream order is not specified,
            // so with several matches the choice is not fixed.
            if (!hasFile && fileName == null) {
                String base = entry.getBaseName();
                if (base != null && !base.isBlank() && entry.getRequiredDir() != null) {
                    try (var stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
                        for (Path file : stream) {
                            if (isConfigFile(entry, file)) {
                                continue;
                            }
                            fileName = file.getFileName().toString();
                            if (isTempFileName(fileName)) {
                                continue;
                            }
                            entry.setResolvedFileName(fileName);
                            hasFile = true;
                            break;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }

            if (!hasFile) {
                download.add(entry);
                missingOrApply.add(entry);
                continue;
            }

            // A present file still appears in the list when DlcRequiredManager reports it needs
            // applying.
            if (DlcRequiredManager.entryNeedsApply(entry)) {
                missingOrApply.add(entry);
            }
            // Records the found name with DlcRequiredManager for this entry.
            if (fileName != null && !fileName.isBlank()) {
                DlcRequiredManager.ensureFileNameKey(entry, fileName);
            }
        }

        // Both queues are replaced rather than appended, so a second detection after a re-layout
        // does not duplicate entries.
        this.downloadQueue.clear();
        this.downloadQueue.addAll(download);
        this.applyQueue.clear();
        this.applyQueue.addAll(applyCandidates);
        this.updatePackageRequired = hasUpdatePackageTargets(this.applyQueue);
        this.detecting = false;
        this.statusText = class_2561.method_43471("dlc_manager.required.ready").getString();
        this.scrollIndex = 0;

        // The list swap and the button enable are queued through execute.
        class_310.method_1551().execute(() -> {
            // The render thread reads this list, so it is refilled there
            this.displayList.clear();
            this.displayList.addAll(missingOrApply);
            // applyQueue holds every listed entry; nothing to do is nothing missing or to apply
            if (this.downloadQueue.isEmpty() && this.displayList.isEmpty()) {
                class_310.method_1551().method_1507(this.parent);
                return;
            }
            // The button may be null if the callback runs before any layout created it.
            if (this.downloadButton != null) {
                this.downloadButton.field_22764 = true;
                this.downloadButton.field_22763 = true;
            }
        });
    }

    /**
     * Repeats method_25394's stacking without drawing. With two description lines and a font
     * height of 9: 38 + 2 × 11 = 60, + 6 = 66, and + 12 while detecting gives 78.
     */
    private int getListTop() {
        int y = 38;
        y += getDescLines().size() * (this.field_22793.field_2000 + 2);
        if (this.forceRequired) {
            y += this.field_22793.field_2000 + 2;
        }
        y += 6;
        if (this.detecting && !this.downloading) {
            y += 12;
        }
        return y;
    }

    /**
     * Rebuilt on every call from the translation plus the notice lines, so it follows a language
     * change.
     */
    private List<String> getDescLines() {
        List<String> lines = new ArrayList<>();
        lines.addAll(splitLines(class_2561.method_43471("dlc_manager.required.desc").getString()));
        if (!this.noticeLines.isEmpty()) {
            lines.addAll(this.noticeLines);
        }
        return lines;
    }

    /**
     * Returns a mutable list with empty segments dropped: "a\n\nb" gives [a, b]. Blank or null
     * text gives an empty list, and text without newlines gives a one-item list.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    /**
     * The same button starts a run or, while downloading, asks for cancel.
     */
    private void handleDownloadButton() {
        if (this.downloading) {
            requestCancel();
            return;
        }
        startDownload();
    }

    /**
     * Only sets the flag. Workers see it through checkCanceled and the cancel check given to
     * DlcDownloadService.download. The buttons stay disabled until downloadAll's cancel branch
     * re-enables them.
     */
    private void requestCancel() {
        if (!this.downloading || this.cancelRequested) {
            return;
        }
        this.cancelRequested = true;
        this.statusText = class_2561.method_43471("dlc_manager.required.canceling").getString();
        this.downloadButton.field_22763 = false;
        if (!this.forceRequired) {
            this.skipButton.field_22763 = false;
        }
    }

    private void updateDownloadButtonLabel(boolean isDownloading) {
        if (this.downloadButton == null) {
            return;
        }
        this.downloadButton.method_25355(class_2561.method_43471(isDownloading
                ? "dlc_manager.required.cancel"
                : "dlc_manager.required.download"));
    }

    /**
     * Resets the run state and switches the label to cancel. With nothing queued it goes straight
     * to applyAll on a separate thread; otherwise downloadAll runs on its own thread.
     */
    private void startDownload() {
        if (this.downloading) {
            return;
        }
        this.downloading = true;
        this.cancelRequested = false;
        this.errorText = null;
        this.downloadedAny = false;
        updateDownloadButtonLabel(true);
        this.downloadButton.field_22763 = true;
        if (!this.forceRequired) {
            this.skipButton.field_22763 = false;
        }
        // Clears all per-key maps and seeds queued keys with 0 before any worker starts.
        initProgressMap(this.downloadQueue);
        if (this.downloadQueue.isEmpty()) {
            // applyAll may copy files and run updates, so it is kept off the calling thread even
            // when nothing is downloaded.
            new Thread(() -> {
                try {
                    class_310.method_1551().execute(() -> {
                        updateDownloadButtonLabel(false);
                        this.downloadButton.field_22763 = false;
                    });
                    applyAll();
                } catch (Exception e) {
                    this.errorText = class_2561.method_43469("dlc_manager.required.error", e.getMessage()).getString();
                    class_310.method_1551().execute(() -> {
                        updateDownloadButtonLabel(false);
                        this.downloadButton.field_22763 = true;
                        if (!this.forceRequired) {
                            this.skipButton.field_22763 = true;
                        }
                    });
                } finally {
                    // Runs whether apply succeeded or threw, so the run always ends.
                    this.downloading = false;
                }
            }, "dlc-required-apply").start();
            return;
        }
        new Thread(this::downloadAll, "dlc-required-download").start();
    }

    /**
     * Runs the queue once, gives the failures one more batch, and applies only when nothing
     * failed. A cancel between passes stops the run and re-enables the buttons.
     */
    private void downloadAll() {
        // A copy, so the batch does not iterate the queue itself.
        List<DlcRequiredEntry> pending = new ArrayList<>(this.downloadQueue);
        this.totalCount = pending.size();
        this.completedCount = 0;

        List<DlcRequiredEntry> failed = runDownloadBatch(pending);

        if (this.cancelRequested) {
            this.downloading = false;
            this.statusText = class_2561.method_43471("dlc_manager.required.canceled").getString();
            class_310.method_1551().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.field_22763 = true;
                if (!this.forceRequired) {
                    this.skipButton.field_22763 = true;
                }
            });
            return;
        }

        // completedCount is not reset, so the "n of total" status keeps counting through the retry
        // pass.
        if (!failed.isEmpty()) {
            failed = runDownloadBatch(failed);
        }

        if (this.cancelRequested) {
            this.downloading = false;
            this.statusText = class_2561.method_43471("dlc_manager.required.canceled").getString();
            class_310.method_1551().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.field_22763 = true;
                if (!this.forceRequired) {
                    this.skipButton.field_22763 = true;
                }
            });
            return;
        }

        // The errorText from the last failure stays visible, because this branch does not clear
        // it.
        if (!failed.isEmpty()) {
            this.downloading = false;
            class_310.method_1551().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.field_22763 = true;
                if (!this.forceRequired) {
                    this.skipButton.field_22763 = true;
                }
            });
            return;
        }

        // Every queued key is forced to 1.0 so the bar reads 100% during apply. It reuses the
        // key's current attempt id, or makes a new one, so setEntryProgress accepts the write.
        for (DlcRequiredEntry entry : this.downloadQueue) {
            String key = progressKey(entry);
            Integer active = this.attemptByKey.get(key);
            int attemptId = active == null ? this.attemptCounter.incrementAndGet() : active;
            this.attemptByKey.put(key, attemptId);
            setEntryProgress(key, attemptId, 1.0f);
        }
        this.errorText = null;

        // The buttons get false first, so nothing can be clicked while applyAll runs.
        try {
            class_310.method_1551().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.field_22763 = false;
            });
            applyAll();
        } catch (Exception e) {
            this.errorText = class_2561.method_43469("dlc_manager.required.error", e.getMessage()).getString();
            this.downloading = false;
            class_310.method_1551().execute(() -> {
                updateDownloadButtonLabel(false);
                this.downloadButton.field_22763 = true;
                if (!this.forceRequired) {
                    this.skipButton.field_22763 = true;
                }
            });
            return;
        }

        this.downloading = false;
    }

    /**
     * Returns the entries that failed. A cancel stops the batch early and returns only failures
     * seen so far, while cancelRequested tells the caller why.
     */
    private List<DlcRequiredEntry> runDownloadBatch(List<DlcRequiredEntry> pending) {
        List<DlcRequiredEntry> failed = new ArrayList<>();
        if (pending.isEmpty()) {
            return failed;
        }
        if (this.cancelRequested) {
            return failed;
        }

        // Sequential path: one entry at a time on this thread, with statusText updated before each
        // entry.
        if (this.maxConcurrentDownloads <= 1) {
            for (DlcRequiredEntry entry : pending) {
                if (this.cancelRequested) {
                    break;
                }
                // With completedCount at 2 and 5 queued, the status names the entry and shows 3 of
                // 5.
                this.statusText = class_2561.method_43469("dlc_manager.required.downloading", entry.resolveDisplayName(),
                        this.completedCount + 1, this.totalCount).getString();
                try {
                    downloadEntry(entry);
                    this.completedCount++;
                    if (this.cancelRequested) {
                        break;
                    }
                } catch (Exception e) {
                    if (e instanceof DownloadCanceledException) {
                        this.cancelRequested = true;
                        break;
                    }
                    failed.add(entry);
                    this.errorText = class_2561.method_43469("dlc_manager.required.error", e.getMessage()).getString();
                }
            }
            return failed;
        }

        // Pool path: each entry runs in a worker, and downloadEntryWithResult turns exceptions
        // into DownloadResult values.
        ExecutorService executor = Executors.newFixedThreadPool(this.maxConcurrentDownloads);
        ExecutorCompletionService<DownloadResult> completion = new ExecutorCompletionService<>(executor);
        for (DlcRequiredEntry entry : pending) {
            completion.submit(() -> downloadEntryWithResult(entry));
        }

        // take returns tasks in completion order, not submission order. The loop waits for one
        // result per submitted entry unless a cancel breaks it.
        for (int i = 0; i < pending.size(); i++) {
            try {
                Future<DownloadResult> future = completion.take();
                DownloadResult result = future.get();
                if (result.canceled) {
                    this.cancelRequested = true;
                } else if (result.success) {
                    this.completedCount++;
                } else {
                    failed.add(result.entry);
                    if (result.error != null) {
                        this.errorText = class_2561.method_43469("dlc_manager.required.error", result.error.getMessage()).getString();
                    }
                }
            } catch (Exception e) {
                if (e instanceof DownloadCanceledException) {
                    this.cancelRequested = true;
                } else {
                    this.errorText = class_2561.method_43469("dlc_manager.required.error", e.getMessage()).getString();
                    failed.add(pending.get(i));
                }
            }
            if (this.cancelRequested) {
                break;
            }
        }

        // shutdownNow interrupts workers still running after a cancel break.
        executor.shutdownNow();
        return failed;
    }

    /**
     * Wraps downloadEntry so a pool task never throws; a cancel and a plain error are kept apart
     * in the result.
     */
    private DownloadResult downloadEntryWithResult(DlcRequiredEntry entry) {
        try {
            downloadEntry(entry);
            return new DownloadResult(entry, true, false, null);
        } catch (DownloadCanceledException e) {
            return new DownloadResult(entry, false, true, null);
        } catch (Exception e) {
            return new DownloadResult(entry, false, false, e);
        }
    }

    /**
     * Tries each candidate URL up to maxRetry times, giving each try a new attempt id. A file that
     * already exists ends the entry at once. A switch request or a SegmentDownloadException moves
     * on to the next candidate; other errors retry the same one. When every candidate is used up,
     * the last error is thrown.
     */
    private void downloadEntry(DlcRequiredEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        checkCanceled();
        // Sequential mode reuses one currentProgress, so it starts at 0 for each entry.
        this.currentProgress = 0f;
        String progressKey = progressKey(entry);
        if (this.maxConcurrentDownloads <= 1) {
            this.activeDownloadEntry = entry;
        }
        try {
            // May query both remote clients, so it can throw before any attempt starts.
            List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
            IOException lastError = null;
            int attemptId = 0;
            boolean canceled = false;
            for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                DownloadCandidate candidate = candidates.get(candidateIndex);
                for (int attempt = 1; attempt <= this.maxRetry; attempt++) {
                    try {
                        checkCanceled();
                        // A fresh id per try means callbacks still arriving from an earlier try
                        // are ignored by setEntryProgress.
                        attemptId = this.attemptCounter.incrementAndGet();
                        this.attemptByKey.put(progressKey, attemptId);
                        markDownloadStart(progressKey);
                        // Name priority: stored name, candidate override, URL, response headers,
                        // DlcDownloadService.suggestFileName, and finally the base name without
                        // query.
                        String fileName = DlcDownloadUtil.sanitizeFileName(entry.getResolvedFileName());
                        if (fileName == null && candidate.fileNameOverride != null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride);
                        }
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(candidate.url));
                        }

                        // Opened only to read the header name, Content-MD5 and length, then
                        // closed. DlcDownloadService.download makes its own request.
                        DownloadInfo downloadInfo = openDownload(candidate.url, 0L);
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName);
                        }
                        closeQuietly(downloadInfo.connection);
                        if (fileName == null) {
                            fileName = DlcDownloadService.suggestFileName(candidate.url);
                        }
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.stripQuery(entry.getBaseName());
                        }

                        Path target = entry.resolveRequiredPath(fileName);
                        if (target == null) {
                            throw new IOException("invalid target path");
                        }
                        Files.createDirectories(target.getParent());
                        // An existing target counts as complete without downloading or verifying.
                        if (Files.exists(target)) {
                            entry.setResolvedFileName(fileName);
                            setEntryProgress(progressKey, attemptId, 1.0f);
                            return;
                        }

                        // A copy that can be captured by the lambda below.
                        int currentAttemptId = attemptId;
                        Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName,
                                (done, total) -> {
                                    if (total > 0) {
                                        setEntryProgress(progressKey, currentAttemptId, Math.min(1.0f, (float) done / total));
                                    }
                                },
                                () -> this.cancelRequested || isSwitchRequested(progressKey));
                        // When the service wrote to another path, the file is moved onto the
                        // target, replacing any file there.
                        Path resolved = downloaded.equals(target) ? downloaded
                                : Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
                        // A mismatch deletes the file and throws an IOException, which the
                        // IOException handler below treats as a retryable failure.
                        verifyDownloadedFile(resolved, candidate, downloadInfo);
                        this.downloadedAny = true;
                        setEntryProgress(progressKey, currentAttemptId, 1.0f);
                        entry.setResolvedFileName(fileName);
                        DlcRequiredManager.updateFileNameKey(entry, fileName);
                        return;
                    } catch (DlcDownloadService.DownloadCanceledException ex) {
                        // An abort without a pending switch request is a user cancel
                        if (!isSwitchRequested(progressKey)) {
                            canceled = true;
                            throw new DownloadCanceledException("canceled");
                        }
                        lastError = new DownloadSwitchException("switch");
                        clearSwitchRequest(progressKey);
                        // With more candidates left, progress resets and the retry loop breaks to
                        // the next candidate. On the last candidate, the loop keeps retrying that
                        // same candidate.
                        if (candidateIndex < candidates.size() - 1) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                            break;
                        }
                    } catch (DownloadCanceledException ex) {
                        canceled = true;
                        throw ex;
                    } catch (IOException ex) {
                        if (isSwitchException(ex)) {
                            lastError = ex;
                            clearSwitchRequest(progressKey);
                            if (candidateIndex < candidates.size() - 1) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                                break;
                            }
                        } else {
                            // A user cancel that arrives as a cause is rethrown so the batch
                            // stops.
                            if (ex.getCause() instanceof DownloadCanceledException) {
                                canceled = true;
                                throw (DownloadCanceledException) ex.getCause();
                            }
                            lastError = ex;
                            // A segment failure skips the remaining retries for this candidate.
                            if (ex instanceof DlcDownloadService.SegmentDownloadException) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                                break;
                            }
                            // The bar drops back to 0 after the last try for this candidate.
                            if (attempt >= this.maxRetry) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                            }
                        }
                    }
                }
            }
            // Checked again after the loops, because a cancel can land between tries.
            if (this.cancelRequested || canceled) {
                throw new DownloadCanceledException("canceled");
            }
            if (attemptId > 0) {
                setEntryProgress(progressKey, attemptId, 0f);
            }
            // With no candidates at all, lastError stays null and the "missing download url" error
            // is thrown.
            if (lastError != null) {
                throw lastError;
            }
            throw new IOException("missing download url");
        } finally {
            this.downloadStartByKey.remove(progressKey);
            this.switchRequested.remove(progressKey);
            if (this.activeDownloadEntry == entry) {
                this.activeDownloadEntry = null;
            }
        }
    }

    /**
     * Checks that every entry has a file, records the baselines, copies missing files into each
     * target, and marks the entries with DlcRequiredManager and DlcRequiredRuntimeState. It then
     * optionally applies update packages. Last, it hands parent, a forced restart screen, or a
     * class_410 prompt to method_1507 through execute.
     */
    private void applyAll() throws IOException {
        class_310 minecraft = class_310.method_1551();
        boolean didApply = this.downloadedAny;
        boolean updateApplied = false;

        // One entry without a file on disk fails the whole apply before anything is copied.
        if (!ensureAllRequiredReady()) {
            throw new IOException("download incomplete");
        }

        // Applied state before copying, keyed by identifier and handed to
        // DlcRequiredRuntimeState.getBaseline. Entries without an identifier are skipped.
        Map<String, Boolean> baselines = new HashMap<>();
        for (DlcRequiredEntry entry : this.applyQueue) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            baselines.put(id, isApplied(entry));
            DlcRequiredRuntimeState.getBaseline(id, baselines.get(id));
        }

        for (DlcRequiredEntry entry : this.applyQueue) {
            String fileName = entry.getResolvedFileName();
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            Path source = entry.resolveRequiredPath(fileName);
            if (source == null || !Files.exists(source)) {
                continue;
            }
            // An entry with no targets counts as a change, so a restart is offered.
            if (entry.resolveAppliedTargets().isEmpty()) {
                didApply = true;
            }
            // A file already at the target is left as it is; only missing files are copied and set
            // didApply.
            for (Path targetDir : entry.resolveAppliedTargets()) {
                Path target = resolveTargetPath(targetDir, fileName);
                if (target == null) {
                    continue;
                }
                // A failed copy fails the apply, so the entry is not marked applied
                Files.createDirectories(target.getParent());
                if (!Files.exists(target)) {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    didApply = true;
                }
            }
        }

        // Every entry with an identifier is marked not user-removed and given a true override.
        for (DlcRequiredEntry entry : this.applyQueue) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcRequiredManager.updateUserRemoved(entry, false);
            DlcRequiredRuntimeState.setOverride(id, true);
        }

        // Runs only when detection found a target under the "update" folder, and forces a fresh
        // update check.
        if (this.updatePackageRequired) {
            DlcUpdateService.UpdateCheckResult updateCheck = DlcUpdateService.checkForUpdates(true);
            if (updateCheck != null && updateCheck.getUpdates() != null && !updateCheck.getUpdates().isEmpty()) {
                DlcUpdateService.UpdateApplyResult updateResult = DlcUpdateService.applyUpdates(updateCheck.getUpdates(), false);
                // Missing update files end this screen's flow with DlcUpdateMissingScreen, before
                // any restart prompt.
                if (updateResult.isMissing()) {
                    class_310.method_1551().execute(() -> minecraft.method_1507(new DlcUpdateMissingScreen(
                            this.parent, updateCheck, updateResult.getMissingPaths())));
                    return;
                }
                if (!updateResult.isSuccess()) {
                    class_310.method_1551().execute(() -> minecraft.method_1507(new DlcUpdateResultScreen(
                            this.parent, false, class_2561.method_43471("dlc_manager.update.failed"))));
                    return;
                }
                updateApplied = true;
                // When the update adds required entries that are still missing, a new instance of
                // this screen takes over, and the restart prompt waits for it.
                if (tryShowPostUpdateDownloads(updateResult)) {
                    return;
                }
            }
        }

        // No copy, no fresh download and no update means no restart is needed.
        if (!didApply && !updateApplied) {
            class_310.method_1551().execute(() -> minecraft.method_1507(this.parent));
            return;
        }

        // The forced screen has only the restart button, and its method_25422 returns false, so
        // the screen can only be left through the button.
        if (this.forceRestartRequired) {
            class_310.method_1551().execute(() -> minecraft.method_1507(new class_437(class_2561.method_43471("dlc_manager.title")) {
                // Places one restart button centered, 40 pixels above the bottom.
                @Override
                protected void method_25426() {
                    int buttonWidth = 140;
                    int buttonHeight = 20;
                    int y = this.field_22790 - 40;
                    method_37063(class_4185.method_46430(class_2561.method_43471("dlc_manager.restart_now"), button -> class_310.method_1551().method_1592())
                            .method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                            .method_46431());
                }

                // Draws the title centered by measuring its width, then the restart prompt 20
                // pixels lower.
                @Override
                public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
                    super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                    int centerX = this.field_22789 / 2;
                    int y = 40;
                    // With a width of 400 and a title 100 pixels wide, the title starts at (400 -
                    // 100) / 2 = 150.
                    int titleX = (this.field_22789 - this.field_22793.method_27525(method_25440())) / 2;
                    guiGraphics.method_51439(this.field_22793, method_25440(), titleX, y, 0xFFFFFF, false);
                    y += 20;
                    guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.required.restart_prompt"), centerX, y, 0xC8C8C8);
                }

                // Always false, so the forced restart screen cannot be left this way.
                @Override
                public boolean method_25422() {
                    return false;
                }
            }));
            return;
        }

        // Accepting calls method_1592; declining hands parent to method_1507.
        class_310.method_1551().execute(() -> minecraft.method_1507(new class_410(
                accepted -> {
                    if (accepted) {
                        minecraft.method_1592();
                    } else {
                        minecraft.method_1507(this.parent);
                    }
                },
                class_2561.method_43471("dlc_manager.title"),
                class_2561.method_43471("dlc_manager.required.restart_prompt"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")
        )));
    }

    /**
     * Stores each found name on the entry, so the copy step in applyAll uses the name that was
     * actually found.
     */
    private boolean ensureAllRequiredReady() {
        for (DlcRequiredEntry entry : this.applyQueue) {
            if (entry == null) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank()) {
                return false;
            }
            entry.setResolvedFileName(fileName);
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the update succeeded, added required entries, and DlcRequiredManager
     * still reports missing downloads. In that case a new instance of this screen is queued with
     * the missing list.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (!result.hasRequiredAdd()) {
            return false;
        }
        List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
        if (missing.isEmpty()) {
            return false;
        }
        class_310.method_1551().execute(() -> class_310.method_1551()
                .method_1507(new DlcRequiredDownloadScreen(this.parent, missing)));
        return true;
    }

    /**
     * Path.startsWith compares whole path elements, so with a dlc root of /g/dlc a target
     * /g/dlc/update/x matches and /g/dlc/updates does not. Normalizing first folds "..", so
     * /g/dlc/update/../update/x also matches.
     */
    private boolean hasUpdatePackageTargets(List<DlcRequiredEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return false;
        }
        Path updateRoot = dlcRoot.resolve("update").normalize();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            for (Path target : entry.resolveAppliedTargets()) {
                if (target == null) {
                    continue;
                }
                Path normalized = target.normalize();
                if (normalized.equals(updateRoot) || normalized.startsWith(updateRoot)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A target ending in ".jar" or ".zip" is the file path itself; any other target is a folder
     * joined with fileName. So "mods" gives mods/<fileName> and "pack.zip" stays pack.zip. The
     * check is case-sensitive.
     */
    private Path resolveTargetPath(Path targetDir, String fileName) {
        if (targetDir == null) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir;
        }
        return targetDir.resolve(fileName);
    }

    /**
     * An entry with no targets counts as applied. Otherwise every target must hold the file, so
     * one missing copy makes the whole entry not applied.
     */
    private boolean isApplied(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return true;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : targets) {
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            Path targetFile = name.endsWith(".jar") || name.endsWith(".zip")
                    ? target
                    : resolveTargetPath(target, fileName);
            if (targetFile == null || !Files.exists(targetFile)) {
                return false;
            }
        }
        return true;
    }

    private boolean isConfigFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return Json5Util.isJsonLikeName(fileName);
    }

    /**
     * The name is lowercased with Locale.ROOT first, so "x.PART" also counts as temporary.
     */
    private boolean isTempFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return fileName.toLowerCase(Locale.ROOT).endsWith(".part");
    }

    /**
     * Gives 1.0 for an entry whose file exists, and null otherwise, so rows that are not
     * downloading show either a full bar or nothing.
     */
    private Float getCompletedProgress(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String fileName = resolveExistingFileName(entry);
        if (fileName == null || isTempFileName(fileName)) {
            return null;
        }
        Path required = entry.resolveRequiredPath(fileName);
        if (required != null && Files.exists(required)) {
            return 1.0f;
        }
        return null;
    }

    /**
     * A path counts as config either when it equals the entry's config path or when its name is
     * JSON-like.
     */
    private boolean isConfigFile(DlcRequiredEntry entry, Path path) {
        if (entry == null || path == null) {
            return false;
        }
        Path configPath = entry.getConfigPath();
        if (configPath != null && path.equals(configPath)) {
            return true;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return isConfigFileName(name);
    }

    /**
     * Tries the stored name first, then the first ".jar" or ".zip" target name, then the first
     * non-JSON base.* file in a target folder. It returns null when none is found.
     */
    private String resolveAppliedFileName(DlcRequiredEntry entry, List<Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (Path target : targets) {
                if (target == null) {
                    continue;
                }
                String name = target.getFileName() == null ? "" : target.getFileName().toString();
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name;
                }
            }
        }
        String base = entry.getBaseName();
        if (base != null && !base.isBlank() && targets != null) {
            for (Path target : targets) {
                if (target == null || !Files.isDirectory(target)) {
                    continue;
                }
                try (var stream = Files.newDirectoryStream(target, base + ".*")) {
                    for (Path path : stream) {
                        String name = path.getFileName() == null ? "" : path.getFileName().toString();
                        if (Json5Util.isJsonLikeName(name)) {
                            continue;
                        }
                        return name;
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Prefers the stored name when its file exists and is not config. Otherwise it scans for
     * base.*, skipping config and ".part" files. When nothing matches it returns the stored name,
     * which may point at no file, so callers check existence themselves.
     */
    private String resolveExistingFileName(DlcRequiredEntry entry) {
        String fileName = entry.getResolvedFileName();
        if (isConfigFileName(fileName) || isTempFileName(fileName)) {
            fileName = null;
        }
        if (fileName != null && !fileName.isBlank()) {
            Path target = entry.resolveRequiredPath(fileName);
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName;
            }
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (var stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (isTempFileName(name)) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
        }
        return fileName;
    }

    /**
     * Picks one URL by priority: direct-URL priority tries direct, then CurseForgeClient, then
     * ModrinthClient; every other setting tries CurseForgeClient, ModrinthClient, then direct. A
     * remote hit also fills the entry's name when it is empty.
     */
    private String resolveDownloadUrl(DlcRequiredEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return null;
        }
        if (entry.isDirectUrlPriority()) {
            String directUrl = entry.getDirectUrl();
            if (directUrl != null && !directUrl.isBlank()) {
                return directUrl;
            }
            CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(curseFile.fileName);
                }
                return curseFile.url;
            }
            ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
            if (version != null) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(version.fileName);
                }
                return version.url;
            }
            return null;
        }
        if (entry.isCurseForgePriority()) {
            CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(curseFile.fileName);
                }
                return curseFile.url;
            }
            ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
            if (version != null) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(version.fileName);
                }
                return version.url;
            }
            String directUrl = entry.getDirectUrl();
            if (directUrl != null && !directUrl.isBlank()) {
                return directUrl;
            }
            return null;
        }
        CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
        if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
            if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                entry.setResolvedFileName(curseFile.fileName);
            }
            return curseFile.url;
        }
        ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
        if (version != null) {
            if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                entry.setResolvedFileName(version.fileName);
            }
            return version.url;
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            return directUrl;
        }
        return null;
    }

    /**
     * Same priority orders as resolveDownloadUrl but returns only a name. Remote lookups here
     * swallow errors, so detection continues when a service fails.
     */
    private String resolveFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.isDirectUrlPriority()) {
            String directUrl = entry.getDirectUrl();
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
            String curseName = fetchCurseForgeFileName(entry);
            if (curseName != null && !curseName.isBlank()) {
                return curseName;
            }
            String modrinthName = fetchModrinthFileName(entry);
            if (modrinthName != null && !modrinthName.isBlank()) {
                return modrinthName;
            }
            return null;
        }
        if (entry.isCurseForgePriority()) {
            String curseName = fetchCurseForgeFileName(entry);
            if (curseName != null && !curseName.isBlank()) {
                return curseName;
            }
            String modrinthName = fetchModrinthFileName(entry);
            if (modrinthName != null && !modrinthName.isBlank()) {
                return modrinthName;
            }
            String directUrl = entry.getDirectUrl();
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
            return null;
        }
        String curseName = fetchCurseForgeFileName(entry);
        if (curseName != null && !curseName.isBlank()) {
            return curseName;
        }
        String modrinthName = fetchModrinthFileName(entry);
        if (modrinthName != null && !modrinthName.isBlank()) {
            return modrinthName;
        }
        String directUrl = entry.getDirectUrl();
        String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
        if (name != null && !name.isBlank()) {
            return name;
        }
        return null;
    }

    /**
     * Returns null without a request when there is no version id. The running game version and
     * loader name are passed along for the lookup.
     */
    private ModrinthClient.ModrinthVersion fetchModrinthVersion(DlcRequiredEntry entry) throws IOException, InterruptedException {
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        return ModrinthClient.fetchVersionByIdOrVersion(entry.getModrinthProjectId(), versionId,
                CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
    }

    /**
     * Any exception becomes null, unlike fetchModrinthVersion, which lets the exception propagate.
     */
    private String fetchModrinthFileName(DlcRequiredEntry entry) {
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        try {
            ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(entry.getModrinthProjectId(),
                    versionId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
            return version != null && version.fileName != null && !version.fileName.isBlank() ? version.fileName : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null without a request when there is no file id; otherwise looks up by project and
     * file id with the game version and loader.
     */
    private CurseForgeClient.CurseForgeFile fetchCurseForgeFile(DlcRequiredEntry entry) throws IOException, InterruptedException {
        String fileId = entry.getCurseforgeFileId();
        if (fileId == null || fileId.isBlank()) {
            return null;
        }
        return CurseForgeClient.fetchFileByIdOrVersion(entry.getCurseforgeProjectId(), fileId,
                CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
    }

    /**
     * Errors become null, so a name lookup never stops detection.
     */
    private String fetchCurseForgeFileName(DlcRequiredEntry entry) {
        String fileId = entry.getCurseforgeFileId();
        if (fileId == null || fileId.isBlank()) {
            return null;
        }
        try {
            CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(entry.getCurseforgeProjectId(),
                    fileId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
            return file != null && file.fileName != null && !file.fileName.isBlank() ? file.fileName : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The thumb is proportional to the visible share, but at least 12 pixels. A 90-pixel track
     * showing 9 of 30 rows gives 27; then scrollIndex 10 of maxScroll 21 places it at top + 10 /
     * 21 × 63 = top + 30.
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
        int barY = top + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * The fill width is truncated: 240 × 0.456 = 109.44 becomes 109 pixels, and out-of-range
     * progress is clamped first.
     */
    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.method_25294(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0.0f, Math.min(1.0f, progress)));
        guiGraphics.method_25294(x, y, x + filled, y + height, fg);
    }

    /**
     * Polled between steps, so a cancel takes effect at the next check rather than at once.
     */
    private void checkCanceled() throws DownloadCanceledException {
        if (this.cancelRequested) {
            throw new DownloadCanceledException("canceled");
        }
    }

    private void markDownloadStart(String key) {
        if (key == null) {
            return;
        }
        this.downloadStartByKey.put(key, System.currentTimeMillis());
    }

    private boolean isSwitchRequested(String key) {
        return key != null && this.switchRequested.contains(key);
    }

    private void clearSwitchRequest(String key) {
        if (key != null) {
            this.switchRequested.remove(key);
        }
    }

    /**
     * Also matches when a switch exception arrives wrapped as the cause of another IOException.
     */
    private boolean isSwitchException(IOException ex) {
        if (ex instanceof DownloadSwitchException) {
            return true;
        }
        return ex.getCause() instanceof DownloadSwitchException;
    }

    /**
     * CurseForge counts once if either of its ids is set, Modrinth once likewise, and each direct
     * URL once. One CurseForge id plus one direct URL gives 2; two direct URLs alone also count as
     * multiple.
     */
    private boolean hasMultipleSources(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        int count = 0;
        if ((entry.getCurseforgeProjectId() != null && !entry.getCurseforgeProjectId().isBlank())
                || (entry.getCurseforgeFileId() != null && !entry.getCurseforgeFileId().isBlank())) {
            count++;
        }
        if ((entry.getModrinthProjectId() != null && !entry.getModrinthProjectId().isBlank())
                || (entry.getModrinthVersionId() != null && !entry.getModrinthVersionId().isBlank())) {
            count++;
        }
        int directCount = entry.getDirectUrls().size();
        if (directCount > 0) {
            count += directCount;
        }
        return count > 1;
    }

    /**
     * The control appears only while downloading, below full progress, at least SWITCH_DELAY_MS
     * after the attempt started, and for entries with more than one source.
     */
    private boolean shouldShowSwitch(String key, DlcRequiredEntry entry, float progress) {
        if (!this.downloading || key == null || entry == null) {
            return false;
        }
        if (progress >= 1.0f) {
            return false;
        }
        Long start = this.downloadStartByKey.get(key);
        if (start == null) {
            return false;
        }
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false;
        }
        return hasMultipleSources(entry);
    }

    private void drawSwitchButton(class_332 guiGraphics, int x, int y) {
        int right = x + SWITCH_BUTTON_SIZE;
        int bottom = y + SWITCH_BUTTON_SIZE;
        guiGraphics.method_25294(x, y, right, bottom, 0xFF4B4B4B);
        guiGraphics.method_51433(this.field_22793, ">", x + 2, y + 1, 0xE6E6E6, false);
    }

    /**
     * Repeats the drawing geometry to find the clicked control. A hit adds the key to
     * switchRequested, and the running download then aborts its current candidate through the
     * cancel check. Edges are inclusive on both axes.
     */
    private boolean handleSwitchClick(double mouseX, double mouseY) {
        if (!this.downloading) {
            return false;
        }
        if (this.maxConcurrentDownloads <= 1) {
            DlcRequiredEntry activeEntry = this.activeDownloadEntry;
            String key = activeEntry == null ? null : progressKey(activeEntry);
            if (key != null && shouldShowSwitch(key, activeEntry, this.currentProgress)) {
                int centerX = this.field_22789 / 2;
                int barLeft = centerX - 120;
                int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
                // height - 70 is the status line, + 12 is the large bar, and - 1 matches the
                // control's drawn top.
                int switchTop = this.field_22790 - 70 + 12 - 1;
                if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                        && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                    this.switchRequested.add(key);
                    return true;
                }
            }
            return false;
        }
        int listTop = getListTop();
        int listBottom = this.field_22790 - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = this.displayList.size();
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            DlcRequiredEntry entry = this.displayList.get(i);
            String key = progressKey(entry);
            Float progress = this.progressByKey.get(key);
            // Rows without a progress entry, such as entries that only need applying, have no
            // control to hit.
            if (progress == null || !shouldShowSwitch(key, entry, progress)) {
                continue;
            }
            int row = i - this.scrollIndex;
            // Row tops come from getListTop, which must equal the y where method_25394 starts the
            // list.
            int rowY = listTop + row * lineHeight;
            int barWidth = 36;
            int barHeight = 6;
            int percentBoxWidth = this.field_22793.method_1727("100%");
            int percentRight = this.field_22789 - 18;
            int percentLeft = percentRight - percentBoxWidth;
            int barRight = percentLeft - 6;
            int barLeft = barRight - barWidth;
            int barY = rowY + 2;
            int switchRight = barLeft - SWITCH_BUTTON_PAD;
            int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
            int switchTop = barY - 1;
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                    && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                this.switchRequested.add(key);
                return true;
            }
        }
        return false;
    }

    /**
     * One URL to try, with an optional name, hash and size. Direct URLs carry none of these, and
     * an expectedSize of -1 means unknown.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final String fileNameOverride;
        private final String hashType;
        private final String hashValue;
        private final long expectedSize;

        private DownloadCandidate(String url, String fileNameOverride, String hashType, String hashValue, long expectedSize) {
            this.url = url;
            this.fileNameOverride = fileNameOverride;
            this.hashType = hashType;
            this.hashValue = hashValue;
            this.expectedSize = expectedSize;
        }
    }

    /**
     * Fetches the Modrinth and CurseForge data only when their ids are set, then orders the URLs.
     * Direct-URL priority puts direct URLs first; any other setting puts CurseForge, then
     * Modrinth, then direct URLs.
     */
    private List<DownloadCandidate> buildDownloadCandidates(DlcRequiredEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            version = fetchModrinthVersion(entry);
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            curseFile = fetchCurseForgeFile(entry);
        }
        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        // The list of direct URLs falls back to the single direct URL when the list holds no
        // usable entry.
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }
        String curseHashType = null;
        String curseHashValue = null;
        long curseSize = -1L;
        // CurseForge prefers sha1 over md5, and its size is taken even when no hash is set.
        if (curseFile != null) {
            if (curseFile.sha1 != null && !curseFile.sha1.isBlank()) {
                curseHashType = "sha1";
                curseHashValue = curseFile.sha1;
            } else if (curseFile.md5 != null && !curseFile.md5.isBlank()) {
                curseHashType = "md5";
                curseHashValue = curseFile.md5;
            }
            curseSize = curseFile.size;
        }
        String modrinthHashType = null;
        String modrinthHashValue = null;
        long modrinthSize = -1L;
        // Modrinth prefers sha1 over sha512.
        if (version != null) {
            if (version.sha1 != null && !version.sha1.isBlank()) {
                modrinthHashType = "sha1";
                modrinthHashValue = version.sha1;
            } else if (version.sha512 != null && !version.sha512.isBlank()) {
                modrinthHashType = "sha512";
                modrinthHashValue = version.sha512;
            }
            modrinthSize = version.size;
        }

        if (entry.isDirectUrlPriority()) {
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1L));
            }
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
        } else if (entry.isCurseForgePriority()) {
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1L));
            }
        } else {
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1L));
            }
        }
        return candidates;
    }

    /**
     * Follows redirects, so a header-less name is taken from the final URL. With an offset of 1000
     * and a content length of 500, totalBytes is 1500; without a length it is -1. A Range header
     * is sent only for an offset above 0.
     */
    private DownloadInfo openDownload(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(this.connectTimeoutMs);
        connection.setReadTimeout(this.taskTimeoutMs);
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        connection.connect();

        String fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
        }
        int responseCode = connection.getResponseCode();
        long contentLength = connection.getContentLengthLong();
        long totalBytes = contentLength > 0 ? contentLength + Math.max(0L, offset) : -1L;
        String contentMd5 = connection.getHeaderField("Content-MD5");
        return new DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5);
    }

    /**
     * Disconnect errors are ignored, since the connection is only closed after its headers were
     * read.
     */
    private void closeQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * Called at the start of each run, so keys, attempts, start times and switch requests from an
     * earlier run never carry over.
     */
    private void initProgressMap(List<DlcRequiredEntry> pending) {
        this.progressByKey.clear();
        this.attemptByKey.clear();
        this.downloadStartByKey.clear();
        this.switchRequested.clear();
        this.activeDownloadEntry = null;
        if (pending == null) {
            return;
        }
        for (DlcRequiredEntry entry : pending) {
            this.progressByKey.put(progressKey(entry), 0f);
        }
    }

    /**
     * With attempt 5 active, a late callback from attempt 4 is dropped. An Integer compared with
     * an int unboxes, so this is a value comparison. A key with no active id accepts any update.
     */
    private void setEntryProgress(String key, int attemptId, float progress) {
        if (key == null) {
            return;
        }
        // Ignore updates coming from a superseded attempt
        Integer active = this.attemptByKey.get(key);
        if (active != null && active != attemptId) {
            return;
        }
        this.progressByKey.put(key, progress);
        if (this.maxConcurrentDownloads <= 1) {
            this.currentProgress = progress;
        }
    }

    /**
     * Divides the sum by totalCount, not by the map size. With three entries at 1.0, 0.5 and 0, it
     * gives 1.5 / 3 = 0.5.
     */
    private float getTotalProgress() {
        if (this.totalCount <= 0) {
            return 0f;
        }
        float sum = 0f;
        for (Float value : this.progressByKey.values()) {
            if (value == null) {
                continue;
            }
            sum += value;
        }
        return sum / Math.max(1, this.totalCount);
    }

    /**
     * The identifier plus "#" and the identity hash of the entry object, so two entry objects with
     * the same identifier get separate keys. A null entry gives "".
     */
    private String progressKey(DlcRequiredEntry entry) {
        if (entry == null) {
            return "";
        }
        String id = entry.getIdentifier();
        String suffix = "#" + System.identityHashCode(entry);
        if (id != null && !id.isBlank()) {
            return id + suffix;
        }
        return suffix;
    }

    /**
     * Exactly one outcome is set: success, canceled, or a non-null error for a failure.
     */
    private static final class DownloadResult {
        private final DlcRequiredEntry entry;
        private final boolean success;
        private final boolean canceled;
        private final Exception error;

        private DownloadResult(DlcRequiredEntry entry, boolean success, boolean canceled, Exception error) {
            this.entry = entry;
            this.success = success;
            this.canceled = canceled;
            this.error = error;
        }
    }

    /**
     * The connection is closed right after opening, so only the copied header values are used
     * later.
     */
    private static final class DownloadInfo {
        private final HttpURLConnection connection;
        private final String fileName;
        private final int responseCode;
        private final long totalBytes;
        private final String contentMd5;

        private DownloadInfo(HttpURLConnection connection, String fileName, int responseCode, long totalBytes, String contentMd5) {
            this.connection = connection;
            this.fileName = fileName;
            this.responseCode = responseCode;
            this.totalBytes = totalBytes;
            this.contentMd5 = contentMd5;
        }
    }

    /**
     * Checks in order: the candidate's hash, then Content-MD5 in hex or Base64, then the size from
     * the candidate or the response. The first applicable check decides. A mismatch deletes the
     * file and throws "hash mismatch" or "size mismatch".
     */
    private void verifyDownloadedFile(Path tempFile, DownloadCandidate candidate, DownloadInfo info) throws IOException {
        // A cancel leaves no unverified file at the final path, where it would count as complete
        if (this.cancelRequested) {
            Files.deleteIfExists(tempFile);
        }
        checkCanceled();
        String hashType = candidate == null ? null : candidate.hashType;
        String hashValue = candidate == null ? null : candidate.hashValue;
        if (hashType != null && hashValue != null && !hashValue.isBlank()) {
            String algorithm = mapHashAlgorithm(hashType);
            String actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm);
            if (actual == null || !actual.equalsIgnoreCase(DlcDownloadUtil.normalizeHash(hashValue))) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        if (info != null && info.contentMd5 != null && !info.contentMd5.isBlank()) {
            String expected = DlcDownloadUtil.normalizeHash(info.contentMd5);
            String actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5");
            String actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile);
            if (actualHex == null || actualBase64 == null) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            if (!expected.equalsIgnoreCase(actualHex) && !expected.equalsIgnoreCase(actualBase64)) {
                Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        long expectedSize = candidate == null ? -1L : candidate.expectedSize;
        // A candidate without a known size falls back to the response length; when neither is
        // known, the size is not checked.
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes;
        }
        if (expectedSize > 0) {
            long size = Files.size(tempFile);
            if (size != expectedSize) {
                Files.deleteIfExists(tempFile);
                throw new IOException("size mismatch");
            }
        }
    }

    /**
     * Maps hash names to MessageDigest algorithm names regardless of case; an unknown name is
     * passed through as given.
     */
    private String mapHashAlgorithm(String hashType) {
        if (hashType == null) {
            return null;
        }
        return switch (hashType.toLowerCase(Locale.ROOT)) {
            case "sha1", "sha-1" -> "SHA-1";
            case "sha256", "sha-256" -> "SHA-256";
            case "sha512", "sha-512" -> "SHA-512";
            case "md5" -> "MD5";
            default -> hashType;
        };
    }

}
