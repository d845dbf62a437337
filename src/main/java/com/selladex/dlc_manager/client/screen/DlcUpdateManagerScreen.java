/*
 * Lists the client's DLC update history as a scrollable set of rows, each with an optional
 * rollback, re-apply or apply button, and offers import from a zip, import by URL, a pack release
 * check and a Back action. refreshData loads a snapshot and a row plan, copies each row into
 * parallel lists indexed by row, and rebuilds all widgets; rendering then places only the row
 * buttons of the visible page. Row actions pass through a confirmation dialog, run on a named
 * background thread, and hand their result back to the client thread, where setApplyingUpdates
 * unlocks the buttons before a result or follow-up screen opens. The applyingUpdates flag also
 * blocks closing the screen while work runs.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Shows update history and exposes import/url/pack-update/rollback actions. */
public class DlcUpdateManagerScreen extends class_437 {
    /**
     * Screen that the Back button reopens; the result and dialog screens opened from here get this
     * screen, not the parent, as their parent.
     */
    private final class_437 parent;
    /**
     * history, rollbackTargets, rowActions, rowTypes, rowDisplayOld and rowDisplayNew are parallel
     * lists filled from the same plan rows, so index i in each describes the same row; readers
     * still guard with a size check and fall back to a default.
     */
    private List<DlcUpdateMeta> history = List.of();
    /**
     * Holds one row button per history entry, in row order, so a button's index here equals its
     * row index; it is cleared and refilled on every widget rebuild.
     */
    private List<class_4185> rollbackButtons = new ArrayList<>();
    private List<String> rollbackTargets = List.of();
    private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
    private List<DlcUpdateRowPlanner.Type> rowTypes = List.of();
    private List<String> rowDisplayOld = List.of();
    private List<String> rowDisplayNew = List.of();
    /**
     * currentVersion, baseVersion, rollbackFrom and rolledBackMode are copied from the runtime
     * snapshot on each refresh and feed both the header text and the row planner.
     */
    private String currentVersion;
    private String baseVersion;
    private String rollbackFrom;
    private boolean rolledBackMode;
    private DlcUpdateService.UpdateCheckResult updateCheck;
    /**
     * Set from the plan; when true an extra header line is drawn, which pushes the list down by 12
     * pixels.
     */
    private boolean hasVisibleUpdates;
    private class_4185 importButton;
    private class_4185 urlButton;
    private class_4185 packUpdateButton;
    private class_4185 backButton;
    /**
     * Index of the first history row on the page; clamped to the current maximum scroll on every
     * draw, so a shorter list after a refresh cannot leave it past the end.
     */
    private int scrollIndex;
    /**
     * True while a rollback or re-apply runs off-thread; row buttons stay disabled and the screen
     * cannot be closed until it is reset on the client thread.
     */
    private boolean applyingUpdates;

    public DlcUpdateManagerScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.update.manager_title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Reopening this screen runs this again, so every return here from a dialog or result
        // screen reloads the snapshot and rebuilds the widgets.
        refreshData();
    }

    public void refreshData() {
        // Snapshot, self-update history and row plan are all read before any field changes; the
        // new lists are built locally and assigned together, so the parallel lists always match in
        // length.
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot());
        this.currentVersion = snapshot.currentVersion;
        this.baseVersion = snapshot.baseVersion;
        this.rollbackFrom = snapshot.rollbackFrom;
        this.rolledBackMode = snapshot.rolledBackMode;
        this.updateCheck = snapshot.updateCheck;
        this.hasVisibleUpdates = false;
        DlcSelfUpdateService.SelfUpdateHistory selfHistory = DlcSelfUpdateService.loadHistory();
        DlcUpdateRowPlanner.PlanResult plan =
                DlcUpdateRowPlanner.planClientRows(snapshot.history, selfHistory, updateCheck, rolledBackMode, baseVersion, currentVersion);
        List<DlcUpdateMeta> planHistory = new ArrayList<>(plan.rows.size());
        List<String> planRollbackTargets = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Action> planActions = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Type> planTypes = new ArrayList<>(plan.rows.size());
        List<String> planDisplayOld = new ArrayList<>(plan.rows.size());
        List<String> planDisplayNew = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            planHistory.add(row.meta);
            planRollbackTargets.add(row.rollbackTarget);
            planActions.add(row.action);
            planTypes.add(row.type);
            planDisplayOld.add(row.displayOldVersion);
            planDisplayNew.add(row.displayNewVersion);
        }
        this.hasVisibleUpdates = plan.hasVisibleUpdates;
        this.history = planHistory;
        this.rollbackTargets = planRollbackTargets;
        this.rowActions = planActions;
        this.rowTypes = planTypes;
        this.rowDisplayOld = planDisplayOld;
        this.rowDisplayNew = planDisplayNew;
        // Must come after the lists are assigned, because one row button is created per entry of
        // the new history.
        buildWidgets();
    }

    private void buildWidgets() {
        // Clears all existing widgets first, so the old row buttons are dropped before new ones
        // are added.
        method_37067();
        int defaultButtonWidth = 120;
        int buttonHeight = 20;
        int bottomY = this.field_22790 - 40;
        int sideMargin = 20;
        int horizontalSpacing = 10;
        int totalHorizontalMargins = sideMargin * 2;
        int fourButtonMaxWidth = this.field_22789 - totalHorizontalMargins;
        // Fits four buttons and three 10-pixel gaps between 20-pixel side margins. Example: width
        // 400 gives (360 - 30) / 4 = 82, which lies between 80 and 120, so buttons are 82 wide;
        // width 800 gives 182 and width 300 gives 57, both of which fall back to the default 120.
        int maxButtonWidth = (fourButtonMaxWidth - horizontalSpacing * 3) / 4;
        int buttonWidth = maxButtonWidth > 80 && maxButtonWidth < defaultButtonWidth ? maxButtonWidth : defaultButtonWidth;
        int fourButtonWidth = buttonWidth * 4 + horizontalSpacing * 3;
        // Centers the four-button row; when the row is wider than the screen (width 300: 4 * 120 +
        // 30 = 510) the start is clamped to 20.
        int startX = Math.max(20, (this.field_22789 - fourButtonWidth) / 2);
        this.importButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import"), button -> importUpdate())
                .method_46434(startX, bottomY, buttonWidth, buttonHeight)
                .method_46431();
        int secondX = startX + buttonWidth + horizontalSpacing;
        this.urlButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import_url"),
                        button -> class_310.method_1551().method_1507(new DlcUpdateUrlScreen(this)))
                .method_46434(secondX, bottomY, buttonWidth, buttonHeight)
                .method_46431();
        int thirdX = secondX + buttonWidth + horizontalSpacing;
        this.packUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.check_button"),
                        button -> checkPackUpdate())
                .method_46434(thirdX, bottomY, buttonWidth, buttonHeight)
                .method_46431();
        // The pack check button is enabled only when a repository URL is configured at build time;
        // checkPackUpdate disables it during a check and enables it again afterward.
        packUpdateButton.field_22763 = hasPackUpdateRepoConfigured();
        int fourthX = thirdX + buttonWidth + horizontalSpacing;
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"),
                        button -> class_310.method_1551().method_1507(parent))
                .method_46434(fourthX, bottomY, buttonWidth, buttonHeight)
                .method_46431();
        method_37063(importButton);
        method_37063(urlButton);
        method_37063(packUpdateButton);
        method_37063(backButton);

        rollbackButtons.clear();
        // Creates a button for every row, including rows whose action is NONE; those stay hidden
        // because drawHistoryList only shows buttons whose action is not NONE.
        for (int i = 0; i < history.size(); i++) {
            DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
            class_2561 label;
            switch (action) {
                case MANAGER_ROLLBACK -> label = class_2561.method_43471("dlc_manager.update.rollback");
                case REUPDATE -> label = class_2561.method_43471("dlc_manager.update.reapply");
                case UPDATE -> label = class_2561.method_43471("dlc_manager.update.apply");
                // NONE and ROLLBACK both get the rollback label; a NONE button is never shown.
                default -> label = class_2561.method_43471("dlc_manager.update.rollback");
            }
            // Apply and re-apply labels get 80 pixels, the others 50; drawHistoryList repeats this
            // rule so that the right-aligned position matches the width.
            int width = action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE ? 80 : 50;
            class_4185 rollbackButton = class_4185.method_46430(label, btn -> {
                        // The row is found at click time from the button's position in
                        // rollbackButtons, which matches the row index because buttons are
                        // appended in row order.
                        int idx = rollbackButtons.indexOf(btn);
                        if (idx < 0 || idx >= rowActions.size()) {
                            return;
                        }
                        DlcUpdateRowPlanner.Action clicked = rowActions.get(idx);
                        if (clicked == DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK) {
                            // Rollback actions need a non-blank target from the plan; a null or
                            // blank target makes the click do nothing.
                            String target = rollbackTargets.get(idx);
                            if (target != null && !target.isBlank()) {
                                confirmManagerRollback(target);
                            }
                        } else if (clicked == DlcUpdateRowPlanner.Action.ROLLBACK) {
                            String target = rollbackTargets.get(idx);
                            if (target != null && !target.isBlank()) {
                                confirmRollback(target);
                            }
                        } else if (clicked == DlcUpdateRowPlanner.Action.REUPDATE || clicked == DlcUpdateRowPlanner.Action.UPDATE) {
                            DlcUpdateMeta meta = idx < history.size() ? history.get(idx) : null;
                            if (meta != null) {
                                // Re-apply and apply both replay the row's recorded transition
                                // from its old base and DLC versions to its new ones.
                                confirmReupdate(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew());
                            }
                        }
                    })
                    .method_46434(-10000, -10000, width, 16)
                    .method_46431();
            rollbackButton.field_22764 = false;
            method_37063(rollbackButton);
            rollbackButtons.add(rollbackButton);
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // The header heights (20, then 16, 14, 14, plus 12 for each optional line) must stay in
        // step with the fixed 64 used in method_25401.
        int centerX = this.field_22789 / 2;
        int y = 20;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 16;
        guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43469("dlc_manager.update.base", baseVersion),
                centerX,
                y,
                0xC8C8C8
        );
        y += 14;
        guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43469("dlc_manager.update.current", currentVersion),
                centerX,
                y,
                0xC8C8C8
        );
        y += 14;
        // In rolled-back mode an extra line shows the version rolled back from and the current
        // one.
        if (rolledBackMode) {
            guiGraphics.method_27534(
                    this.field_22793,
                    class_2561.method_43469(
                            "dlc_manager.update.rollback_info",
                            rollbackFrom,
                            currentVersion
                    ),
                    centerX,
                    y,
                    0xE6E6E6
            );
            y += 12;
        }
        if (hasVisibleUpdates) {
            guiGraphics.method_27534(
                    this.field_22793,
                    class_2561.method_43471("dlc_manager.update.desc"),
                    centerX,
                    y,
                    0xE6E6E6
            );
            y += 12;
        }

        // y now equals the list's top edge: 64, plus 12 for each optional line drawn.
        drawHistoryList(guiGraphics, y, mouseX, mouseY);
    }

    private void drawHistoryList(class_332 guiGraphics, int startY, int mouseX, int mouseY) {
        int listTop = startY;
        int listBottom = this.field_22790 - 60;
        int lineHeight = 20;
        int totalLines = history.size();
        // Rows are 20 pixels and the list stops 60 pixels above the bottom. Example: height 300
        // and top 64 give (240 - 64) / 20 = 8 visible rows; with 20 rows maxScroll is 12. At least
        // one row is always counted as visible.
        int visibleLines = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - visibleLines);
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int drawY = listTop;
        int end = Math.min(totalLines, scrollIndex + visibleLines);
        for (int i = scrollIndex; i < end; i++) {
            DlcUpdateMeta meta = history.get(i);
            String oldBase = meta == null ? null : meta.getBaseOld();
            String oldDlc = meta == null ? null : meta.getDlcOld();
            String newBase = meta == null ? null : meta.getBaseNew();
            String newDlc = meta == null ? null : meta.getDlcNew();
            // A blank or null new version means that part did not change, so the old one stands in
            // for the fallback label.
            if (newBase == null || newBase.isBlank()) {
                newBase = oldBase;
            }
            if (newDlc == null || newDlc.isBlank()) {
                newDlc = oldDlc;
            }
            // The planner's display strings are preferred; the normalized base+DLC pair is used
            // only when the display list is shorter than the history.
            String oldVersion = i < rowDisplayOld.size()
                    ? rowDisplayOld.get(i)
                    : normalizeVersion(oldBase) + "+" + normalizeVersion(oldDlc);
            String newVersion = i < rowDisplayNew.size()
                    ? rowDisplayNew.get(i)
                    : normalizeVersion(newBase) + "+" + normalizeVersion(newDlc);
            String line = oldVersion + " -> " + newVersion;
            // Rows without a type count as UPDATE; manager rows get a localized prefix and
            // re-apply rows a localized suffix.
            DlcUpdateRowPlanner.Type rowType = i < rowTypes.size() ? rowTypes.get(i) : DlcUpdateRowPlanner.Type.UPDATE;
            if (rowType == DlcUpdateRowPlanner.Type.MANAGER) {
                line = class_2561.method_43471("dlc_manager.update.manager_prefix").getString() + line;
            }
            if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
                line = line + " " + class_2561.method_43471("dlc_manager.update.rolled_back").getString();
            }
            guiGraphics.method_51433(this.field_22793, line, 24, drawY + 6, 0xE6E6E6, false);

            int buttonWidth = i < rowActions.size()
                    && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE
                    || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE)
                    ? 80
                    : 50;
            int buttonHeight = 16;
            // Right-aligns the button 24 pixels from the screen edge, with a 2-pixel top inset
            // inside the 20-pixel row.
            int buttonX = this.field_22789 - 24 - buttonWidth;
            int buttonY = drawY + 2;
            if (i >= 0 && i < rollbackButtons.size()) {
                class_4185 reupdateButton = rollbackButtons.get(i);
                DlcUpdateRowPlanner.Action action = i < rowActions.size()
                        ? rowActions.get(i)
                        : DlcUpdateRowPlanner.Action.NONE;
                boolean visible = action != DlcUpdateRowPlanner.Action.NONE;
                reupdateButton.field_22764 = visible;
                // A visible button is enabled only while no update work runs, which re-applies the
                // lock on every frame for buttons that come into view.
                reupdateButton.field_22763 = visible && !applyingUpdates;
                if (visible) {
                    reupdateButton.method_46421(buttonX);
                    reupdateButton.method_46419(buttonY);
                } else {
                    reupdateButton.method_46421(-10000);
                    reupdateButton.method_46419(-10000);
                }
            }
            drawY += lineHeight;
        }
        // Hides every button whose row is above or below the current page, so scrolling never
        // leaves a button clickable at a stale position.
        for (int i = 0; i < rollbackButtons.size(); i++) {
            if (i < scrollIndex || i >= end) {
                class_4185 button = rollbackButtons.get(i);
                button.field_22764 = false;
                button.method_46421(-10000);
                button.method_46419(-10000);
            }
        }
        renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, totalLines, visibleLines, maxScroll, mouseX, mouseY, history);
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, visibleLines, maxScroll);
    }

    private void renderChangelogTooltip(
            class_332 guiGraphics,
            int listTop,
            int listBottom,
            int lineHeight,
            int totalLines,
            int visibleLines,
            int maxScroll,
            int mouseX,
            int mouseY,
            List<DlcUpdateMeta> history
    ) {
        if (history == null || history.isEmpty() || mouseY < listTop || mouseY > listBottom) {
            return;
        }
        // Maps the mouse to a row. Example: top 64, mouse at 110 gives (110 - 64) / 20 = 2, so the
        // hovered row is scrollIndex + 2; indexes past the page or the list draw no tooltip.
        int index = scrollIndex + Math.max(0, (mouseY - listTop) / lineHeight);
        if (index < scrollIndex || index >= history.size() || index >= scrollIndex + visibleLines) {
            return;
        }
        DlcUpdateMeta meta = history.get(index);
        String lang = CrossPlatformRuntime.languageCode();
        // Null rows or rows with a blank changelog for the client language show nothing.
        String text = meta == null ? "" : meta.resolveChangelog(lang);
        if (text == null || text.isBlank()) {
            return;
        }
        // Wraps the title and changelog to the screen width minus 60, but never narrower than 120
        // pixels.
        int maxWidth = Math.max(120, this.field_22789 - 60);
        List<class_5481> lines = new ArrayList<>();
        lines.addAll(this.field_22793.method_1728(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), maxWidth));
        lines.addAll(DlcTextFormatter.splitMultiline(this.field_22793, text, maxWidth));
        guiGraphics.method_51447(this.field_22793, lines, mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Must match the header height laid out in method_25394 (20 + 16 + 14 + 14).
        int listTop = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int listBottom = this.field_22790 - 60;
        int lineHeight = 20;
        int totalLines = history.size();
        int visibleLines = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - visibleLines);
        if (maxScroll > 0) {
            // Moves one row per wheel event: a positive scrollY scrolls up, a negative one down,
            // and the result is clamped to 0..maxScroll. The event is consumed only when the list
            // can scroll; otherwise it goes to the default handling.
            int next = scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + next));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Locks every action button and blocks closing with Escape while the rollback runs off-thread.
     * The lock is released on the client thread before the result screen replaces this one.
     */
    private void startRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        // The lock is taken on the client thread before the worker starts.
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(targetVersion);
            // The outcome is posted back to the client thread, where widgets and screens may be
            // changed.
            class_310.method_1551().execute(() -> {
                setApplyingUpdates(false);
                if (!result.isSuccess()) {
                    class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                            this,
                            false,
                            class_2561.method_43471("dlc_manager.update.rollback_failed")
                    ));
                    return;
                }
                class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                        this,
                        true,
                        class_2561.method_43471("dlc_manager.update.rollback_success")
                ));
            });
        }, "dlc-update-rollback").start();
    }

    /**
     * Unlike startRollback, the self-update service rolls back to its previous version;
     * targetVersion is only checked for being blank here and is not passed on.
     */
    private void startManagerRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        setApplyingUpdates(true);
        new Thread(() -> {
            // Runs on the worker thread; only a boolean comes back, so a failure shows the generic
            // rollback failure message.
            boolean ok = DlcSelfUpdateService.rollbackToPrevious();
            class_310.method_1551().execute(() -> {
                setApplyingUpdates(false);
                if (!ok) {
                    class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                            this,
                            false,
                            class_2561.method_43471("dlc_manager.update.rollback_failed")
                    ));
                    return;
                }
                class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                        this,
                        true,
                        class_2561.method_43471("dlc_manager.update.rollback_success")
                ));
            });
        }, "dlc-selfupdate-rollback").start();
    }

    private void confirmRollback(String targetVersion) {
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = class_2561.method_43469(
                "dlc_manager.update.confirm_rollback",
                targetVersion
        );
        class_310.method_1551().method_1507(new class_410(
                accepted -> {
                    // The screen is shown again before the rollback starts, whatever the answer,
                    // so the widgets rebuilt by reopening are the ones setApplyingUpdates then
                    // locks.
                    class_310.method_1551().method_1507(this);
                    if (accepted) {
                        startRollback(targetVersion);
                    }
                },
                title,
                message,
                class_2561.method_43471("dlc_manager.confirm_yes"),
                class_2561.method_43471("dlc_manager.confirm_no")
        ));
    }

    private void confirmManagerRollback(String targetVersion) {
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        // Uses the same confirmation text as a regular rollback, filled with the planner's target
        // version.
        class_2561 message = class_2561.method_43469(
                "dlc_manager.update.confirm_rollback",
                targetVersion
        );
        class_310.method_1551().method_1507(new class_410(
                accepted -> {
                    class_310.method_1551().method_1507(this);
                    if (accepted) {
                        startManagerRollback(targetVersion);
                    }
                },
                title,
                message,
                class_2561.method_43471("dlc_manager.confirm_yes"),
                class_2561.method_43471("dlc_manager.confirm_no")
        ));
    }

    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // Only the DLC versions are required; base versions may be null and are passed on to the
        // chain resolver as they are.
        if (dlcOld == null || dlcNew == null) {
            return;
        }
        List<DlcUpdatePackage> updates = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        // A transition with no resolvable package chain fails at once on the client thread,
        // without locking the screen.
        if (updates == null || updates.isEmpty()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.update.failed")
            ));
            return;
        }
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updates, false);
            // Passes no cached check result, so a missing-files outcome makes handleReupdateResult
            // run a fresh update check.
            class_310.method_1551().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-reapply").start();
    }

    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // The chain is resolved here only to build the changelog for the dialog; startReupdate
        // resolves it again after acceptance.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        String changelogText = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode());
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelogText);
    }

    private void confirmReupdateNow(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelogText) {
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelogText);
        class_310.method_1551().method_1507(new class_410(
                accepted -> {
                    // Reopens this screen before starting, so the rebuilt widgets are the ones the
                    // lock applies to.
                    class_310.method_1551().method_1507(this);
                    if (accepted) {
                        startReupdate(baseOld, dlcOld, baseNew, dlcNew);
                    }
                },
                title,
                message,
                class_2561.method_43471("dlc_manager.confirm_yes"),
                class_2561.method_43471("dlc_manager.confirm_no")
        ));
    }

    private class_2561 buildReupdateMessage(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelogText) {
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        // The first two placeholders receive the compacted old and new versions, so the message
        // shows only the part that changed.
        class_2561 base = class_2561.method_43469("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        if (changelogText == null || changelogText.isBlank()) {
            return base;
        }
        // With a changelog, a blank line, the localized changelog title and the formatted
        // changelog text follow the base message.
        return class_2561.method_43473()
                .method_10852(base)
                .method_27693("\n\n")
                .method_10852(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"))
                .method_27693("\n")
                .method_10852(DlcTextFormatter.parse(changelogText));
    }

    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult updateCheck) {
        setApplyingUpdates(false);
        // Missing files are handled before plain failure, using the given check result or, when it
        // is null, a fresh forced check.
        if (result.isMissing()) {
            DlcUpdateService.UpdateCheckResult check = updateCheck == null
                    ? DlcUpdateService.checkForUpdates(true)
                    : updateCheck;
            class_310.method_1551().method_1507(new DlcUpdateMissingScreen(
                    this,
                    check,
                    result.getMissingPaths()
            ));
            return;
        }
        if (!result.isSuccess()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.update.failed")
            ));
            return;
        }
        // After success, follow-up download screens or a refreshed list may replace the generic
        // success screen.
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                this,
                true,
                class_2561.method_43471("dlc_manager.update.success")
        ));
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required additions take precedence over remote additions. If none are missing, remote
        // additions are checked next, and with neither the normal success screen follows.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(this, missing));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(this, missing));
                return true;
            }
            // Remote additions with nothing missing reload the data and reshow this screen;
            // returning true keeps the success screen from opening.
            refreshData();
            class_310.method_1551().method_1507(this);
            return true;
        }
        return false;
    }

    private static String normalizeVersion(String version) {
        // Null or blank versions become 1.0.0; others are trimmed.
        return version == null || version.isBlank() ? "1.0.0" : version.trim();
    }

    /**
     * Builds the old and new labels, showing only the changed part. Example: old 1.0.0 and 1.2.0,
     * new base blank and DLC 1.3.0 gives 1.2.0 and 1.3.0, since the blank base falls back to the
     * old one; when both parts change, or neither does, full base+DLC pairs are returned.
     */
    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String oldB = normalizeVersion(oldBase);
        String oldD = normalizeVersion(oldDlc);
        String newB = normalizeVersion(newBase == null || newBase.isBlank() ? oldB : newBase);
        String newD = normalizeVersion(newDlc == null || newDlc.isBlank() ? oldD : newDlc);
        boolean baseChanged = !oldB.equals(newB);
        boolean dlcChanged = !oldD.equals(newD);
        if (baseChanged && dlcChanged) {
            return new String[]{oldB + "+" + oldD, newB + "+" + newD};
        }
        if (baseChanged) {
            return new String[]{oldB, newB};
        }
        if (dlcChanged) {
            return new String[]{oldD, newD};
        }
        return new String[]{oldB + "+" + oldD, newB + "+" + newD};
    }

    /**
     * The pack-update button is not locked here; checkPackUpdate manages it separately.
     */
    private void setApplyingUpdates(boolean applying) {
        // Stored first so that drawHistoryList keeps rows that scroll into view disabled as well.
        this.applyingUpdates = applying;
        if (importButton != null) {
            importButton.field_22763 = !applying;
        }
        if (urlButton != null) {
            urlButton.field_22763 = !applying;
        }
        if (backButton != null) {
            backButton.field_22763 = !applying;
        }
        for (class_4185 button : rollbackButtons) {
            button.field_22763 = !applying;
        }
    }

    @Override
    public boolean method_25422() {
        // Escape does not close the screen while update work runs.
        return !applyingUpdates;
    }

    @Override
    public void method_25419() {
        // Any close request is ignored while update work runs, so the worker's callback always
        // finds this screen's state in place.
        if (!applyingUpdates) {
            super.method_25419();
        }
    }

    private void importUpdate() {
        // A cancelled picker returns null, and nothing happens.
        Path file = DlcUpdateFilePicker.pickUpdateZip("Import Update");
        if (file == null) {
            return;
        }
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(file);
        // The package must parse, carry a manifest version and pass the service's validity check
        // before anything is imported.
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                || !DlcUpdateService.isImportPackageValid(file)) {
            showToast(class_2561.method_43471("dlc_manager.update.manager_title"),
                    class_2561.method_43471("dlc_manager.update.import_invalid"));
            return;
        }
        // A failed import reports the DLC root as missing and stops before any prompt.
        if (!DlcUpdateService.importUpdatePackage(file)) {
            showToast(class_2561.method_43471("dlc_manager.update.manager_title"),
                    class_2561.method_43471("dlc_manager.update.dlc_root_missing"));
            return;
        }
        DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
        if (version != null) {
            // After import, the manifest's transition is offered for application through the same
            // changelog dialog as a row re-apply.
            confirmReupdate(version.getBase(), version.getDlcOld(), version.getBaseNew(), version.getDlcNew());
        } else {
            refreshData();
        }
    }

    private void checkPackUpdate() {
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        if (repoUrl == null || repoUrl.isBlank()) {
            return;
        }
        if (packUpdateButton != null) {
            packUpdateButton.field_22763 = false;
        }
        // Local versions default to 1.0.0 and are read here on the client thread; the worker only
        // uses these copies.
        String localBase = baseVersion == null || baseVersion.isBlank() ? "1.0.0" : baseVersion;
        String localDlc = currentVersion == null || currentVersion.isBlank() ? "1.0.0" : currentVersion;
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result = null;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcPathConfig.getModpackUrl(),
                        repoUrl,
                        localBase,
                        localDlc,
                        DlcPackReleaseUpdateService.Side.CLIENT
                );
            } catch (Exception ignored) {
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            class_310.method_1551().execute(() -> {
                if (packUpdateButton != null) {
                    // Re-enabled on the client thread whatever the outcome, ending the disable
                    // made before the thread started.
                    packUpdateButton.field_22763 = true;
                }
                // An available update opens the release screen; otherwise a non-blank error shows
                // a failure toast, and any remaining case shows the no-updates toast.
                if (finalResult != null && finalResult.hasUpdate()) {
                    class_310.method_1551().method_1507(new DlcPackReleaseUpdateScreen(this, finalResult));
                    return;
                }
                if (finalResult != null && finalResult.error != null && !finalResult.error.isBlank()) {
                    showToast(
                            class_2561.method_43471("dlc_manager.update.manager_title"),
                            class_2561.method_43469("dlc_manager.pack_update.check_failed", finalResult.error)
                    );
                    return;
                }
                showToast(
                        class_2561.method_43471("dlc_manager.update.manager_title"),
                        class_2561.method_43471("dlc_manager.pack_update.no_updates")
                );
            });
        }, "dlc-pack-update-check-manual").start();
    }

    private boolean hasPackUpdateRepoConfigured() {
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        return repoUrl != null && !repoUrl.isBlank();
    }

    private void showToast(class_2561 title, class_2561 desc) {
        class_310 minecraft = class_310.method_1551();
        // Shows a system toast through the client's toast manager; it does not change the current
        // screen.
        class_370.method_1990(minecraft.method_1566(), class_370.class_9037.field_47588, title, desc);
    }

    private void drawScrollBar(class_332 guiGraphics, int listTop, int listBottom, int totalLines, int visibleLines, int maxScroll) {
        // No bar is drawn when everything fits on one page.
        if (maxScroll <= 0 || totalLines <= visibleLines) {
            return;
        }
        int x = this.field_22789 - 12;
        int barWidth = 4;
        // The thumb height is proportional to the share of rows visible, at least 12 pixels, and
        // its offset follows scrollIndex / maxScroll. Example: range 176, 8 of 20 rows gives
        // height 70 and free space 106; at scrollIndex 6 of 12 the thumb starts 53 pixels below
        // the top.
        int barHeight = Math.max(12, (listBottom - listTop) * visibleLines / totalLines);
        int barSpace = Math.max(1, (listBottom - listTop) - barHeight);
        int barY = listTop + (int) ((float) scrollIndex / maxScroll * barSpace);
        guiGraphics.method_25294(x, listTop, x + barWidth, listBottom, 0xFF2B2B2B);
        guiGraphics.method_25294(x, barY, x + barWidth, barY + barHeight, 0xFF6B6B6B);
    }
}
