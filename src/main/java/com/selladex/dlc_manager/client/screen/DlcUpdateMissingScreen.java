/*
 * Warns that some paths are missing and lists them, offering to force the update or cancel back to
 * the parent screen. Force starts a background thread that applies the updates with true as the
 * second argument, then hands the result to the main thread. There handleResult shows a failure or
 * success screen, or a download screen for entries still missing after required or remote
 * additions. While applying is set, both buttons are disabled and close requests are refused.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcUpdateMissingScreen extends class_437 {
    private final class_437 parent;
    private final DlcUpdateService.UpdateCheckResult updateResult;
    private final List<String> missingPaths;
    private class_4185 forceButton;
    private class_4185 cancelButton;
    private int scrollIndex;
    /**
     * Set once in startApply and never cleared here; each outcome replaces this screen instead of
     * re-enabling it.
     */
    private boolean applying;

    public DlcUpdateMissingScreen(class_437 parent, DlcUpdateService.UpdateCheckResult updateResult, List<String> missingPaths) {
        super(class_2561.method_43471("dlc_manager.update.missing_title"));
        this.parent = parent;
        this.updateResult = updateResult;
        // Null becomes an empty list, which draws no rows and no scroll bar.
        this.missingPaths = missingPaths == null ? List.of() : missingPaths;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;
        this.forceButton = class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.update.force"),
                        button -> startApply()
                )
                .method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .method_46431();
        this.cancelButton = class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.update.cancel"),
                        button -> class_310.method_1551().method_1507(parent)
                )
                .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.forceButton);
        this.method_37063(this.cancelButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = 20;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 16;
        guiGraphics.method_27534(this.field_22793,
                class_2561.method_43471("dlc_manager.update.missing_desc"),
                centerX,
                y,
                0xE6E6E6
        );
        y += 12;
        drawMissingList(guiGraphics, y);
    }

    private void drawMissingList(class_332 guiGraphics, int startY) {
        int listTop = startY;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        int totalLines = missingPaths.size();
        // On a 240-high window the list spans 48..170, which gives (170 - 48) / 12 = 10 rows; 25
        // paths then give maxScroll 15.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping on each draw keeps the index valid after a resize shrinks the list area.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            String path = missingPaths.get(i);
            guiGraphics.method_51433(this.field_22793, "- " + path, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int total, int visibleCount, int maxScroll) {
        // No bar is drawn when every path fits.
        if (maxScroll <= 0 || total <= visibleCount) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        // The thumb's height follows the visible share, with a minimum of 12: 10 of 25 rows on a
        // 122-pixel track give 48. Its top moves over the remaining 74 pixels, so index 15 of 15
        // puts its bottom on the track's end.
        int barHeight = Math.max(12, (bottom - top) * visibleCount / total);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same list bounds as render: title (20) + 16 + description 12
        int listTop = 48;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        int totalLines = missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // When everything fits, the event goes to the superclass; otherwise the index moves one
        // row per event, clamped to 0..maxScroll.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }
        int direction = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + direction));
        return true;
    }

    @Override
    public boolean method_25422() {
        // Returns false while the update is being applied.
        return !applying;
    }

    @Override
    public void method_25419() {
        // Close requests are dropped while applying; otherwise the superclass close runs.
        if (!applying) {
            super.method_25419();
        }
    }

    private void startApply() {
        if (applying) {
            return;
        }
        applying = true;
        if (forceButton != null) {
            forceButton.field_22763 = false;
        }
        if (cancelButton != null) {
            cancelButton.field_22763 = false;
        }
        // applyUpdates runs off the main thread, and its result is posted back with execute so
        // screen changes happen on the main thread.
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updateResult.getUpdates(), true);
            class_310.method_1551().execute(() -> handleResult(result));
        }, "dlc-update-force").start();
    }

    private void handleResult(DlcUpdateService.UpdateApplyResult result) {
        // A failed apply opens the failure result screen, which returns to this screen's parent
        // rather than to this screen.
        if (!result.isSuccess()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    parent,
                    false,
                    class_2561.method_43471("dlc_manager.update.failed")
            ));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                parent,
                true,
                class_2561.method_43471("dlc_manager.update.success")
        ));
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required additions are checked before remote ones, so when both have missing entries
        // only the required download screen opens.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> entries = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!entries.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(parent, entries));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> entries = DlcRemoteManager.collectMissing();
            if (!entries.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(parent, entries));
                return true;
            }
            // A remote addition with nothing left to download returns straight to the parent and
            // skips the success screen; a required addition with nothing missing falls through to
            // this check.
            class_310.method_1551().method_1507(parent);
            return true;
        }
        // false lets handleResult show the success screen.
        return false;
    }
}
