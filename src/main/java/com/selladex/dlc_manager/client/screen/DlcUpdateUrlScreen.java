/*
 * Lets the user enter or paste a URL, downloads a zip from it on a background thread into the
 * update directory, checks and imports it as an update package, then asks for confirmation and
 * applies the resolved update chain on a second thread. The download worker writes the volatile
 * progress, status and error fields, which the render method reads each frame; the worker's button
 * and screen changes are posted back through class_310.method_1551().execute. The downloading flag
 * stops a second download from starting while one runs, and applyingUpdates keeps the screen from
 * closing while the apply thread works. The apply result decides the next screen: missing files,
 * required or remote downloads, or a success or failure result.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcUpdateUrlScreen extends class_437 {
    private final class_437 parent;
    private class_342 urlField;
    private class_4185 downloadButton;
    private class_4185 pasteButton;
    private class_4185 backButton;
    /**
     * Keeps the URL text across method_25410, which rebuilds the widgets; starts empty.
     */
    private String urlValue = "";

    /**
     * These six fields are written by the download thread or its progress callback and read by the
     * render method, hence volatile.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Set only through setApplyingUpdates; it is true from the start of an apply until
     * handleReupdateResult runs.
     */
    private boolean applyingUpdates;

    public DlcUpdateUrlScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.update.import_url_title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Width is capped at 320 and keeps a 20 pixel margin on each side, e.g. a width of 300
        // gives a 260 wide box at x = 150 - 130 = 20.
        int boxWidth = Math.min(320, this.field_22789 - 40);
        int boxHeight = 18;
        int boxX = this.field_22789 / 2 - boxWidth / 2;
        int boxY = this.field_22790 / 2 - 20;
        this.urlField = new class_342(this.field_22793, boxX, boxY, boxWidth, boxHeight, class_2561.method_43473());
        this.urlField.method_1880(Integer.MAX_VALUE);
        this.urlField.method_25365(true);
        // Restores any text saved by method_25410 so it survives the rebuild.
        this.urlField.method_1852(this.urlValue);
        this.method_37063(this.urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = boxY + 30;
        // Three 90 wide buttons with 10 pixel gaps, centered as a row; for a width of 400 the x
        // values are 55, 155 and 255, so each button ends 10 pixels before the next starts.
        int leftButtonX = this.field_22789 / 2 - buttonWidth - 10 - buttonWidth / 2;
        int pasteButtonX = this.field_22789 / 2 - buttonWidth / 2;
        int rightButtonX = this.field_22789 / 2 + buttonWidth / 2 + 10;

        this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_download"), button -> startDownload())
                .method_46434(leftButtonX, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        this.pasteButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_paste"), button -> pasteClipboard())
                .method_46434(pasteButtonX, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        // The back button returns straight to the screen that opened this one.
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"),
                button -> class_310.method_1551().method_1507(this.parent))
                .method_46434(rightButtonX, buttonY, buttonWidth, buttonHeight).method_46431();

        this.method_37063(this.downloadButton);
        this.method_37063(this.pasteButton);
        this.method_37063(this.backButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.field_22789 / 2;
        int topY = this.field_22790 / 2 - 80;
        // Title and prompt sit 80 and 62 pixels above the vertical center, above the URL box.
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, topY, 0xFFFFFF);
        topY += 18;
        guiGraphics.method_27534(this.field_22793,
                class_2561.method_43471("dlc_manager.update.url_prompt"),
                centerX,
                topY,
                0xC8C8C8);

        if (this.downloading) {
            int barY = this.field_22790 / 2 + 60;
            String status = this.statusText == null ? "" : this.statusText;
            guiGraphics.method_25300(this.field_22793, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, this.progress);
            // The percentage stays 0 until a total size is known; otherwise progress is clamped to
            // 0..1 and rounded, e.g. 0.456 shows 46%.
            int percent = this.totalBytes > 0 ? Math.round(Math.max(0.0f, Math.min(1.0f, this.progress)) * 100.0f) : 0;
            guiGraphics.method_25300(this.field_22793, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, this.errorText, centerX, this.field_22790 / 2 + 60, 0xFF6B6B);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The text field gets each key first; if it consumes it, the screen's own handling is
        // skipped.
        if (this.urlField != null && this.urlField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (this.urlField != null && this.urlField.method_25400(codePoint, modifiers)) {
            return true;
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        if (this.urlField != null) {
            // The text is read before the super call, which may replace urlField, and written back
            // into the field afterwards.
            this.urlValue = this.urlField.method_1882();
        }
        super.method_25410(minecraft, width, height);
        if (this.urlField != null) {
            this.urlField.method_1852(this.urlValue);
        }
    }

    private void pasteClipboard() {
        // A null clipboard leaves the field as is; otherwise its trimmed text replaces the whole
        // field content.
        String clipboard = class_310.method_1551().field_1774.method_1460();
        if (clipboard != null) {
            this.urlField.method_1852(clipboard.trim());
        }
    }

    private void startDownload() {
        // Ignores clicks while a download is already running.
        if (this.downloading) return;
        // A null field value is treated as empty, so a missing URL only sets the url_empty error
        // and starts nothing.
        String url = this.urlField.method_1882() == null ? "" : this.urlField.method_1882().trim();
        if (url.isBlank()) {
            this.errorText = class_2561.method_43471("dlc_manager.update.url_empty").getString();
            return;
        }
        // State is reset before the thread starts so the first frame shows an empty bar and no old
        // error.
        this.downloading = true;
        this.progress = 0.0f;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.errorText = null;
        this.statusText = class_2561.method_43471("dlc_manager.update.url_downloading").getString();
        // The three buttons have field_22763 cleared for the whole download; each failure path
        // below sets it back, while the success path moves on to the confirmation screen instead.
        this.downloadButton.field_22763 = false;
        this.pasteButton.field_22763 = false;
        this.backButton.field_22763 = false;

        Thread thread = new Thread(() -> {
            Path outFile = null;
            try {
                // A null file is turned into an exception so the catch block handles it like any
                // other download failure.
                outFile = downloadToUpdateDir(url);
                if (outFile == null) {
                    throw new IOException("download failed");
                }
                // The package must parse, carry a manifest with version info and pass
                // isImportPackageValid; otherwise the downloaded file is deleted and an
                // invalid-import message is shown.
                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(outFile);
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                        || !DlcUpdateService.isImportPackageValid(outFile)) {
                    Files.deleteIfExists(outFile);
                    // UI state is only changed inside execute, on the client's own thread, not on
                    // this worker.
                    class_310.method_1551().execute(() -> {
                        showToast(
                                class_2561.method_43471("dlc_manager.update.manager_title"),
                                class_2561.method_43471("dlc_manager.update.import_invalid"));
                        this.errorText = class_2561.method_43471("dlc_manager.update.import_invalid").getString();
                        this.downloading = false;
                        this.downloadButton.field_22763 = true;
                        this.pasteButton.field_22763 = true;
                        this.backButton.field_22763 = true;
                    });
                    return;
                }
                // A false result here is reported as a missing DLC root.
                boolean ok = DlcUpdateService.importUpdatePackage(outFile);
                if (!ok) {
                    class_310.method_1551().execute(() -> {
                        showToast(
                                class_2561.method_43471("dlc_manager.update.manager_title"),
                                class_2561.method_43471("dlc_manager.update.dlc_root_missing"));
                        this.errorText = class_2561.method_43471("dlc_manager.update.dlc_root_missing").getString();
                        this.downloading = false;
                        this.downloadButton.field_22763 = true;
                        this.pasteButton.field_22763 = true;
                        this.backButton.field_22763 = true;
                    });
                    return;
                }
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                class_310.method_1551().execute(() -> {
                    // The buttons are not restored here; confirmReupdate replaces this screen with
                    // a confirmation screen.
                    this.downloading = false;
                    if (info != null) {
                        confirmReupdate(info.getBase(), info.getDlcOld(), info.getBaseNew(), info.getDlcNew());
                    } else {
                        class_310.method_1551().method_1507(this.parent);
                    }
                });
            } catch (Exception ex) {
                // Any exception, including one thrown during import, deletes the downloaded file;
                // a failed delete is ignored so the error message is still shown.
                if (outFile != null) {
                    try {
                        Files.deleteIfExists(outFile);
                    } catch (IOException ignored) {
                    }
                }
                // Exceptions without a message fall back to "download failed" for the url_failed
                // text.
                final String msg = ex.getMessage() == null ? "download failed" : ex.getMessage();
                class_310.method_1551().execute(() -> {
                    this.errorText = class_2561.method_43469("dlc_manager.update.url_failed", msg).getString();
                    this.downloading = false;
                    this.downloadButton.field_22763 = true;
                    this.pasteButton.field_22763 = true;
                    this.backButton.field_22763 = true;
                });
            }
        }, "dlc-update-url-download");
        thread.start();
    }

    private Path downloadToUpdateDir(String url) throws IOException {
        Path updateDir = DlcUpdateService.getUpdateDir();
        // With no update directory the download never starts; the exception ends up as the
        // url_failed message.
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);
        // Name fallback order: the service's suggestion, then a sanitized name from the URL, then
        // "update.zip"; ".zip" is appended unless already present in any case, e.g. "patch"
        // becomes "patch.zip" and "Patch.ZIP" is kept.
        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }
        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        return DlcDownloadService.download(url, updateDir, fileName, (done, total) -> {
            this.downloadedBytes = done;
            this.totalBytes = total;
            // Progress is done divided by total, e.g. 512 of 2048 bytes gives 0.25; a total of
            // zero or less keeps it at 0.
            this.progress = total > 0 ? (float) done / total : 0.0f;
        }, null);
    }

    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // The chain is resolved here only to build the changelog; startReupdate resolves it again
        // before applying.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        String changelog = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode());
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog);
    }

    private void confirmReupdateNow(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelog);
        // Accepting returns to this screen and starts the apply; declining goes back to the parent
        // screen.
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                // This screen is shown again before startReupdate so the apply runs with it open
                // and its buttons are cleared by setApplyingUpdates.
                class_310.method_1551().method_1507(this);
                startReupdate(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                class_310.method_1551().method_1507(this.parent);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private class_2561 buildReupdateMessage(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        // compactTransition supplies the two placeholders for the confirm_reapply text.
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        class_2561 base = class_2561.method_43469("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        // A null or blank changelog gives just the base message with no changelog section.
        if (changelog == null || changelog.isBlank()) {
            return base;
        }
        // The result is the base message, a blank line, the changelog heading, a newline and the
        // parsed changelog.
        return class_2561.method_43473()
                .method_10852(base)
                .method_27693("\n\n")
                .method_10852(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"))
                .method_27693("\n")
                .method_10852(DlcTextFormatter.parse(changelog));
    }

    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        // A null or empty chain shows the failure screen without starting a thread.
        if (chain == null || chain.isEmpty()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, false,
                    class_2561.method_43471("dlc_manager.update.failed")));
            return;
        }
        // Set before the thread starts so the screen cannot be closed while applyUpdates runs.
        setApplyingUpdates(true);
        Thread thread = new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            // No check result is passed, so the missing-files branch runs checkForUpdates(true)
            // itself.
            class_310.method_1551().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-url-apply");
        thread.start();
    }

    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult check) {
        // The flag is cleared first so this screen's buttons are usable again whichever screen
        // opens next.
        setApplyingUpdates(false);
        // Cases are checked in order: missing files, failure, follow-up downloads, then plain
        // success.
        if (result.isMissing()) {
            DlcUpdateService.UpdateCheckResult missingCheck =
                    check == null ? DlcUpdateService.checkForUpdates(true) : check;
            class_310.method_1551().method_1507(new DlcUpdateMissingScreen(parent, missingCheck, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, false,
                    class_2561.method_43471("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, true,
                class_2561.method_43471("dlc_manager.update.success")));
    }

    private void setApplyingUpdates(boolean applying) {
        this.applyingUpdates = applying;
        // The buttons are null until method_25426 has run, hence the checks.
        if (this.downloadButton != null) {
            this.downloadButton.field_22763 = !applying;
        }
        if (this.pasteButton != null) {
            this.pasteButton.field_22763 = !applying;
        }
        if (this.backButton != null) {
            this.backButton.field_22763 = !applying;
        }
    }

    @Override
    public boolean method_25422() {
        // False while applying, so escape does not close the screen; method_25419 below ignores
        // close requests for the same period.
        return !this.applyingUpdates;
    }

    @Override
    public void method_25419() {
        if (!this.applyingUpdates) {
            super.method_25419();
        }
    }

    private static String normalizeVersion(String value) {
        // Null or blank versions count as "1.0.0" so comparisons never see null.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    // Shows only the part of the version pair that changes; both parts when both or neither change.
    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String fromBase = normalizeVersion(oldBase);
        String fromDlc = normalizeVersion(oldDlc);
        // A blank new version means that part is unchanged, e.g. ("1.2", "3", "1.3", "") gives
        // toDlc "3", only the base changes and the result is ["1.2", "1.3"]; ("1.2", "3", null,
        // null) changes nothing and gives ["1.2+3", "1.2+3"].
        String toBase = normalizeVersion(newBase == null || newBase.isBlank() ? fromBase : newBase);
        String toDlc = normalizeVersion(newDlc == null || newDlc.isBlank() ? fromDlc : newDlc);

        boolean baseChanged = !fromBase.equals(toBase);
        boolean dlcChanged = !fromDlc.equals(toDlc);
        if (baseChanged && dlcChanged) {
            return new String[] {fromBase + "+" + fromDlc, toBase + "+" + toDlc};
        }
        if (baseChanged) {
            return new String[] {fromBase, toBase};
        }
        if (dlcChanged) {
            return new String[] {fromDlc, toDlc};
        }
        return new String[] {fromBase + "+" + fromDlc, toBase + "+" + toDlc};
    }

    /**
     * Returns true when it opened a follow-up screen, so the caller skips the success screen.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required additions are checked before remote ones; remote additions are looked at when
        // nothing required is missing.
        if (result.hasRequiredAdd()) {
            // If nothing required is missing, control falls through to the remote check below.
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(parent, missing));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(parent, missing));
                return true;
            }
            // With a remote addition but nothing remote missing, the parent screen opens and true
            // is still returned, so no success screen is shown.
            class_310.method_1551().method_1507(parent);
            return true;
        }
        // False when neither kind of addition applies; the caller then shows the success screen.
        return false;
    }

    private void showToast(class_2561 title, class_2561 description) {
        class_310 minecraft = class_310.method_1551();
        // Shows a toast with the given title and description through the client's toast handling.
        class_370.method_1990(minecraft.method_1566(), class_370.class_9037.field_47588, title, description);
    }

    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        // Fill width is clamped to 0..width, e.g. 240 wide at 0.5 fills 120 and at 1.3 fills 240;
        // the dark background is drawn first and the green fill over it.
        int fill = (int) (width * Math.max(0.0f, Math.min(1.0f, progress)));
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.method_25294(x, y, x + fill, y + height, 0xFF4CAF50);
    }
}
