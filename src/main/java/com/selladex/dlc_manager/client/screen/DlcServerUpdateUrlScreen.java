/*
 * Lets the user type or paste a URL, downloads that file into the update directory on a background
 * thread, checks it as an update package and imports it for the server entry. The worker writes
 * progress, byte counts and status into volatile fields, and method_25394 reads them each frame.
 * Each outcome is posted back with execute, so the downloading flag, the buttons and the error
 * text are reset on the main thread. The three buttons stay disabled while downloading is true,
 * and the typed text survives a resize through urlValue.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerUpdateUrlScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    private class_342 urlField;
    private class_4185 downloadButton;
    private class_4185 pasteButton;
    private class_4185 backButton;
    /**
     * Set on the main thread in startDownload and cleared only inside tasks posted back from the
     * worker; it gates the buttons, the progress display and method_25422.
     */
    private volatile boolean downloading;
    /**
     * Fraction of the download written by the download callback; it stays 0 for an unknown total,
     * and readers clamp it to 0..1 before use.
     */
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    /**
     * Stays 0 when no size is reported, which makes the percent label show 0% rather than a value
     * derived from progress.
     */
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Carries the field's text across a rebuild: method_25410 saves it before the superclass call
     * and method_25426 writes it into the new field.
     */
    private String urlValue = "";

    public DlcServerUpdateUrlScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.update.import_url_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        // The box is at most 320 wide and keeps a 20-pixel margin on each side; on a 200-wide
        // window it is 160 wide, starting at x = 100 - 80 = 20.
        int boxWidth = Math.min(320, this.field_22789 - 40);
        int boxHeight = 18;
        int boxX = this.field_22789 / 2 - boxWidth / 2;
        int boxY = this.field_22790 / 2 - 20;
        this.urlField = new class_342(this.field_22793, boxX, boxY, boxWidth, boxHeight, class_2561.method_43473());
        // Integer.MAX_VALUE is passed so long URLs are not cut short by a length limit.
        this.urlField.method_1880(Integer.MAX_VALUE);
        this.urlField.method_25365(true);
        this.urlField.method_1852(urlValue);
        this.method_37063(this.urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = boxY + 30;
        // The three 90-wide buttons form a row with 10-pixel gaps: on a 400-wide window download
        // spans 55..145, paste 155..245 and back 255..345.
        int downloadX = this.field_22789 / 2 - buttonWidth - 10 - (buttonWidth / 2);
        int pasteX = this.field_22789 / 2 - buttonWidth / 2;
        int backX = this.field_22789 / 2 + buttonWidth / 2 + 10;

        this.downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_download"), button -> startDownload())
                .method_46434(downloadX, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        this.pasteButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.url_paste"), button -> pasteClipboard())
                .method_46434(pasteX, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        // Back opens the parent screen directly; it is disabled during a download, so it cannot
        // leave mid-transfer.
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), button -> class_310.method_1551().method_1507(parent))
                .method_46434(backX, buttonY, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.downloadButton);
        this.method_37063(this.pasteButton);
        this.method_37063(this.backButton);
        // A resize during a download rebuilds the buttons, so they start disabled while it runs.
        this.downloadButton.field_22763 = !downloading;
        this.pasteButton.field_22763 = !downloading;
        this.backButton.field_22763 = !downloading;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int topY = this.field_22790 / 2 - 80;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, topY, 0xFFFFFF);
        topY += 18;
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.url_prompt"), centerX, topY, 0xC8C8C8);
        // While downloading, the status, bar and percent are drawn below the centre; otherwise
        // only a non-blank error appears in that place.
        if (downloading) {
            int progressY = this.field_22790 / 2 + 60;
            String status = statusText != null ? statusText : "";
            guiGraphics.method_25300(this.field_22793, status, centerX, progressY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, progressY, 240, 8, progress);
            // For example, 3,000 of 12,000 bytes gives progress 0.25 and shows 25%; the clamp
            // keeps the value within 0..100 even if more bytes than the total are reported.
            int percentValue = totalBytes > 0
                    ? Math.round(Math.max(0.0F, Math.min(1.0F, progress)) * 100.0F)
                    : 0;
            String percent = percentValue + "%";
            guiGraphics.method_25300(this.field_22793, percent, centerX, progressY + 10, 0xC8C8C8);
        } else if (errorText != null && !errorText.isBlank()) {
            int errorY = this.field_22790 / 2 + 60;
            guiGraphics.method_25300(this.field_22793, errorText, centerX, errorY, 0xFF6B6B);
        }
    }

    @Override
    public boolean method_25422() {
        return !downloading;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key presses go to the URL field first, and only keys it does not consume reach the
        // superclass handling; method_25400 does the same for typed characters.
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
        // The text is captured before the superclass call because that call rebuilds the widgets
        // and method_25426 seeds the new field from urlValue.
        if (this.urlField != null) {
            urlValue = this.urlField.method_1882();
        }
        super.method_25410(minecraft, width, height);
        if (this.urlField != null) {
            this.urlField.method_1852(urlValue);
        }
    }

    private void pasteClipboard() {
        String clip = class_310.method_1551().field_1774.method_1460();
        // A null clipboard leaves the field untouched; otherwise the trimmed text replaces the
        // field's whole content.
        if (clip != null) {
            this.urlField.method_1852(clip.trim());
        }
    }

    private void startDownload() {
        // Stops a second click from starting a parallel worker.
        if (downloading) {
            return;
        }
        String url = this.urlField.method_1882() == null ? "" : this.urlField.method_1882().trim();
        // A blank URL only sets an error and returns; no worker starts and the buttons stay
        // enabled.
        if (url.isBlank()) {
            errorText = class_2561.method_43471("dlc_manager.update.url_empty").getString();
            return;
        }
        // State is reset and the buttons are disabled on the calling thread before the worker
        // starts, so the next frame already shows the download state.
        downloading = true;
        progress = 0.0F;
        downloadedBytes = 0L;
        totalBytes = 0L;
        errorText = null;
        statusText = class_2561.method_43471("dlc_manager.update.url_downloading").getString();
        downloadButton.field_22763 = false;
        pasteButton.field_22763 = false;
        backButton.field_22763 = false;

        new Thread(() -> {
            Path target = null;
            try {
                target = downloadToUpdateDir(url);
                // A null path is turned into an exception so it takes the same clean-up and error
                // path as a thrown failure.
                if (target == null) {
                    throw new IOException("download failed");
                }
                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(target);
                // The file counts as valid only if it parses, has a manifest with a version and
                // passes the import check; otherwise it is deleted and the invalid-package message
                // is shown.
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                        || !DlcUpdateService.isImportPackageValid(target)) {
                    Files.deleteIfExists(target);
                    class_310.method_1551().execute(() -> {
                        errorText = class_2561.method_43471("dlc_manager.update.import_invalid").getString();
                        downloading = false;
                        downloadButton.field_22763 = true;
                        pasteButton.field_22763 = true;
                        backButton.field_22763 = true;
                    });
                    return;
                }
                // Passes the entry, 8000 and the downloaded file; a false result re-enables the
                // buttons and shows the generic update failure.
                boolean ok = DlcServerConnection.importUpdatePackage(entry, 8000, target);
                class_310.method_1551().execute(() -> {
                    downloading = false;
                    downloadButton.field_22763 = true;
                    pasteButton.field_22763 = true;
                    backButton.field_22763 = true;
                    if (!ok) {
                        errorText = class_2561.method_43471("dlc_manager.update.failed").getString();
                        return;
                    }
                    // On success a manager parent reloads its data before it is shown again; any
                    // other parent is simply reopened.
                    if (parent instanceof DlcServerUpdateManagerScreen manager) {
                        manager.refreshData();
                    }
                    class_310.method_1551().method_1507(parent);
                });
            } catch (Exception e) {
                // target is still null if the download itself threw, so only a file that was
                // written gets deleted; a failed delete is swallowed so the error still reaches
                // the screen.
                if (target != null) {
                    try {
                        Files.deleteIfExists(target);
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
                // A message-less exception falls back to "download failed", which is inserted into
                // the translated failure text.
                String msg = e.getMessage() == null ? "download failed" : e.getMessage();
                class_310.method_1551().execute(() -> {
                    errorText = class_2561.method_43469("dlc_manager.update.url_failed", msg).getString();
                    downloading = false;
                    downloadButton.field_22763 = true;
                    pasteButton.field_22763 = true;
                    backButton.field_22763 = true;
                });
            }
        }, "dlc-server-update-url-download").start();
    }

    private Path downloadToUpdateDir(String url) throws IOException {
        // A missing update directory becomes an IOException, which the worker's catch reports like
        // any other download failure.
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);
        // The name is chosen in three steps: the service's suggestion for the URL, then a
        // sanitised name taken from the URL, then update.zip.
        String name = DlcDownloadService.suggestFileName(url);
        if (name == null || name.isBlank()) {
            name = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (name == null || name.isBlank()) {
            name = "update.zip";
        } else if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name + ".zip";
        }
        totalBytes = 0L;
        downloadedBytes = 0L;
        // The callback runs on the downloading thread and only writes the volatile fields; done
        // 512 of total 2048 sets progress to 0.25, and a total of 0 or less keeps it at 0.
        return DlcDownloadService.download(url, updateDir, name, (done, total) -> {
            downloadedBytes = done;
            totalBytes = total;
            progress = total > 0L ? (float) done / total : 0.0F;
        }, null);
    }

    private void drawProgressBar(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        // A fraction of 0.5 on the 240-wide bar fills 120 pixels; the dark track is drawn first so
        // the green fill covers it.
        int filled = (int) (width * Math.max(0.0F, Math.min(1.0F, progress)));
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
