/*
 * Shows an update prompt for a pack release: the current and target base and DLC versions from a
 * CheckResult, an optional changelog, and buttons to open the modpack link, download, skip, or
 * skip this update for good. A non-null server entry makes the side SERVER, otherwise CLIENT, and
 * the side picks which download service method the worker thread calls. The download runs on its
 * own thread, which writes the volatile progress and status fields that the drawing code reads.
 * The thread hands its result back through class_310.method_1551().execute to finishDownload.
 * While a download runs, the download button becomes a cancel toggle backed by a shared
 * AtomicBoolean, and the other buttons and closing are blocked.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcPackReleaseUpdateScreen extends class_437 {
    private final class_437 parent;
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    private final DlcPackReleaseUpdateService.Side side;
    /**
     * Only has an effect on the CLIENT side; a server prompt never shows the skip-this-update
     * button, even when this is true.
     */
    private final boolean allowSkipThisUpdate;

    /**
     * These stay null until method_25426 builds them, and skipThisUpdateButton stays null when it
     * is not shown, so updateButtons checks each one before use.
     */
    private class_4185 openButton;
    private class_4185 downloadButton;
    private class_4185 skipThisUpdateButton;
    private class_4185 skipButton;

    /**
     * The worker thread writes progress and statusText through onProgress while drawing reads
     * them, hence volatile; downloading itself is changed only by startDownload and
     * finishDownload.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";
    /**
     * Passed to the worker as its cancel check; a second press of the download button sets it, and
     * each new download resets it.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult, boolean allowSkipThisUpdate) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    public DlcPackReleaseUpdateScreen(class_437 parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry, boolean allowSkipThisUpdate) {
        super(class_2561.method_43471("dlc_manager.pack_update.title"));
        this.parent = parent;
        // A null result is replaced by an empty CheckResult so the field reads and canDownload
        // calls below need no null checks.
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        this.side = serverEntry == null ? DlcPackReleaseUpdateService.Side.CLIENT : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void method_25426() {
        // Worked layout: with skip-this shown, 4 buttons of 100 plus 3 gaps of 6 give 418 wide;
        // otherwise 3 × 120 + 2 × 6 = 372. Either row is centred horizontally, 40 pixels above the
        // bottom.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int buttonWidth = showSkipThis ? 100 : 120;
        int buttonHeight = 20;
        int spacing = 6;
        int buttonCount = showSkipThis ? 4 : 3;
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = this.field_22789 / 2 - totalWidth / 2;
        int y = this.field_22790 - 40;

        openButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.open_modpack"), btn -> openModpackUrl())
                .method_46434(startX, y, buttonWidth, buttonHeight)
                .method_46431();
        downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.download"), btn -> onDownloadButton())
                .method_46434(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight)
                .method_46431();

        // Left edge of the third slot, two button widths plus two gaps past startX.
        int thirdX = startX + (buttonWidth + spacing) * 2;
        if (showSkipThis) {
            skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update"), btn -> skipThisUpdate())
                    .method_46434(thirdX, y, buttonWidth, buttonHeight)
                    .method_46431();
            // Plain skip returns to the parent without recording anything, so the same update can
            // prompt again.
            skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.skip"), btn -> class_310.method_1551().method_1507(parent))
                    .method_46434(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight)
                    .method_46431();
        } else {
            skipThisUpdateButton = null;
            skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.skip"), btn -> class_310.method_1551().method_1507(parent))
                    .method_46434(thirdX, y, buttonWidth, buttonHeight)
                    .method_46431();
        }

        method_37063(openButton);
        method_37063(downloadButton);
        if (skipThisUpdateButton != null) {
            method_37063(skipThisUpdateButton);
        }
        method_37063(skipButton);
        // Sets the first enabled states, such as disabling open when there is no URL.
        updateButtons();
    }

    private void skipThisUpdate() {
        // Records the skip for this check result and side before leaving, unlike the plain skip
        // button.
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side);
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // Refreshed on every call so button labels and enabled states follow the downloading flag,
        // which finishDownload changes.
        updateButtons();

        int centerX = this.field_22789 / 2;
        // Text starts 78 pixels above the vertical centre, and each block below advances y by its
        // own height.
        int y = this.field_22790 / 2 - 78;

        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF);
        y += 20;

        String baseLabel = formatVersionLine(
                class_2561.method_43471("dlc_manager.pack_update.base").getString(),
                checkResult.currentBase,
                checkResult.targetBase
        );
        guiGraphics.method_25300(this.field_22793, baseLabel, centerX, y, 0xDCDCDC);
        y += 14;

        String dlcLabel = formatVersionLine(
                class_2561.method_43471("dlc_manager.pack_update.dlc").getString(),
                checkResult.currentDlc,
                checkResult.targetDlc
        );
        guiGraphics.method_25300(this.field_22793, dlcLabel, centerX, y, 0xDCDCDC);
        y += 16;
        y = renderChangelog(guiGraphics, centerX, y);

        // At most one of progress, error or missing-asset text is drawn, in that priority. An
        // error from a failed or cancelled download stays until startDownload clears it.
        if (downloading) {
            guiGraphics.method_25300(this.field_22793, statusText == null ? "" : statusText, centerX, y, 0xE6E6E6);
            y += 14;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
            // The percent is clamped like the bar; for example, progress 0.456 gives 45.6, which
            // rounds to 46.
            int percent = Math.round(Math.max(0.0f, Math.min(1.0f, progress)) * 100.0f);
            guiGraphics.method_25300(this.field_22793, percent + "%", centerX, y + 12, 0xC8C8C8);
            y += 26;
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, errorText, centerX, y, 0xFF7777);
        } else if (!checkResult.canDownload()) {
            guiGraphics.method_27534(this.field_22793,
                    class_2561.method_43471("dlc_manager.pack_update.asset_missing"),
                    centerX,
                    y,
                    0xD7B56D);
        }
    }

    private int renderChangelog(class_332 guiGraphics, int centerX, int y) {
        String changelog = checkResult.resolveCombinedChangelog(CrossPlatformRuntime.languageCode());
        // With no changelog, y comes back unchanged and no title is drawn.
        if (changelog == null || changelog.isBlank()) {
            return y;
        }

        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), centerX, y, 0xE6E6E6);
        y += 12;

        // The wrap width is at least 120. Lines stop once y passes height − 90, which keeps room
        // for the status text and buttons below; the check runs before drawing, so a line starting
        // exactly at maxBottom is still drawn.
        int maxWidth = Math.max(120, this.field_22789 - 80);
        int maxBottom = this.field_22790 - 90;
        for (class_5481 line : DlcTextFormatter.splitMultiline(this.field_22793, changelog, maxWidth)) {
            if (y > maxBottom) {
                break;
            }
            int x = centerX - this.field_22793.method_30880(line) / 2;
            guiGraphics.method_51430(this.field_22793, line, x, y, 0xC8C8C8, false);
            // Each line advances by the font's field_2000 plus one pixel of spacing.
            y += this.field_22793.field_2000 + 1;
        }
        return y + 2;
    }

    @Override
    public boolean method_25422() {
        // Returns false while a download runs; method_25419 below also skips the base behaviour
        // then.
        return !downloading;
    }

    @Override
    public void method_25419() {
        if (!downloading) {
            super.method_25419();
        }
    }

    private void openModpackUrl() {
        // The URL is trimmed, and a null or blank one does nothing; updateButtons already disables
        // the button in that case.
        String url = checkResult.modpackUrl == null ? "" : checkResult.modpackUrl.trim();
        if (url.isBlank()) {
            return;
        }
        class_156.method_668().method_670(url);
    }

    private String formatVersionLine(String prefix, String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        // For example, "1.2.0" to "1.3.0" gives "prefix 1.2.0 -> 1.3.0", while equal versions show
        // only "prefix 1.2.0".
        if (!from.equals(to)) {
            return prefix + " " + from + " -> " + to;
        }
        return prefix + " " + from;
    }

    private String normalizeVersion(String value) {
        // Null or blank versions display as 1.0.0, so a missing current and a target of "1.0.0"
        // count as equal.
        return value == null || value.isBlank() ? "1.0.0" : value;
    }

    private void onDownloadButton() {
        // The same button cancels: a press during a download only raises the flag, and the worker
        // polls it through cancelRequested::get.
        if (downloading) {
            cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    private void startDownload() {
        if (!checkResult.canDownload()) {
            return;
        }
        // State is set before the thread starts, so the next draw already shows the progress area
        // and the cancel label.
        downloading = true;
        progress = 0.0f;
        errorText = "";
        cancelRequested.set(false);
        statusText = class_2561.method_43471("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        Thread worker = new Thread(() -> {
            // The server download also receives the server entry and the number 600000; the client
            // download needs neither.
            DlcPackReleaseUpdateService.DownloadResult result = side == DlcPackReleaseUpdateService.Side.SERVER
                    ? DlcPackReleaseUpdateService.downloadServerPackages(checkResult, serverEntry, 600000, this::onProgress, cancelRequested::get)
                    : DlcPackReleaseUpdateService.downloadClientPackages(checkResult, this::onProgress, cancelRequested::get);
            // The result goes back to the main thread through execute, so finishDownload changes
            // screen state and buttons there, not on the worker.
            class_310.method_1551().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download");
        worker.start();
    }

    /**
     * Runs on the worker thread. Only overallProgress drives the bar, and stepIndex is shown
     * one-based, so step 0 of 3 reads as 1 of 3.
     */
    private void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress) {
        this.progress = overallProgress;
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        this.statusText = class_2561.method_43469("dlc_manager.pack_update.downloading_file",
                stepIndex + 1, stepCount, safeFile).getString();
    }

    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        // Cleared first, so the buttons are re-enabled whatever the outcome below.
        downloading = false;
        updateButtons();

        // A null result is reported as a failure with the reason "unknown".
        if (result == null) {
            errorText = class_2561.method_43469("dlc_manager.pack_update.download_failed", "unknown").getString();
            return;
        }

        if (result.canceled) {
            statusText = "";
            errorText = class_2561.method_43471("dlc_manager.pack_update.canceled").getString();
            return;
        }

        if (!result.success) {
            // A missing message falls back to the reason "failed".
            String reason = result.message == null || result.message.isBlank() ? "failed" : result.message;
            errorText = class_2561.method_43469("dlc_manager.pack_update.download_failed", reason).getString();
            return;
        }

        // After a server download, a parent of type DlcServerUpdateManagerScreen is refreshed
        // before the screen returns to it.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            class_310.method_1551().method_1507(parent);
            return;
        }

        // After a client download, updates are checked again with true; if more are found, that
        // prompt replaces the success message.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check);
            return;
        }

        // Otherwise the success message is shown through class_370, and the screen returns to the
        // parent.
        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                class_2561.method_43471("dlc_manager.update.manager_title"),
                class_2561.method_43471("dlc_manager.pack_update.download_success"));
        class_310.method_1551().method_1507(parent);
    }

    private void updateButtons() {
        if (openButton != null) {
            boolean hasUrl = checkResult.modpackUrl != null && !checkResult.modpackUrl.isBlank();
            // Open is enabled only when a URL exists and no download is running.
            openButton.field_22763 = hasUrl && !downloading;
        }
        if (downloadButton != null) {
            if (downloading) {
                // The download button stays enabled during a download because it acts as cancel
                // then.
                downloadButton.field_22763 = true;
                downloadButton.method_25355(class_2561.method_43471("dlc_manager.pack_update.cancel_download"));
            } else {
                downloadButton.method_25355(class_2561.method_43471("dlc_manager.pack_update.download"));
                downloadButton.field_22763 = checkResult.canDownload();
            }
        }
        if (skipButton != null) {
            skipButton.field_22763 = !downloading;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.field_22763 = !downloading;
        }
    }

    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float value) {
        // For example, width 240 and value 0.25 fill 60 pixels. Value is clamped to 0–1, then the
        // code draws the dark background, the green fill if any, and one-pixel lines above and
        // below.
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        guiGraphics.method_25294(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.method_25294(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }
}
