/*
 * Shows the pending DLC update packages with their version changes and changelogs, and lets the
 * user apply them, skip this update or go back to the parent. The constructor decides once whether
 * the update is forced, which is when any package manifest is hidden; a forced update gets only an
 * apply button, and method_25422 then returns false. Applying goes through a confirmation dialog,
 * then runs DlcUpdateService.applyUpdates on a background thread and passes the outcome back
 * through class_310.method_1551().execute to handleApplyResult, which picks the next screen. The
 * applying flag and statusText are shared by that flow and the drawing code, which disables every
 * button while applying is set.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcUpdatePromptScreen extends class_437 {
    private final class_437 parent;
    private final DlcUpdateService.UpdateCheckResult result;
    /**
     * True when any package manifest reports isHidden. It is computed once in the constructor, and
     * when it is true it wins over allowSkipThisUpdate in the layout.
     */
    private final boolean forceUpdate;
    private final boolean allowSkipThisUpdate;

    private class_4185 applyButton;
    private class_4185 skipThisUpdateButton;
    private class_4185 cancelButton;

    /**
     * Index of the first wrapped line drawn in the list. The draw pass and method_25401 both clamp
     * it to the current maxScroll.
     */
    private int scrollIndex = 0;
    /**
     * Set by startApply and never cleared here. The screen is left through handleApplyResult, so
     * once set it blocks re-entry, closing and the buttons for the rest of this instance's life.
     */
    private boolean applying = false;
    private String statusText = "";

    public DlcUpdatePromptScreen(class_437 parent, DlcUpdateService.UpdateCheckResult result) {
        // The two-argument form never shows the skip button.
        this(parent, result, false);
    }

    public DlcUpdatePromptScreen(class_437 parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        super(class_2561.method_43471("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
        this.forceUpdate = hasHiddenUpdates(result);
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // The buttons sit 40 pixels above field_22790. The list stops at field_22790 - 70, which
        // leaves room for the 20-pixel-high buttons.
        int y = this.field_22790 - 40;

        if (forceUpdate) {
            applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> {
                confirmApply();
            }).method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).method_46431();
            this.method_37063(applyButton);
            // Fields for unused buttons are set to null because the draw code and startApply
            // null-check each button before touching it.
            skipThisUpdateButton = null;
            cancelButton = null;
        } else if (allowSkipThisUpdate) {
            int spacing = 6;
            int skipButtonWidth = 108;
            // With the widths here the row is 120 + 108 + 120 + 12 = 360 pixels. At a field_22789
            // of 854, startX is 427 - 180 = 247, skip starts at 373 and cancel at 487.
            int totalWidth = buttonWidth + skipButtonWidth + buttonWidth + spacing * 2;
            int startX = this.field_22789 / 2 - totalWidth / 2;

            applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> {
                confirmApply();
            }).method_46434(startX, y, buttonWidth, buttonHeight).method_46431();

            skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update"), button -> {
                skipThisUpdate();
            }).method_46434(startX + buttonWidth + spacing, y, skipButtonWidth, buttonHeight).method_46431();

            cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel"), button -> {
                class_310.method_1551().method_1507(parent);
            }).method_46434(startX + buttonWidth + spacing + skipButtonWidth + spacing, y, buttonWidth, buttonHeight).method_46431();

            this.method_37063(applyButton);
            this.method_37063(skipThisUpdateButton);
            this.method_37063(cancelButton);
        } else {
            applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply"), button -> {
                confirmApply();
            }).method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).method_46431();
            cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel"), button -> {
                class_310.method_1551().method_1507(parent);
            }).method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight).method_46431();
            skipThisUpdateButton = null;
            this.method_37063(applyButton);
            this.method_37063(cancelButton);
        }
    }

    private void skipThisUpdate() {
        // The skip is recorded only when there is an update to skip. The parent is reopened in
        // every case.
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result);
        }
        class_310.method_1551().method_1507(parent);
    }

    private void confirmApply() {
        class_2561 title = class_2561.method_43471("dlc_manager.update.title");
        class_2561 message = class_2561.method_43471("dlc_manager.update.confirm_apply");
        // Either answer reopens this same instance, so scroll position and state are kept and the
        // dialog is gone while applying.
        class_310.method_1551().method_1507(new class_410(confirmed -> {
            class_310.method_1551().method_1507(this);
            if (confirmed) {
                // The first attempt passes forceMissing as false.
                startApply(false);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        if (applyButton != null) {
            // The enabled state of each button is rewritten from applying on every frame, so it
            // stays correct even if the buttons are rebuilt after startApply ran.
            applyButton.field_22763 = !applying;
        }
        if (cancelButton != null) {
            cancelButton.field_22763 = !applying;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.field_22763 = !applying;
        }

        int centerX = this.field_22789 / 2;
        int y = 20;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 16;
        // A null current version, or blank base and dlc parts, are shown as 1.0.0 through
        // normalizeVersion.
        String currentVersion = result.getCurrent() == null ? formatVersionPair("", "") : formatVersionPair(result.getCurrent().getBase(), result.getCurrent().getDlc());
        guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.update.current_full", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        // Both branches advance y by 12, so the list always starts at 62. method_25401 hard-codes
        // that same value.
        if (applying) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.method_25300(this.field_22793, text, centerX, y, 0xE6E6E6);
            y += 12;
        } else {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawUpdateList(guiGraphics, y);
    }

    private void drawUpdateList(class_332 guiGraphics, int startY) {
        // The lines are rebuilt every frame, so wrapping follows the current width and any change
        // in result.
        List<class_5481> lines = buildUpdateLines();
        int listTop = startY;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        // With a field_22790 of 480, listBottom is 410 and (410 - 62) / 12 gives 29 visible lines.
        // Math.max keeps at least one line on very short screens.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping again here covers the line count shrinking, for example when the width grows
        // and fewer wrapped lines are needed.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            guiGraphics.method_51430(this.field_22793, lines.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private List<class_5481> buildUpdateLines() {
        List<class_5481> lines = new ArrayList<>();
        // A null result or an empty update list gives an empty list, so nothing is drawn and no
        // scroll bar appears.
        List<DlcUpdatePackage> updates = result == null ? List.of() : result.getUpdates();
        if (updates == null || updates.isEmpty()) {
            return lines;
        }

        String lang = CrossPlatformRuntime.languageCode();
        // Lines are drawn from x 24, so the width is trimmed by 56. It never drops below 120, even
        // on narrow screens.
        int maxWidth = Math.max(120, this.field_22789 - 56);
        for (DlcUpdatePackage pkg : updates) {
            // Each package contributes its wrapped header, the changelog title and text when the
            // changelog is not blank, and then class_5481.field_26385. That last line is counted
            // in the scroll maths like any other line.
            String updateLine = "- " + formatUpdateLine(pkg);
            lines.addAll(this.field_22793.method_1728(class_2561.method_43470(updateLine), maxWidth));
            String changelog = "";
            if (pkg != null && pkg.getManifest() != null) {
                // The changelog is resolved for the current language code from
                // CrossPlatformRuntime.
                changelog = pkg.getManifest().resolveChangelog(lang);
            }
            if (changelog != null && !changelog.isBlank()) {
                lines.addAll(this.field_22793.method_1728(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), maxWidth));
                lines.addAll(DlcTextFormatter.splitMultiline(this.field_22793, changelog, maxWidth));
            }
            lines.add(class_5481.field_26385);
        }
        return lines;
    }

    private String formatUpdateLine(DlcUpdatePackage pkg) {
        // A package without a manifest or version info yields an empty string, so its header is
        // just "- ".
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return "";
        }

        DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
        String oldBase = normalizeVersion(version.getBase());
        String oldDlc = normalizeVersion(version.getDlcOld());
        String newBase = normalizeVersion(version.getBaseNew());
        String newDlc = normalizeVersion(version.getDlcNew());
        if (newBase == null || newBase.isBlank()) {
            newBase = oldBase;
        }
        if (newDlc == null || newDlc.isBlank()) {
            newDlc = oldDlc;
        }

        // With base 1.2.0 kept and dlc going from 3 to 4, this gives "3 -> 4". With both parts
        // changing it gives "1.2.0+3 -> 1.3.0+4". With neither changing, both strings equal
        // "1.2.0+3", which is returned alone without an arrow.
        String[] compact = compactTransition(oldBase, oldDlc, newBase, newDlc);
        String from = compact[0];
        String to = compact[1];
        if (from.equals(to)) {
            return from;
        }
        return from + " -> " + to;
    }

    private String formatVersionPair(String base, String dlc) {
        // Each half goes through normalizeVersion, so a missing part appears as 1.0.0 rather than
        // "null".
        return normalizeVersion(base) + "+" + normalizeVersion(dlc);
    }

    private String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase);
        String targetDlc = normalizeVersion(newDlc);

        // Comparison happens after normalizing, so null and blank count as equal to 1.0.0, and
        // surrounding spaces are ignored.
        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);

        if (baseChanged && dlcChanged) {
            return new String[]{formatVersionPair(sourceBase, sourceDlc), formatVersionPair(targetBase, targetDlc)};
        }
        if (baseChanged) {
            return new String[]{sourceBase, targetBase};
        }
        if (dlcChanged) {
            return new String[]{sourceDlc, targetDlc};
        }
        return new String[]{formatVersionPair(sourceBase, sourceDlc), formatVersionPair(targetBase, targetDlc)};
    }

    private String normalizeVersion(String value) {
        // Null or blank input becomes 1.0.0, and anything else is trimmed, so callers never
        // receive null.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // No bar is drawn when every line fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        // The bar height is proportional to the visible share of lines, with a minimum of 12. For
        // a track of 348 with 29 of 58 lines visible, the bar is 174 high. maxTrack is then 174,
        // and scrollIndex 29 of maxScroll 29 puts the bar at top + 174.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Float division keeps intermediate positions from truncating to zero before the multiply.
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        // This repeats the y offsets from the draw code (20 + 16 + 14 + 12). It must be changed
        // together with them, or scrolling will use a different page size from the one drawn.
        int listTop = 20 + 16 + 14 + 12;
        int listBottom = this.field_22790 - 70;
        int lineHeight = 12;
        int totalLines = buildUpdateLines().size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // Positive deltaY moves up one line. Each call moves exactly one line, whatever the
            // size of the delta.
            int step = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        // When everything fits, the event is passed to the superclass unchanged.
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean method_25422() {
        // Returns false both for a forced update and during an apply.
        return !forceUpdate && !applying;
    }

    @Override
    public void method_25419() {
        // While applying, closing through this method does nothing. This keeps the screen in place
        // until handleApplyResult replaces it.
        if (!applying) {
            super.method_25419();
        }
    }

    private boolean hasHiddenUpdates(DlcUpdateService.UpdateCheckResult result) {
        if (result == null || result.getUpdates() == null) {
            return false;
        }
        for (DlcUpdatePackage pkg : result.getUpdates()) {
            // Null packages and null manifests are skipped. One hidden package is enough to force
            // the update.
            if (pkg != null && pkg.getManifest() != null && pkg.getManifest().isHidden()) {
                return true;
            }
        }
        return false;
    }

    private void startApply(boolean forceMissing) {
        // Re-entry is ignored, so a second confirmation cannot start a second worker thread.
        if (applying) {
            return;
        }
        applying = true;
        // The status message is resolved to a plain string once here and drawn as-is while
        // applying.
        statusText = class_2561.method_43471("dlc_manager.update.applying").getString();
        if (applyButton != null) {
            applyButton.field_22763 = false;
        }
        if (cancelButton != null) {
            cancelButton.field_22763 = false;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.field_22763 = false;
        }

        new Thread(() -> {
            // The local result shadows the field; this.result is the original check result, and
            // its package list is what gets applied.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(this.result.getUpdates(), forceMissing);
            // The outcome is handed to class_310.method_1551().execute, so handleApplyResult runs
            // there rather than on the worker thread.
            class_310.method_1551().execute(() -> handleApplyResult(result));
        }, "dlc-update-apply").start();
    }

    private void handleApplyResult(DlcUpdateService.UpdateApplyResult result) {
        // Checks run in a fixed order: missing files first, then failure, then follow-up
        // downloads, and finally the success screen. Every next screen receives parent, not this
        // screen.
        if (result.isMissing()) {
            // The missing-files screen gets the original check result together with the missing
            // paths.
            class_310.method_1551().method_1507(new DlcUpdateMissingScreen(parent, this.result, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, false, class_2561.method_43471("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(parent, true, class_2561.method_43471("dlc_manager.update.success")));
    }

    /**
     * Returns true only after it has opened another screen, so handleApplyResult skips the success
     * screen.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }

        // Required additions take precedence over remote ones. If nothing required is missing, the
        // remote additions are checked next.
        if (result.hasRequiredAdd()) {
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
            // A remote addition with nothing left to download returns straight to the parent. A
            // required addition with nothing missing and no remote addition falls through to the
            // success screen instead.
            class_310.method_1551().method_1507(parent);
            return true;
        }

        return false;
    }
}
