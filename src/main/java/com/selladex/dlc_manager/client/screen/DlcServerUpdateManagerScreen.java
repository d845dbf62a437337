/*
 * Shows a server's DLC update history and lets the user apply, re-apply or roll back entries,
 * import or push update packages, and check for modpack releases. refreshData clears the row data
 * and rebuilds the widgets, then fetches the server's update state on a worker thread and hands
 * the result back through class_310.method_1551().execute. On that callback, buildRows fills seven
 * parallel lists indexed by row, and buildWidgets makes one action button per row. Each render
 * places only the visible row buttons and parks the rest at -10000. Network actions set the
 * applying flag, run off-thread, then clear it and either show a result screen or refresh.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerUpdateState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner.Action;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcServerUpdateManagerScreen extends class_437 {
    /**
     * Static, so it is shared by every instance of this screen. Only the first successful state
     * fetch sets it, so later refreshes skip the automatic release check and leave checkPackUpdate
     * as the only way to check again.
     */
    private static final AtomicBoolean PACK_RELEASE_CHECKED_ONCE = new AtomicBoolean(false);

    /**
     * Screen reopened by the back button and passed on as nothing else; child screens get this
     * screen as their parent instead.
     */
    private final class_437 parent;
    /**
     * Server target passed to every DlcServerConnection call and to the URL and release screens
     * opened from here.
     */
    private final DlcServerEntry entry;
    /**
     * Kept as fields so setApplying and checkPackUpdate can toggle them later; buildWidgets
     * replaces all of them on every rebuild.
     */
    private class_4185 importButton;
    private class_4185 pushUpdateButton;
    private class_4185 urlButton;
    private class_4185 packUpdateCheckButton;
    private class_4185 backButton;

    /**
     * First visible row. drawHistoryList clamps it down to the current maximum scroll, and
     * method_25401 keeps it between 0 and that maximum.
     */
    private int scrollIndex;
    /**
     * This list and the six below are parallel: index i of each describes the same planned row.
     * buildRows replaces all seven together and refreshData resets all to empty, yet readers still
     * bounds-check each list on its own.
     */
    private List<DlcUpdateMeta> rows = List.of();
    private List<Action> rowActions = List.of();
    private List<String> rollbackTargets = List.of();
    private List<String> actionOld = List.of();
    private List<String> actionNew = List.of();
    private List<String> displayOld = List.of();
    private List<String> displayNew = List.of();
    /**
     * One button per entry in rows, at the same index; the click handler recovers its row by
     * finding the clicked button's position here.
     */
    private final List<class_4185> actionButtons = new ArrayList<>();

    /**
     * Stays "" until a fetch succeeds, because null server values are turned into "" before being
     * stored.
     */
    private String currentVersion = "";
    private String baseVersion = "";
    /**
     * May be null; it feeds isRollbackMarkerActive and the rollback info header line.
     */
    private String rollbackFrom;
    private boolean rolledBackMode;
    /**
     * Taken from the planner. When true it adds a 12-pixel description line to the header, which
     * method_25401 must mirror when it works out where the list starts.
     */
    private boolean hasVisibleUpdates;

    /**
     * True from refreshData until the main-thread callback runs; while set, importUpdate and
     * pushUpdates do nothing and the list shows the checking message.
     */
    private boolean loading;
    private boolean loadFailed;
    /**
     * True while an apply, rollback, import or push request is in flight; drawHistoryList hides
     * every row button while it is set.
     */
    private boolean applying;
    /**
     * Trimmed repository value from the server; when blank, the release check button is disabled
     * and checkPackUpdate returns at once.
     */
    private String packUpdateRepoUrl = "";
    private String packModpackUrl = "";

    public DlcServerUpdateManagerScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.update.manager_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        // Every call to this override starts a fresh fetch, so each time the hook runs the
        // displayed data is reloaded from the server.
        refreshData();
    }

    /**
     * Resets all row state before fetching so that stale rows and buttons never show next to the
     * loading message.
     */
    void refreshData() {
        loading = true;
        loadFailed = false;
        applying = false;
        rows = List.of();
        rowActions = List.of();
        rollbackTargets = List.of();
        actionOld = List.of();
        actionNew = List.of();
        displayOld = List.of();
        displayNew = List.of();
        // Built now with empty rows, so only the five bottom buttons exist while the fetch runs.
        buildWidgets();

        new Thread(() -> {
            DlcServerUpdateState state;
            try {
                // Times out after 8000; any exception becomes a null state, which the callback
                // reports as a failed load.
                state = DlcServerConnection.fetchUpdateState(entry, 8000);
            } catch (Exception ex) {
                state = null;
            }
            boolean shouldCheckPackUpdate = false;
            if (state != null) {
                // The flag is consumed only on success, so a failed first load leaves the
                // automatic check for a later refresh.
                shouldCheckPackUpdate = PACK_RELEASE_CHECKED_ONCE.compareAndSet(false, true);
            }

            DlcPackReleaseUpdateService.CheckResult packUpdateResult = null;
            // With a missing or blank repository no check runs, but the once-only flag has still
            // been consumed.
            if (state != null
                    && shouldCheckPackUpdate
                    && state.updateGithubRepo != null
                    && !state.updateGithubRepo.isBlank()) {
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                        state.modpackUrl,
                        state.updateGithubRepo,
                        state.baseVersion,
                        state.dlcVersion,
                        DlcPackReleaseUpdateService.Side.SERVER
                );
            }
            // Effectively final copies, since the lambda below cannot capture the reassigned
            // locals.
            DlcServerUpdateState finalState = state;
            boolean finalShouldCheckPackUpdate = shouldCheckPackUpdate;
            DlcPackReleaseUpdateService.CheckResult finalPackUpdateResult = packUpdateResult;
            // Every field write and widget rebuild happens in this callback rather than on the
            // worker thread.
            class_310.method_1551().execute(() -> {
                loading = false;
                if (finalState == null) {
                    loadFailed = true;
                } else {
                    loadFailed = false;
                    // Nulls become "" so the header text and later isBlank checks never meet null.
                    baseVersion = finalState.baseVersion == null ? "" : finalState.baseVersion;
                    currentVersion = finalState.dlcVersion == null ? "" : finalState.dlcVersion;
                    packUpdateRepoUrl = finalState.updateGithubRepo == null ? "" : finalState.updateGithubRepo.trim();
                    packModpackUrl = finalState.modpackUrl == null ? "" : finalState.modpackUrl.trim();
                    rollbackFrom = finalState.rollbackFrom;
                    // Must be computed before buildRows, because the planner receives
                    // rolledBackMode.
                    rolledBackMode = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, baseVersion, currentVersion);
                    buildRows(finalState);
                }
                // Rebuilt again to create one button per new row and to re-evaluate the release
                // check button from packUpdateRepoUrl.
                buildWidgets();
                // Only the automatic check opens the release screen here, with this screen as its
                // parent.
                if (finalShouldCheckPackUpdate
                        && finalPackUpdateResult != null
                        && finalPackUpdateResult.hasUpdate()) {
                    class_310.method_1551().method_1507(
                            new DlcPackReleaseUpdateScreen(this, finalPackUpdateResult, entry)
                    );
                }
            });
        }, "dlc-server-update-refresh").start();
    }

    /**
     * Converts the planner's row objects into the parallel lists; the widgets, the renderer and
     * the click handler all look rows up by the same index. A plan with three rows gives every
     * list size three.
     */
    private void buildRows(DlcServerUpdateState state) {
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planServerRows(
                state.history,
                state.updates,
                rolledBackMode,
                baseVersion,
                currentVersion
        );

        List<DlcUpdateMeta> list = new ArrayList<>(plan.rows.size());
        List<Action> actions = new ArrayList<>(plan.rows.size());
        List<String> targets = new ArrayList<>(plan.rows.size());
        List<String> olds = new ArrayList<>(plan.rows.size());
        List<String> news = new ArrayList<>(plan.rows.size());
        List<String> displayOlds = new ArrayList<>(plan.rows.size());
        List<String> displayNews = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            list.add(row.meta);
            actions.add(row.action);
            targets.add(row.rollbackTarget);
            olds.add(row.oldVersion);
            news.add(row.newVersion);
            displayOlds.add(row.displayOldVersion);
            displayNews.add(row.displayNewVersion);
        }
        // Assigned only after the loop, so no reader sees lists of differing lengths from this
        // method.
        hasVisibleUpdates = plan.hasVisibleUpdates;
        rows = list;
        rowActions = actions;
        rollbackTargets = targets;
        actionOld = olds;
        actionNew = news;
        displayOld = displayOlds;
        displayNew = displayNews;
    }

    /**
     * Rebuilds all widgets from scratch: five bottom buttons sharing one width, then one hidden
     * action button per row.
     */
    private void buildWidgets() {
        method_37067();
        int buttonCount = 5;
        int margin = 12;
        int spacing = 8;
        int availableWidth = Math.max(200, field_22789 - margin * 2);
        // Worked examples: width 400 gives available 376 and (376-32)/5 = 68; width 854 gives 159,
        // capped at 110; a very narrow screen floors available at 200, giving 33, which is raised
        // to 40.
        int buttonWidth = Math.min(110, Math.max(40, (availableWidth - spacing * (buttonCount - 1)) / buttonCount));
        int buttonHeight = 20;
        int y = field_22790 - 40;
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        // At width 854 the total is 110*5 + 32 = 582, so the row starts at (854-582)/2 = 136. When
        // the row is wider than the screen, the start is pinned to the 12-pixel margin.
        int startX = Math.max(margin, (field_22789 - totalWidth) / 2);

        importButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import"), btn -> importUpdate())
                .method_46434(startX, y, buttonWidth, buttonHeight)
                .method_46431();
        int pushX = startX + buttonWidth + spacing;
        pushUpdateButton = class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.server.update_push"),
                        btn -> pushUpdates()
                )
                .method_46434(pushX, y, buttonWidth, buttonHeight)
                .method_46431();
        int urlX = pushX + buttonWidth + spacing;
        urlButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import_url"),
                        btn -> class_310.method_1551().method_1507(new DlcServerUpdateUrlScreen(this, entry)))
                .method_46434(urlX, y, buttonWidth, buttonHeight)
                .method_46431();
        int packCheckX = urlX + buttonWidth + spacing;
        packUpdateCheckButton = class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.pack_update.check_button"),
                        btn -> checkPackUpdate()
                )
                .method_46434(packCheckX, y, buttonWidth, buttonHeight)
                .method_46431();
        // On the first build packUpdateRepoUrl is still "", so the button starts disabled until
        // the fetch callback rebuilds.
        packUpdateCheckButton.field_22763 = !packUpdateRepoUrl.isBlank();
        int backX = packCheckX + buttonWidth + spacing;
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"),
                        btn -> class_310.method_1551().method_1507(parent))
                .method_46434(backX, y, buttonWidth, buttonHeight)
                .method_46431();

        method_37063(importButton);
        method_37063(pushUpdateButton);
        method_37063(urlButton);
        method_37063(packUpdateCheckButton);
        method_37063(backButton);

        actionButtons.clear();
        for (int i = 0; i < rows.size(); i++) {
            // A missing action counts as NONE; NONE and ROLLBACK both fall to the default rollback
            // label.
            Action action = i < rowActions.size() ? rowActions.get(i) : Action.NONE;
            class_2561 label = switch (action) {
                case REUPDATE -> class_2561.method_43471("dlc_manager.update.reapply");
                case UPDATE -> class_2561.method_43471("dlc_manager.update.apply");
                default -> class_2561.method_43471("dlc_manager.update.rollback");
            };
            // 80 pixels for the apply and reapply labels, 50 otherwise; drawHistoryList repeats
            // this rule when positioning.
            int buttonW = action == Action.REUPDATE || action == Action.UPDATE
                    ? 80
                    : 50;
            // Row buttons start off-screen; drawHistoryList moves the visible ones into place.
            class_4185 actionButton = class_4185.method_46430(label, btn -> {
                        // The row index comes from the clicked button's position in actionButtons,
                        // which lines up with the parallel lists because they are rebuilt
                        // together.
                        int idx = actionButtons.indexOf(btn);
                        if (idx < 0 || idx >= rowActions.size()) {
                            return;
                        }
                        Action chosen = rowActions.get(idx);
                        String oldVersion = idx < actionOld.size() ? actionOld.get(idx) : null;
                        String newVersion = idx < actionNew.size() ? actionNew.get(idx) : null;
                        String rollbackTarget = idx < rollbackTargets.size() ? rollbackTargets.get(idx) : null;
                        DlcUpdateMeta meta = idx < rows.size() ? rows.get(idx) : null;
                        String baseOld = meta == null ? null : meta.getBaseOld();
                        String baseNew = meta == null ? null : meta.getBaseNew();
                        // NONE rows match no branch, so a click on one does nothing.
                        if (chosen == Action.ROLLBACK) {
                            confirmRollback(rollbackTarget);
                        } else if (chosen == Action.REUPDATE) {
                            confirmReupdate(baseOld, oldVersion, baseNew, newVersion);
                        } else if (chosen == Action.UPDATE) {
                            confirmApply(baseOld, oldVersion, baseNew, newVersion);
                        }
                    })
                    .method_46434(-10000, -10000, buttonW, 16)
                    .method_46431();
            actionButton.field_22764 = false;
            method_37063(actionButton);
            actionButtons.add(actionButton);
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Header lines sit at y 20, 36 and 50, so the list starts at 64 plus 12 for each optional
        // line below; with both optional lines shown it starts at 88.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = field_22789 / 2;
        int y = 20;
        guiGraphics.method_27534(field_22793, method_25440(), centerX, y, 0xFFFFFF);
        y += 16;
        guiGraphics.method_27534(field_22793, class_2561.method_43469(
                "dlc_manager.update.base",
                baseVersion
        ), centerX, y, 0xC8C8C8);
        y += 14;
        guiGraphics.method_27534(field_22793, class_2561.method_43469(
                "dlc_manager.update.current",
                currentVersion
        ), centerX, y, 0xC8C8C8);
        y += 14;
        // Shown only while the rollback marker is active, naming the version rolled back from and
        // the current one.
        if (rolledBackMode) {
            guiGraphics.method_27534(field_22793, class_2561.method_43469(
                    "dlc_manager.update.rollback_info",
                    rollbackFrom,
                    currentVersion
            ), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (hasVisibleUpdates) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawHistoryList(guiGraphics, y, mouseX, mouseY);
    }

    /**
     * Computes the visible window, clamps the scroll position, then draws either a status message
     * or the row labels while moving each visible row's button next to its label.
     */
    private void drawHistoryList(class_332 guiGraphics, int startY, int mouseX, int mouseY) {
        int listTop = startY;
        int listBottom = field_22790 - 60;
        int lineHeight = 20;
        int totalLines = rows.size();
        // Example: height 300 gives listBottom 240; with listTop 64 that leaves 176/20 = 8 visible
        // rows, so 12 rows give maxScroll 4.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Needed when rows shrink or the window is resized between frames.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        // Each status message returns early without moving buttons; in these states rows is empty,
        // so no row buttons exist.
        if (loading) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.server.update_checking"),
                    field_22789 / 2, (listTop + listBottom) / 2, 0xC8C8C8);
            return;
        }
        if (loadFailed) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.server.update_failed"),
                    field_22789 / 2, (listTop + listBottom) / 2, 0xFF7777);
            return;
        }
        if (rows.isEmpty()) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.server.update_empty"),
                    field_22789 / 2, (listTop + listBottom) / 2, 0xC8C8C8);
            return;
        }

        int y = listTop;
        int visibleEnd = Math.min(totalLines, scrollIndex + maxVisible);
        for (int i = scrollIndex; i < visibleEnd; i++) {
            DlcUpdateMeta meta = rows.get(i);
            String sourceBase = meta == null ? null : meta.getBaseOld();
            String sourceDlc = meta == null ? null : meta.getDlcOld();
            String targetBase = meta == null ? null : meta.getBaseNew();
            String targetDlc = meta == null ? null : meta.getDlcNew();
            // A blank target half falls back to its source, so an unchanged base or DLC version
            // shows the same on both sides.
            if (targetBase == null || targetBase.isBlank()) {
                targetBase = sourceBase;
            }
            if (targetDlc == null || targetDlc.isBlank()) {
                targetDlc = sourceDlc;
            }
            // The planner's display strings win; the fallback joins base and DLC with "+", with
            // blanks as "1.0.0", e.g. base null and DLC "2.1" gives "1.0.0+2.1".
            String oldText = i < displayOld.size()
                    ? displayOld.get(i)
                    : normalizeVersion(sourceBase) + "+" + normalizeVersion(sourceDlc);
            String newText = i < displayNew.size()
                    ? displayNew.get(i)
                    : normalizeVersion(targetBase) + "+" + normalizeVersion(targetDlc);
            String label = oldText + " -> " + newText;
            // Rows offered for re-update get the localized rolled-back suffix.
            if (i < rowActions.size() && rowActions.get(i) == Action.REUPDATE) {
                label = label + " " + class_2561.method_43471("dlc_manager.update.rolled_back").getString();
            }
            guiGraphics.method_51433(field_22793, label, 24, y + 6, 0xE6E6E6, false);

            int buttonIndex = i;
            int buttonWidth = buttonIndex < rowActions.size()
                    && (rowActions.get(buttonIndex) == Action.REUPDATE
                    || rowActions.get(buttonIndex) == Action.UPDATE)
                    ? 80
                    : 50;
            int buttonHeight = 16;
            // Right-aligned 24 pixels from the edge, mirroring the labels' 24-pixel left margin.
            int buttonX = field_22789 - 24 - buttonWidth;
            int buttonY = y + 2;

            if (buttonIndex >= 0 && buttonIndex < actionButtons.size()) {
                class_4185 actionButton = actionButtons.get(buttonIndex);
                Action action = buttonIndex < rowActions.size() ? rowActions.get(buttonIndex) : Action.NONE;
                // NONE rows, and every row while applying, are hidden and moved off-screen; this
                // is recomputed every frame, so it overrides what setApplying set.
                boolean enabled = action != Action.NONE && !applying;
                actionButton.field_22764 = enabled;
                actionButton.field_22763 = enabled;
                if (enabled) {
                    actionButton.method_46421(buttonX);
                    actionButton.method_46419(buttonY);
                } else {
                    actionButton.method_46421(-10000);
                    actionButton.method_46419(-10000);
                }
            }

            y += lineHeight;
        }

        // Buttons of rows scrolled out of view are hidden and parked so they cannot be clicked at
        // their old positions.
        for (int i = 0; i < actionButtons.size(); i++) {
            if (i < scrollIndex || i >= visibleEnd) {
                class_4185 actionButton = actionButtons.get(i);
                actionButton.field_22764 = false;
                actionButton.method_46421(-10000);
                actionButton.method_46419(-10000);
            }
        }

        renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, totalLines, maxVisible, mouseX, mouseY, rows);
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    /**
     * Shows the hovered row's changelog in the user's language, wrapped to the screen width.
     */
    private void renderChangelogTooltip(class_332 guiGraphics,
                                        int listTop,
                                        int listBottom,
                                        int lineHeight,
                                        int totalLines,
                                        int maxVisible,
                                        int mouseX,
                                        int mouseY,
                                        List<DlcUpdateMeta> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return;
        }
        // Maps mouseY to a row: listTop 64, mouseY 105 and scrollIndex 2 give 2 + 41/20 = 4.
        int hoverIndex = scrollIndex + Math.max(0, (mouseY - listTop) / lineHeight);
        if (hoverIndex < scrollIndex || hoverIndex >= rows.size() || hoverIndex >= scrollIndex + maxVisible) {
            return;
        }
        DlcUpdateMeta meta = rows.get(hoverIndex);
        // The changelog text is chosen by the current language code through resolveChangelog; a
        // blank result shows no tooltip.
        String lang = CrossPlatformRuntime.languageCode();
        String changelog = meta == null ? "" : meta.resolveChangelog(lang);
        if (changelog == null || changelog.isBlank()) {
            return;
        }
        // Wraps to the screen width minus 60, but never narrower than 120 pixels.
        int maxWidth = Math.max(120, field_22789 - 60);
        List<class_5481> lines = new ArrayList<>();
        // The localized tooltip title comes first, followed by the changelog split into wrapped
        // lines.
        lines.addAll(field_22793.method_1728(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), maxWidth));
        lines.addAll(DlcTextFormatter.splitMultiline(field_22793, changelog, maxWidth));
        guiGraphics.method_51447(field_22793, lines, mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Same header height as laid out in method_25394 (20 + 16 + 14 + 14).
        int listTop = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int listBottom = field_22790 - 60;
        int lineHeight = 20;
        int totalLines = rows.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // Each event moves exactly one row whatever its size; a positive vertical value
            // scrolls up.
            int step = vertical > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        // Lists that fit entirely on screen hand the event to the superclass.
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * A blank or null target returns without a dialog. Both dialog answers show this screen again,
     * and only acceptance starts the rollback.
     */
    private void confirmRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = class_2561.method_43469("dlc_manager.update.confirm_rollback", targetVersion);
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                // This screen is shown again before the request starts, so setApplying runs after
                // any re-initialisation that redisplaying the screen triggers.
                class_310.method_1551().method_1507(this);
                startRollback(targetVersion);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message,
                class_2561.method_43471("dlc_manager.confirm_yes"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * Missing DLC versions abort. The message uses compactTransition so that only the changed half
     * is shown: 1.0.0+2.0 to 1.0.0+2.1 reads as "2.0" and "2.1".
     */
    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        if (dlcOld == null || dlcNew == null) {
            return;
        }
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = class_2561.method_43469("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                class_310.method_1551().method_1507(this);
                startApply(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message,
                class_2561.method_43471("dlc_manager.confirm_yes"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * Same flow as confirmReupdate, but with a fixed message; both send the four values
     * unnormalized to startApply.
     */
    private void confirmApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        if (dlcOld == null || dlcNew == null) {
            return;
        }
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = class_2561.method_43471("dlc_manager.update.confirm_apply");
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                class_310.method_1551().method_1507(this);
                startApply(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message,
                class_2561.method_43471("dlc_manager.confirm_yes"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * Sends the rollback with an 8000 timeout; an exception becomes a null result, which
     * handleUpdateResult treats as failure.
     */
    private void startRollback(String targetVersion) {
        setApplying(true);
        new Thread(() -> {
            DlcServerConnection.UpdateResponse result;
            try {
                result = DlcServerConnection.rollbackUpdate(entry, 8000, targetVersion);
            } catch (Exception ex) {
                result = null;
            }
            DlcServerConnection.UpdateResponse finalResult = result;
            class_310.method_1551().execute(() -> handleUpdateResult(finalResult));
        }, "dlc-server-update-rollback").start();
    }

    /**
     * Same pattern as startRollback, for applying a transition between the given base and DLC
     * versions.
     */
    private void startApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        setApplying(true);
        new Thread(() -> {
            DlcServerConnection.UpdateResponse result;
            try {
                result = DlcServerConnection.applyUpdate(entry, 8000, baseOld, dlcOld, baseNew, dlcNew);
            } catch (Exception ex) {
                result = null;
            }
            DlcServerConnection.UpdateResponse finalResult = result;
            class_310.method_1551().execute(() -> handleUpdateResult(finalResult));
        }, "dlc-server-update-apply").start();
    }

    /**
     * Clears applying first. A null or not-ok result opens the failure screen; success asks
     * whether to restart now or later, and later refreshes the data and shows this screen again.
     */
    private void handleUpdateResult(DlcServerConnection.UpdateResponse result) {
        setApplying(false);
        if (result == null || !result.ok) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.server.update_push_failed")
            ));
            return;
        }
        class_2561 title = class_2561.method_43471("dlc_manager.update.manager_title");
        class_2561 message = class_2561.method_43471("dlc_manager.server.update.restart");
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                class_310.method_1551().method_1507(this);
                restartServer();
            } else {
                refreshData();
                class_310.method_1551().method_1507(this);
            }
        }, title, message,
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")));
    }

    /**
     * Errors from the restart request are swallowed; the data is refreshed and this screen shown
     * again whether or not the request worked.
     */
    private void restartServer() {
        new Thread(() -> {
            try {
                DlcServerConnection.restartServer(entry, 8000);
            } catch (Exception ignored) {
            }
            class_310.method_1551().execute(() -> {
                refreshData();
                class_310.method_1551().method_1507(this);
            });
        }, "dlc-server-restart").start();
    }

    /**
     * Toggles field_22763 on the import, URL, push and back buttons and on every row button; the
     * release check button is left to checkPackUpdate.
     */
    private void setApplying(boolean value) {
        applying = value;
        if (importButton != null) {
            importButton.field_22763 = !value;
        }
        if (urlButton != null) {
            urlButton.field_22763 = !value;
        }
        if (pushUpdateButton != null) {
            pushUpdateButton.field_22763 = !value;
        }
        if (backButton != null) {
            backButton.field_22763 = !value;
        }
        for (class_4185 button : actionButtons) {
            button.field_22763 = !value;
        }
    }

    /**
     * Ignored while busy. The file picker runs on the calling thread, and a null path means no
     * file was chosen, so nothing is sent.
     */
    private void importUpdate() {
        if (applying || loading) {
            return;
        }
        Path zip = DlcUpdateFilePicker.pickAnyFile(class_2561.method_43471("dlc_manager.update.import").getString());
        if (zip == null) {
            return;
        }
        // Set only after a file is chosen, so cancelling the picker leaves the buttons enabled.
        setApplying(true);
        new Thread(() -> {
            boolean ok;
            try {
                ok = DlcServerConnection.importUpdatePackage(entry, 8000, zip);
            } catch (Exception ex) {
                ok = false;
            }
            boolean success = ok;
            class_310.method_1551().execute(() -> {
                setApplying(false);
                if (!success) {
                    class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                            this,
                            false,
                            class_2561.method_43471("dlc_manager.update.failed")
                    ));
                    return;
                }
                refreshData();
                class_310.method_1551().method_1507(this);
            });
        }, "dlc-server-update-import").start();
    }

    /**
     * Disables its own button during the check and restores it afterwards. Blank versions are sent
     * as "1.0.0".
     */
    private void checkPackUpdate() {
        if (packUpdateRepoUrl == null || packUpdateRepoUrl.isBlank()) {
            return;
        }
        if (packUpdateCheckButton != null) {
            packUpdateCheckButton.field_22763 = false;
        }
        String base = baseVersion == null || baseVersion.isBlank() ? "1.0.0" : baseVersion;
        String dlc = currentVersion == null || currentVersion.isBlank() ? "1.0.0" : currentVersion;
        // Outcome order: an available update opens the release screen, a non-blank error shows a
        // failure toast, and anything else, including a null result after an exception, shows the
        // no-updates toast.
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        packModpackUrl,
                        packUpdateRepoUrl,
                        base,
                        dlc,
                        DlcPackReleaseUpdateService.Side.SERVER
                );
            } catch (Exception ex) {
                result = null;
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            class_310.method_1551().execute(() -> {
                if (packUpdateCheckButton != null) {
                    // Re-enabled only while a repository value is still known.
                    packUpdateCheckButton.field_22763 = !packUpdateRepoUrl.isBlank();
                }
                if (finalResult != null && finalResult.hasUpdate()) {
                    class_310.method_1551().method_1507(new DlcPackReleaseUpdateScreen(this, finalResult, entry));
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
        }, "dlc-server-pack-update-check-manual").start();
    }

    /**
     * Called only from checkPackUpdate, so those results are reported without leaving this screen.
     */
    private void showToast(class_2561 title, class_2561 desc) {
        class_310 minecraft = class_310.method_1551();
        class_370.method_1990(
                minecraft.method_1566(),
                class_370.class_9037.field_47588,
                title,
                desc
        );
    }

    /**
     * Pushes the local DLC root's update folder to the server, naming it by its path relative to
     * the game directory.
     */
    private void pushUpdates() {
        if (applying || loading) {
            return;
        }
        Path updateDir = DlcPathConfig.getDlcRoot().resolve("update");
        if (!Files.isDirectory(updateDir)) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.server.update_push_failed")
            ));
            return;
        }
        Path gameDir = DlcPaths.gameDir();
        // A folder outside the game directory cannot be expressed as a relative path, so the push
        // fails here instead.
        if (!updateDir.startsWith(gameDir)) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.server.update_push_failed")
            ));
            return;
        }
        // Example: game dir /g and update dir /g/dlc/update give "dlc/update"; backslashes become
        // forward slashes so Windows paths arrive in the same form.
        String relative = gameDir.relativize(updateDir).toString().replace('\\', '/');
        if (relative.isBlank()) {
            class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.update.failed")
            ));
            return;
        }

        setApplying(true);
        new Thread(() -> {
            boolean ok;
            try {
                // Uses a 20000 timeout, longer than the other requests, with an empty first list
                // and the single relative folder in the second. Only IOException is caught here.
                ok = DlcServerConnection.push(entry, 20000, List.of(), List.of(relative), "overwrite");
            } catch (IOException ex) {
                ok = false;
            }
            boolean success = ok;
            class_310.method_1551().execute(() -> {
                setApplying(false);
                if (!success) {
                    class_310.method_1551().method_1507(new DlcUpdateResultScreen(
                            this,
                            false,
                            class_2561.method_43471("dlc_manager.server.update_push_failed")
                    ));
                    return;
                }
                refreshData();
                class_310.method_1551().method_1507(this);
            });
        }, "dlc-server-update-push").start();
    }

    /**
     * Example: a 176-pixel track with 8 of 12 rows visible gives a thumb of max(20, 176*8/12) =
     * 117; at scrollIndex 2 of 4 it sits at top + 59*2/4 = top + 29.
     */
    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = field_22789 - 18;
        int barWidth = 6;
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int barY = top + (bottom - top - barHeight) * scrollIndex / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    /**
     * Null or blank becomes "1.0.0"; anything else is trimmed.
     */
    private static String normalizeVersion(String value) {
        if (value == null || value.isBlank()) {
            return "1.0.0";
        }
        return value.trim();
    }

    /**
     * Builds the two strings for the reapply message. Blank targets fall back to the source; if
     * both halves change, or neither does, full base+DLC strings are returned, otherwise only the
     * changed half, e.g. base 1.0 to 1.1 with DLC unchanged gives "1.0" and "1.1".
     */
    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase == null || newBase.isBlank() ? sourceBase : newBase);
        String targetDlc = normalizeVersion(newDlc == null || newDlc.isBlank() ? sourceDlc : newDlc);

        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged) {
            return new String[]{sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc};
        }
        if (baseChanged) {
            return new String[]{sourceBase, targetBase};
        }
        if (dlcChanged) {
            return new String[]{sourceDlc, targetDlc};
        }
        return new String[]{sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc};
    }
}
