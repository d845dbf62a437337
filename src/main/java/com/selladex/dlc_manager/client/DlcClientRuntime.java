/*
 * Runs the client side of the DLC manager. It draws a scrollable markdown notice panel on the
 * title screen and handles its input, opens the manager, update and server screens from commands,
 * and runs a one-time startup check that queues prompt screens. It also tracks which update
 * changelogs were already shown and syncs enabled DLC resource packs into the client's pack
 * selection. The panel's text, scroll and drag state live in static fields shared by the render
 * and input handlers. Each handler rebuilds a fresh TitleNoticePanelLayout, which also moves the
 * notice text's asynchronous load forward. Startup checks run on their own thread and hand their
 * results back through execute, where the prompts are nested as Runnables that each continue into
 * the next.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.notice.DlcNoticeManager;
import com.selladex.dlc_manager.client.notice.DlcNoticeMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcServerListScreen;
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_370;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5481;
import net.minecraft.class_642;

import org.slf4j.Logger;

public final class DlcClientRuntime {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * True from the moment runStartupChecksAsync starts a check until the client-thread callback
     * clears it.
     */
    private static volatile boolean startupCheckRunning = false;
    /**
     * Set together with startupCheckRunning before the thread starts, so the startup checks run at
     * most once per process, even if the results are later dropped.
     */
    private static volatile boolean startupChecksCompleted = false;
    /**
     * Set when the self-update screen is opened from the startup chain; it stops both a second
     * self-update check and a second self-update prompt.
     */
    private static volatile boolean selfUpdatePrompted = false;
    /**
     * Language the cached title, subhead and body were resolved for; when the incoming language
     * differs, updateTitleNoticeText resets every titleNotice field below.
     */
    private static String titleNoticeLang = "";
    private static String titleNoticeTitle = "";
    private static String titleNoticeSubhead = "";
    private static boolean titleNoticeSubheadEnabled = false;
    private static String titleNoticeText = "";
    /**
     * While true, the panel shows the loading text and updateTitleNoticeText keeps polling
     * titleNoticeFuture until it completes.
     */
    private static boolean titleNoticeLoading = false;
    private static CompletableFuture<String> titleNoticeFuture = null;
    /**
     * Pixel offset of the panel body, kept within [0, layout.maxScroll] by clampTitleNoticeScroll
     * before each use.
     */
    private static int titleNoticeScrollOffset = 0;
    /**
     * Set by a left click on the scrollbar and cleared on release, on language change, or whenever
     * the panel can't be laid out. Drag positions are computed from the two start values below,
     * not by adding up per-event deltas.
     */
    private static boolean titleNoticeDraggingScrollbar = false;
    private static int titleNoticeDragStartY = 0;
    private static int titleNoticeDragStartScroll = 0;
    /**
     * Set on the first call to maybeOpenManagerOnFirstRun, before any other check, so every later
     * call returns at once even if the first one opened nothing.
     */
    private static volatile boolean firstRunManagerHandled = false;
    /**
     * File created under the DLC root; while it exists, the first-run manager screen is not opened
     * again, even in later sessions.
     */
    private static final String FIRST_RUN_MARKER_NAME = "ShownOnFirstRun";

    private DlcClientRuntime() {}

    /**
     * Goes through the screen's children in order and returns the first class_339 whose message
     * contents are a class_2588 with a method_11022 value equal to key. Returns null when none
     * matches.
     */
    public static class_339 findButtonByKey(class_437 screen, String key) {
        for (Object child : screen.method_25396()) {
            if (!(child instanceof class_339)) continue;
            class_339 widget = (class_339)child;
            if (!(widget.method_25369().method_10851() instanceof class_2588)) continue;
            class_2588 contents = (class_2588)widget.method_25369().method_10851();
            if (!key.equals(contents.method_11022())) continue;
            return widget;
        }
        return null;
    }

    public static boolean shouldShowMainMenuNoticeButton() {
        return DlcPathConfig.isNoticeDisplayModeMainMenuButton() && DlcNoticeManager.isNoticeEnabled();
    }

    /**
     * The configured width and height only need to be positive here; buildTitleNoticePanelLayout
     * later raises them to at least 120 by 60.
     */
    public static boolean shouldShowMainMenuNoticePanel() {
        return DlcPathConfig.isNoticeDisplayModeMainMenuPanel() && DlcNoticeManager.isNoticeEnabled() && DlcPathConfig.getNoticePanelWidth() > 0 && DlcPathConfig.getNoticePanelHeight() > 0;
    }

    public static void openNoticeFromTitle(class_437 parent) {
        DlcNoticeManager.forceShow(parent);
    }

    /**
     * Opens DlcMaLiLibScreen once per install. It returns without opening anything for a null
     * parent, the option turned off, a null DLC root, an existing marker file, or an IOException
     * while creating it. Because the marker is created before the screen opens, a failed write
     * means the screen is skipped rather than shown again next time. When
     * DlcRemoteManager.tryShowFromManager returns true, this method does not set the screen
     * itself.
     */
    public static void maybeOpenManagerOnFirstRun(class_437 parent) {
        if (firstRunManagerHandled) {
            return;
        }
        firstRunManagerHandled = true;
        if (parent == null) {
            return;
        }
        if (!DlcPathConfig.isShowOnFirstRun()) {
            return;
        }
        Path dlcRoot = DlcPathConfig.getDlcRoot();
        if (dlcRoot == null) {
            return;
        }
        Path marker = dlcRoot.resolve(FIRST_RUN_MARKER_NAME);
        try {
            if (Files.exists(marker)) {
                return;
            }
            // Creates the root directories and then the marker file; if either step throws, the
            // method returns and nothing opens.
            Files.createDirectories(dlcRoot);
            Files.createFile(marker);
        }
        catch (IOException ignored) {
            return;
        }
        class_437 managerScreen = new DlcMaLiLibScreen(parent);
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return;
        }
        class_310.method_1551().method_1507(managerScreen);
    }

    /**
     * Integer.MIN_VALUE as mouseY tells the full overload to skip its drag update, so this variant
     * only draws.
     */
    public static void renderTitleNoticePanel(class_437 screen, class_332 guiGraphics) {
        renderTitleNoticePanel(screen, guiGraphics, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Builds the layout, applies any active scrollbar drag, draws the background and borders, the
     * centered title, the subhead lines, and the clipped body, then draws the scrollbar. Every
     * early return also clears the drag flag so a stale drag can't resume later.
     */
    public static void renderTitleNoticePanel(class_437 screen, class_332 guiGraphics, int mouseX, int mouseY) {
        if (!shouldShowMainMenuNoticePanel() || screen == null || guiGraphics == null) {
            titleNoticeDraggingScrollbar = false;
            return;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            titleNoticeDraggingScrollbar = false;
            return;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null) {
            titleNoticeDraggingScrollbar = false;
            return;
        }
        // maxScroll can shrink between frames, for example when the remote text finishes loading
        // or the screen is resized, so the offset is clamped before anything is drawn.
        clampTitleNoticeScroll(layout.maxScroll);
        // Maps mouse movement since the drag started onto scroll distance. With a visible height
        // of 100, a thumb of 25 and maxScroll 300, the track is 75 px, so moving the mouse down 15
        // px scrolls by 15*300/75 = 60 px.
        if (titleNoticeDraggingScrollbar && mouseY != Integer.MIN_VALUE && layout.maxScroll > 0) {
            int trackHeight = Math.max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight);
            int delta = mouseY - titleNoticeDragStartY;
            int next = titleNoticeDragStartScroll + (int)Math.round(delta * ((double)layout.maxScroll / trackHeight));
            titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
        }
        // Fills the whole panel first; the four 1 px edge strips are then drawn over it.
        guiGraphics.method_25294(layout.x, layout.y, layout.right, layout.bottom, -871362027);
        int borderColor = -14012618;
        guiGraphics.method_25294(layout.x, layout.y, layout.right, layout.y + 1, borderColor);
        guiGraphics.method_25294(layout.x, layout.bottom - 1, layout.right, layout.bottom, borderColor);
        guiGraphics.method_25294(layout.x, layout.y, layout.x + 1, layout.bottom, borderColor);
        guiGraphics.method_25294(layout.right - 1, layout.y, layout.right, layout.bottom, borderColor);
        int titleY = layout.y + layout.padding;
        guiGraphics.method_27534(class_310.method_1551().field_1772, DlcTextFormatter.parse(layout.title), layout.x + (layout.right - layout.x) / 2, titleY, 0xFFFFFF);
        // The subhead starts 2 px below the title line, while layout.textTop reserves 4 px after
        // the title plus the subhead block, so body text stays below the subhead.
        int contentY = titleY + class_310.method_1551().field_1772.field_2034 + 2;
        if (!layout.subheadLines.isEmpty()) {
            int subheadY = contentY;
            for (class_5481 line : layout.subheadLines) {
                int w = class_310.method_1551().field_1772.method_30880(line);
                // Each subhead line is centered in the panel; a line wider than the panel is
                // pushed back to start at textX instead of drifting left of it.
                int ox = layout.x + (layout.right - layout.x - w) / 2;
                if (ox < layout.textX) {
                    ox = layout.textX;
                }
                guiGraphics.method_51430(class_310.method_1551().field_1772, line, ox, subheadY, 12568533, false);
                subheadY += layout.lineStep;
            }
        }
        // Body lines are laid out from textTop shifted up by the scroll offset; lines that end
        // above textTop are skipped but still advance y.
        int y = layout.textTop - titleNoticeScrollOffset;
        // Limits drawing to the inner content rectangle. The finally block calls method_44380 so
        // this is always undone, even if a line throws while drawing.
        guiGraphics.method_44379(layout.x + 1, layout.textTop, layout.right - 1, layout.textBottom);
        try {
            for (class_5481 line : layout.bodyLines) {
                float scale;
                // A horizontal-rule line always takes exactly lineStep. Its 1 px rule sits at the
                // middle of that step and is drawn only if it falls inside the text area.
                if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                    int hrY = y + layout.lineStep / 2;
                    if (hrY >= layout.textTop && hrY <= layout.textBottom - 1) {
                        guiGraphics.method_25294(layout.textX, hrY, layout.textRight, hrY + 1, -10855846);
                    }
                    y += layout.lineStep;
                    continue;
                }
                int entryHeight = DlcNoticeMarkdownRenderer.getLineHeight(class_310.method_1551().field_1772, line, layout.lineStep, layout.textWidth);
                // Drawing stops at the first line that would not fit fully above textBottom, so a
                // partly visible last line is not drawn at all.
                if (y > layout.textBottom - entryHeight) break;
                if (y + entryHeight <= layout.textTop) {
                    y += entryHeight;
                    continue;
                }
                // Heading lines are scaled around the origin, so their coordinates are divided by
                // the scale first. At scale 2 and y 100 the line is drawn at 50, which lands back
                // at 100 after scaling.
                scale = DlcNoticeMarkdownRenderer.getHeadingScale(class_310.method_1551().field_1772, line, layout.textWidth);
                if (scale > 1.0f) {
                    guiGraphics.method_51448().method_22903();
                    guiGraphics.method_51448().method_22905(scale, scale, 1.0f);
                    guiGraphics.method_51430(class_310.method_1551().field_1772, line, (int)(layout.textX / scale), (int)(y / scale), 0xFFFFFF, false);
                    guiGraphics.method_51448().method_22909();
                } else {
                    guiGraphics.method_51430(class_310.method_1551().field_1772, line, layout.textX, y, 15132390, false);
                }
                y += entryHeight;
            }
        }
        finally {
            guiGraphics.method_44380();
        }
        // Drawn after the clip is released, because the scrollbar sits right of textRight, outside
        // the clipped text area.
        drawTitleNoticeScrollbar(guiGraphics, layout);
    }

    /**
     * Returns true for any left click inside the panel, so the title screen doesn't also act on
     * it, and false for anything outside. A click on the scrollbar jumps there and starts a drag.
     * A click on body text finds the character under the mouse and, when its click event action is
     * class_2558.class_2559.field_11749 with a non-blank value, passes that value to
     * class_156.method_668().method_670.
     */
    public static boolean handleTitleNoticePanelClick(class_437 screen, double mouseX, double mouseY, int button) {
        if (button != 0 || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            return false;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null) {
            return false;
        }
        clampTitleNoticeScroll(layout.maxScroll);
        if (!layout.contains(mouseX, mouseY)) {
            return false;
        }
        if (layout.isOverScrollbar(mouseX, mouseY)) {
            // The jump runs before the drag start is recorded, so the drag that follows is
            // relative to the new offset and the thumb doesn't snap back.
            updateTitleNoticeScrollFromTrack(layout, mouseY);
            titleNoticeDraggingScrollbar = true;
            titleNoticeDragStartY = (int)mouseY;
            titleNoticeDragStartScroll = titleNoticeScrollOffset;
            return true;
        }
        if (!layout.isOverContent(mouseX, mouseY)) {
            return true;
        }
        // This walk uses the same hr, line-height and stop rules as the render loop, so hit areas
        // match the drawn lines; a change to one loop needs the same change in the other.
        int y = layout.textTop - titleNoticeScrollOffset;
        for (class_5481 line : layout.bodyLines) {
            if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                y += layout.lineStep;
                continue;
            }
            // For headings the scale widens the measured text width and is divided back out of
            // relX. At scale 1.5 a click 30 px in becomes 20 in unscaled text units.
            float scale = DlcNoticeMarkdownRenderer.getHeadingScale(class_310.method_1551().field_1772, line, layout.textWidth);
            int entryHeight = DlcNoticeMarkdownRenderer.getLineHeight(class_310.method_1551().field_1772, line, layout.lineStep, layout.textWidth);
            // Lines that the render loop would not draw can't be clicked either; the click is
            // still consumed.
            if (y > layout.textBottom - entryHeight) {
                return true;
            }
            if (mouseY >= y && mouseY < y + entryHeight) {
                int relX = (int)mouseX - layout.textX;
                int width = Math.round(class_310.method_1551().field_1772.method_30880(line) * scale);
                if (relX >= 0 && relX <= width) {
                    int textX = scale > 1.0f ? (int)(relX / scale) : relX;
                    class_2583 style = findStyleAt(line, textX);
                    if (style != null) {
                        class_2558 click = style.method_10970();
                        if (click != null && click.method_10845() == class_2558.class_2559.field_11749 && click.method_10844() != null && !click.method_10844().isBlank()) {
                            class_156.method_668().method_670(click.method_10844());
                        }
                    }
                }
                return true;
            }
            y += entryHeight;
        }
        return true;
    }

    /**
     * Consumes wheel events over the panel even when there is nothing to scroll. Each notch moves
     * by verticalAmount * lineStep; with a lineStep of 11, a verticalAmount of 1 lowers the offset
     * by 11, moving the text back toward the top.
     */
    public static boolean handleTitleNoticePanelScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!shouldShowMainMenuNoticePanel() || screen == null) {
            return false;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            return false;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null || !layout.contains(mouseX, mouseY)) {
            return false;
        }
        clampTitleNoticeScroll(layout.maxScroll);
        if (layout.maxScroll <= 0 || verticalAmount == 0.0) {
            return true;
        }
        titleNoticeScrollOffset -= (int)Math.round(verticalAmount * layout.lineStep);
        clampTitleNoticeScroll(layout.maxScroll);
        return true;
    }

    /**
     * Only active while a drag started by handleTitleNoticePanelClick is in progress. The offset
     * is recomputed from the drag start point instead of adding dragY each event, so rounding
     * errors don't build up. The drag ends if the notice is disabled or the content no longer
     * overflows.
     */
    public static boolean handleTitleNoticePanelDrag(class_437 screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !titleNoticeDraggingScrollbar || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false;
        }
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled()) {
            titleNoticeDraggingScrollbar = false;
            return false;
        }
        TitleNoticePanelLayout layout = buildTitleNoticePanelLayout(screen, config);
        if (layout == null || layout.maxScroll <= 0) {
            titleNoticeDraggingScrollbar = false;
            return false;
        }
        int trackHeight = Math.max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight);
        int delta = (int)mouseY - titleNoticeDragStartY;
        int next = titleNoticeDragStartScroll + (int)Math.round(delta * ((double)layout.maxScroll / trackHeight));
        titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
        return true;
    }

    /**
     * A release ends the scrollbar drag; it reports the event as handled only when a drag was
     * actually in progress.
     */
    public static boolean handleTitleNoticePanelRelease(class_437 screen, double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        if (titleNoticeDraggingScrollbar) {
            titleNoticeDraggingScrollbar = false;
            return true;
        }
        return false;
    }

    /**
     * Besides measuring, this moves the notice text load forward through updateTitleNoticeText.
     * The title falls back to a translated key, and the body falls back to the loading text or the
     * locally configured contents. The panel size is clamped, its position clamped into the
     * screen, and the body wrapped. If the body overflows, it is wrapped again to a narrower width
     * that leaves room for the scrollbar.
     */
    private static TitleNoticePanelLayout buildTitleNoticePanelLayout(class_437 screen, DlcNoticeConfig config) {
        String lang = class_310.method_1551().field_1690.field_1883;
        updateTitleNoticeText(config, lang);
        String title = titleNoticeTitle;
        if (title == null || title.isBlank()) {
            title = class_2561.method_43471("dlc_manager.notice_title").getString();
        }
        String body = titleNoticeText;
        if (body == null || body.isBlank()) {
            body = titleNoticeLoading ? class_2561.method_43471("dlc_manager.notice.loading").getString() : config.getContents().resolve(lang);
        }
        String subhead = titleNoticeSubhead;
        boolean subheadEnabled = titleNoticeSubheadEnabled;
        int panelWidth = Math.max(120, DlcPathConfig.getNoticePanelWidth());
        int panelHeight = Math.max(60, DlcPathConfig.getNoticePanelHeight());
        // Keeps the panel within the screen minus 8 px but never below the minimums. A configured
        // 300 on a 200-wide screen becomes 192; on a 100-wide screen it becomes 120, and x is then
        // pinned to 0.
        panelWidth = Math.min(panelWidth, Math.max(120, screen.field_22789 - 8));
        panelHeight = Math.min(panelHeight, Math.max(60, screen.field_22790 - 8));
        int[] pos = DlcPathConfig.computeNoticePanelPosition(screen.field_22789, screen.field_22790, panelWidth, panelHeight, 0, 0);
        int x = pos[0];
        int y = pos[1];
        int maxX = Math.max(0, screen.field_22789 - panelWidth);
        int maxY = Math.max(0, screen.field_22790 - panelHeight);
        if (x < 0) {
            x = 0;
        } else if (x > maxX) {
            x = maxX;
        }
        if (y < 0) {
            y = 0;
        } else if (y > maxY) {
            y = maxY;
        }
        int right = x + panelWidth;
        int bottom = y + panelHeight;
        int padding = 6;
        int lineStep = class_310.method_1551().field_1772.field_2034 + 2;
        int titleY = y + padding;
        // The body top leaves 4 px under the title; the subhead block and 2 more px are added
        // below when a subhead is shown.
        int contentTop = titleY + class_310.method_1551().field_1772.field_2034 + 4;
        List<class_5481> subheadLines = List.of();
        if (subheadEnabled && subhead != null && !subhead.isBlank()) {
            // The subhead wraps to the panel width minus padding, but never narrower than 40 px.
            subheadLines = wrapMultiline(subhead, Math.max(40, panelWidth - padding * 2));
            if (!subheadLines.isEmpty()) {
                contentTop += subheadLines.size() * lineStep + 2;
            }
        }
        int contentBottom = bottom - padding;
        int visibleHeight = Math.max(10, contentBottom - contentTop);
        int textX = x + padding;
        int scrollbarGap = 4;
        int scrollbarWidth = 4;
        int textRight = right - padding;
        int textWidth = Math.max(20, textRight - textX);
        // The first wrap uses the full text width to find out whether the text overflows at all.
        List<class_5481> bodyLines = DlcNoticeMarkdownRenderer.wrapMarkdown(class_310.method_1551().field_1772, body, textWidth);
        int totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidth);
        int maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        int adjustedRight = textRight;
        int adjustedWidth = textWidth;
        int scrollbarX = adjustedRight - scrollbarWidth;
        // Narrowing the text can add wrapped lines, so the total height and maxScroll are
        // recomputed. With right 300, padding 6, scrollbar 4 and gap 4, the text ends at 286 and
        // the bar spans 290 to 294.
        if (maxScroll > 0) {
            adjustedRight = Math.max(textX + 20, right - padding - scrollbarWidth - scrollbarGap);
            adjustedWidth = Math.max(20, adjustedRight - textX);
            bodyLines = DlcNoticeMarkdownRenderer.wrapMarkdown(class_310.method_1551().field_1772, body, adjustedWidth);
            totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, adjustedWidth);
            maxScroll = Math.max(0, totalContentHeight - visibleHeight);
            scrollbarX = adjustedRight + scrollbarGap;
        }
        // Thumb height is proportional to the visible share, with a minimum of 12 and a maximum of
        // the visible height. With visible 100 and total 400, it is 100*100/400 = 25.
        int scrollbarHeight = Math.max(12, visibleHeight * visibleHeight / Math.max(1, totalContentHeight));
        if (scrollbarHeight > visibleHeight) {
            scrollbarHeight = visibleHeight;
        }
        // The scrollbar track spans exactly the content area, so scrollbarTop and scrollbarBottom
        // reuse contentTop and contentBottom.
        return new TitleNoticePanelLayout(x, y, right, bottom, padding, textX, adjustedRight, contentTop, contentBottom, adjustedWidth, lineStep, visibleHeight, totalContentHeight, maxScroll, scrollbarX, contentTop, contentBottom, scrollbarWidth, scrollbarHeight, title, subheadLines, bodyLines);
    }

    /**
     * Draws the full track, then the thumb at the position scrollbarYForScroll gives for the
     * current offset; nothing is drawn when nothing scrolls.
     */
    private static void drawTitleNoticeScrollbar(class_332 guiGraphics, TitleNoticePanelLayout layout) {
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            return;
        }
        int barY = layout.scrollbarYForScroll(titleNoticeScrollOffset);
        guiGraphics.method_25294(layout.scrollbarX, layout.scrollbarTop, layout.scrollbarX + layout.scrollbarWidth, layout.scrollbarBottom, -13948117);
        guiGraphics.method_25294(layout.scrollbarX, barY, layout.scrollbarX + layout.scrollbarWidth, barY + layout.scrollbarHeight, -9737365);
    }

    /**
     * Sets the offset so the thumb centers on the clicked point. With scrollbarTop 50, thumb 25,
     * visible 100 and maxScroll 300, a click at y 100 gives (100-50-12)/75*300 = 152, which is
     * then clamped into range.
     */
    private static void updateTitleNoticeScrollFromTrack(TitleNoticePanelLayout layout, double mouseY) {
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            titleNoticeScrollOffset = 0;
            return;
        }
        int maxTrack = Math.max(1, layout.visibleHeight - layout.scrollbarHeight);
        int barCenter = (int)mouseY - layout.scrollbarTop - layout.scrollbarHeight / 2;
        int next = (int)Math.round((double)barCenter / maxTrack * layout.maxScroll);
        titleNoticeScrollOffset = Math.max(0, Math.min(layout.maxScroll, next));
    }

    private static void clampTitleNoticeScroll(int maxScroll) {
        if (titleNoticeScrollOffset < 0) {
            titleNoticeScrollOffset = 0;
        } else if (titleNoticeScrollOffset > maxScroll) {
            titleNoticeScrollOffset = maxScroll;
        }
    }

    /**
     * Adds up line heights with the same hr rule the render and click loops use;
     * buildTitleNoticePanelLayout turns this total into maxScroll.
     */
    private static int computeTotalLineHeight(List<class_5481> lines, int lineStep, int textWidth) {
        int total = 0;
        for (class_5481 line : lines) {
            if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                total += lineStep;
                continue;
            }
            total += DlcNoticeMarkdownRenderer.getLineHeight(class_310.method_1551().field_1772, line, lineStep, textWidth);
        }
        return total;
    }

    private static List<class_5481> wrapMultiline(String text, int maxWidth) {
        return DlcTextFormatter.splitMultiline(class_310.method_1551().field_1772, text, maxWidth);
    }

    /**
     * Adds up the width of each code point, measured one by one with method_1727, and returns the
     * style of the first one whose right edge passes x. It returns null when x lies beyond the
     * text. With 6 px characters and x 13, the spans are 0–5, 6–11 and 12–17, so the third
     * character's style is returned. Single-element arrays carry state out of the lambda, and
     * returning false stops the visit.
     */
    private static class_2583 findStyleAt(class_5481 sequence, int x) {
        final int[] width = new int[]{0};
        final class_2583[] result = new class_2583[]{null};
        sequence.accept((index, style, codePoint) -> {
            if (result[0] != null) {
                return false;
            }
            String text = new String(Character.toChars(codePoint));
            int w = class_310.method_1551().field_1772.method_1727(text);
            if (width[0] + w > x) {
                result[0] = style;
                return false;
            }
            width[0] += w;
            return true;
        });
        return result[0];
    }

    /**
     * Requires server support in the config, a present field_1724, method_1496 to be false, and
     * field_1724.method_5687(2) to pass.
     */
    public static boolean canOpenServerManager() {
        if (!DlcPathConfig.isServerSupportOn()) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return false;
        }
        if (mc.method_1496()) {
            return false;
        }
        return mc.field_1724.method_5687(2);
    }

    /**
     * The current field_1755 becomes the manager's parent. As on first run, DlcRemoteManager may
     * take over the display.
     */
    public static void openManagerFromCommand() {
        class_310 mc = class_310.method_1551();
        class_437 parent = mc.field_1755;
        class_437 managerScreen = new DlcMaLiLibScreen(parent);
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return;
        }
        mc.method_1507(managerScreen);
    }

    public static void openSelfUpdateFromCommand() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new DlcSelfUpdateScreen(mc.field_1755, null));
    }

    public static void openUpdateManagerFromCommand() {
        class_310 mc = class_310.method_1551();
        DlcUpdateClient.openUpdateManager(mc.field_1755);
    }

    /**
     * Runs the update check on the calling thread. If nothing is pending, class_370.method_1990 is
     * called with the no_updates text and an empty second text instead of opening a prompt.
     */
    public static void openUpdatePromptFromCommand() {
        class_310 mc = class_310.method_1551();
        DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
        if (result != null && result.hasUpdates()) {
            DlcUpdateClient.showPrompt(mc.field_1755, result);
        } else {
            class_370.method_1990(mc.method_1566(), class_370.class_9037.field_47588, class_2561.method_43471("dlc_manager.update.no_updates"), class_2561.method_43473());
        }
    }

    public static void openServerManagerFromCommand() {
        if (!canOpenServerManager()) {
            return;
        }
        openServerManagerFromIngame(null);
    }

    /**
     * With no current server data, or data that can't be turned into an entry, the server list
     * opens. Otherwise a saved entry with the same key replaces the new one, so its stored
     * password is used. Without a password, the password screen opens. Otherwise server info is
     * fetched off-thread: on success the entry is saved, the info cached and the manager opened on
     * the SERVERS tab; on failure the password screen opens.
     */
    public static void openServerManagerFromIngame(class_437 parent) {
        class_310 mc = class_310.method_1551();
        class_642 data = mc.method_1558();
        if (data == null) {
            mc.method_1507(new DlcServerListScreen(parent));
            return;
        }
        DlcServerEntry entry = createEntryFromServer(data);
        if (entry == null) {
            mc.method_1507(new DlcServerListScreen(parent));
            return;
        }
        // Reloads the saved list before the key lookup, so the most recently stored password is
        // the one found.
        DlcServerList.load();
        DlcServerEntry existing = findEntryByKey(entry.getKey());
        if (existing != null) {
            entry = existing;
        }
        if (entry.password == null || entry.password.isBlank()) {
            mc.method_1507(new DlcServerPasswordScreen(parent, entry, false, true));
            return;
        }
        DlcServerEntry finalEntry = entry;
        // The fetch runs on the common pool, while the result handling is sent back through
        // mc.execute so screens change on the client thread. The throwable can be ignored because
        // fetchServerInfo already turns exceptions into null.
        CompletableFuture.supplyAsync(() -> fetchServerInfo(finalEntry)).whenComplete((info, throwable) -> mc.execute(() -> {
            if (info != null) {
                saveEntryToList(finalEntry);
                DlcServerCache.put(finalEntry.getKey(), info);
                mc.method_1507(new DlcServerManagerScreen(parent, finalEntry, info, DlcServerManagerScreen.Tab.SERVERS, true));
            } else {
                mc.method_1507(new DlcServerPasswordScreen(parent, finalEntry, false, true));
            }
        }));
    }

    /**
     * Runs a single background pass. It reads the local versions, checks for a pack release, works
     * out any unseen changelog, checks DLC updates and the DLC manager's own update, and checks
     * for missing required downloads. It then builds the prompt chain on the client thread. Both
     * flags are set before the thread starts, so later calls return immediately, even after the
     * first pass has finished.
     */
    public static void runStartupChecksAsync(class_437 screen) {
        if (startupCheckRunning || startupChecksCompleted) {
            return;
        }
        startupCheckRunning = true;
        startupChecksCompleted = true;
        new Thread(() -> {
            LOGGER.info("[dlc-manager] startup check begin");
            long startAt = System.currentTimeMillis();
            DlcUpdateService.UpdateCheckResult updateResult = null;
            boolean hasUpdate = false;
            DlcPackReleaseUpdateService.CheckResult packUpdateResult = null;
            boolean hasPackUpdate = false;
            DlcSelfUpdateService.SelfUpdateResult selfUpdateResult = null;
            boolean hasSelfUpdate = false;
            boolean hasRequired = false;
            List<DlcRequiredEntry> missing = List.of();
            boolean updateManagerOn = DlcPathConfig.isUpdateManagerOn();
            boolean selfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
            String changelog = "";
            String changelogVersion = null;
            // Defaults match safeVersion's fallback and are replaced only by non-blank values from
            // the stored version file.
            String currentBaseVersion = "1.0.0";
            String currentDlcVersion = "1.0.0";
            Path dlcRoot = DlcPaths.dlcRoot();
            if (dlcRoot != null) {
                DlcUpdateVersion currentVersion = DlcUpdateVersion.load(dlcRoot);
                if (currentVersion != null) {
                    if (currentVersion.getBase() != null && !currentVersion.getBase().isBlank()) {
                        currentBaseVersion = currentVersion.getBase();
                    }
                    if (currentVersion.getDlc() != null && !currentVersion.getDlc().isBlank()) {
                        currentDlcVersion = currentVersion.getDlc();
                    }
                }
            }
            String packRepo = DlcPathConfig.getUpdateGithubRepoUrl();
            if (packRepo != null && !packRepo.isBlank()) {
                long packStartAt = System.currentTimeMillis();
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(DlcPathConfig.getModpackUrl(), packRepo, currentBaseVersion, currentDlcVersion, DlcPackReleaseUpdateService.Side.CLIENT);
                // A pack release counts as a prompt only when it exists, its prompt was not
                // skipped, and its client packages are not already downloaded.
                boolean packPromptSkipped = packUpdateResult != null && packUpdateResult.hasUpdate() && DlcPackReleaseUpdateService.isPromptSkippedForUpdate(packUpdateResult, DlcPackReleaseUpdateService.Side.CLIENT);
                boolean packReady = packUpdateResult != null && packUpdateResult.hasUpdate() && DlcPackReleaseUpdateService.hasDownloadedClientPackages(packUpdateResult);
                hasPackUpdate = packUpdateResult != null && packUpdateResult.hasUpdate() && !packReady && !packPromptSkipped;
                LOGGER.info("[dlc-manager] pack update check done: hasUpdate={}, alreadyDownloaded={}, promptSkipped={}, took={}ms", hasPackUpdate, packReady, packPromptSkipped, System.currentTimeMillis() - packStartAt);
            }
            // Builds changelog text only when a marker was shown before. With no shown marker
            // there is no starting point, so nothing is prompted.
            if (updateManagerOn && dlcRoot != null) {
                String resolved;
                String shown;
                DlcUpdateVersion currentVersion = DlcUpdateVersion.load(dlcRoot);
                if (currentVersion != null) {
                    String base = currentVersion.getBase();
                    String currentDlc = currentVersion.getDlc();
                    String currentMarker = composeChangelogMarker(base, currentDlc);
                    shown = currentVersion.getChangelogShown();
                    // Older versions stored only the DLC version; upgrade it to a base+dlc marker
                    if (shown != null && !shown.isBlank() && !isPairMarker(shown)) {
                        String migrated = composeChangelogMarker(base, shown);
                        currentVersion.setChangelogShown(migrated);
                        currentVersion.save(dlcRoot);
                        shown = migrated;
                    }
                    // Skips the changelog when the current DLC version is blank, nothing was shown
                    // before, or the shown marker already matches the current version.
                    if (!(currentDlc == null || currentDlc.isBlank() || shown == null || shown.isBlank() || isSameChangelogMarker(shown, currentMarker, currentDlc))) {
                        List<DlcUpdateMeta> pending = collectPendingChangelogMeta(shown, currentMarker, base, currentDlc);
                        if (!pending.isEmpty()) {
                            resolved = buildPendingChangelogText(pending, CrossPlatformRuntime.languageCode());
                            if (resolved != null && !resolved.isBlank()) {
                                changelog = resolved;
                                changelogVersion = currentMarker;
                            }
                        }
                    }
                }
            }
            // The DLC update check is skipped once DlcUpdateClient reports that a prompt was
            // already shown.
            if (updateManagerOn && !DlcUpdateClient.isPrompted()) {
                long updateCheckStarted = System.currentTimeMillis();
                updateResult = DlcUpdateService.checkForUpdates();
                boolean updatePromptSkipped = updateResult != null && updateResult.hasUpdates() && DlcUpdateService.isPromptSkippedForUpdate(updateResult);
                hasUpdate = updateResult != null && updateResult.hasUpdates() && !updatePromptSkipped;
                int updateCount = updateResult != null && updateResult.getUpdates() != null ? updateResult.getUpdates().size() : 0;
                LOGGER.info("[dlc-manager] update check done: hasUpdate={}, count={}, promptSkipped={}, took={}ms", hasUpdate, updateCount, updatePromptSkipped, System.currentTimeMillis() - updateCheckStarted);
            }
            if (selfUpdateAutoCheckOn && !selfUpdatePrompted) {
                long selfUpdateCheckStarted = System.currentTimeMillis();
                selfUpdateResult = DlcSelfUpdateService.checkForUpdate();
                boolean selfPromptSkipped = selfUpdateResult != null && selfUpdateResult.hasUpdate && DlcSelfUpdateService.isPromptSkippedForUpdate(selfUpdateResult);
                hasSelfUpdate = selfUpdateResult != null && selfUpdateResult.hasUpdate && !selfPromptSkipped;
                LOGGER.info("[dlc-manager] self update check done: hasUpdate={}, promptSkipped={}, took={}ms", hasSelfUpdate, selfPromptSkipped, System.currentTimeMillis() - selfUpdateCheckStarted);
            }
            // Missing required downloads are checked only when no DLC update will be prompted and
            // no skip marker exists.
            if (!hasUpdate && !DlcRequiredManager.hasSkipMarker()) {
                long requiredCheckStarted = System.currentTimeMillis();
                hasRequired = DlcRequiredManager.hasMissingDownloadsForPrompt();
                if (hasRequired) {
                    missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
                }
                LOGGER.info("[dlc-manager] required check done: hasRequired={}, missingCount={}, took={}ms", hasRequired, missing.size(), System.currentTimeMillis() - requiredCheckStarted);
            }
            final boolean finalHasUpdate = hasUpdate;
            final DlcUpdateService.UpdateCheckResult finalUpdateResult = updateResult;
            final boolean finalHasPackUpdate = hasPackUpdate;
            final DlcPackReleaseUpdateService.CheckResult finalPackUpdateResult = packUpdateResult;
            final boolean finalHasSelfUpdate = hasSelfUpdate;
            final DlcSelfUpdateService.SelfUpdateResult finalSelfUpdateResult = selfUpdateResult;
            final boolean finalHasRequired = hasRequired;
            final List<DlcRequiredEntry> finalMissing = missing;
            final String finalChangelog = changelog;
            final String finalChangelogVersion = changelogVersion;
            class_310.method_1551().execute(() -> {
                startupCheckRunning = false;
                LOGGER.info("[dlc-manager] startup check finished in {}ms", (System.currentTimeMillis() - startAt));
                // Only a class_442 screen gets the prompts. If the player has already left it,
                // this pass's results are dropped, and because startupChecksCompleted is set they
                // are not checked again.
                if (!(class_310.method_1551().field_1755 instanceof class_442)) {
                    return;
                }
                // Prompts are chained so that each one continues to the next when closed
                Runnable flow = () -> DlcNoticeManager.showFromTitle(screen);
                // Each wrap places its prompt in front of the current flow, so the run order is
                // the reverse of the wrap order: self update, pack release, changelog, DLC update,
                // required downloads, then the notice.
                if (finalHasRequired && !finalMissing.isEmpty()) {
                    flow = wrapRequiredPrompt(screen, finalMissing, flow);
                }
                if (finalHasUpdate && finalUpdateResult != null) {
                    flow = wrapUpdatePrompt(screen, finalUpdateResult, flow);
                }
                if (finalChangelog != null && !finalChangelog.isBlank() && finalChangelogVersion != null && !finalChangelogVersion.isBlank()) {
                    flow = wrapChangelogPrompt(screen, finalChangelog, finalChangelogVersion, flow);
                }
                if (finalHasPackUpdate && finalPackUpdateResult != null) {
                    flow = wrapPackUpdatePrompt(screen, finalPackUpdateResult, flow);
                }
                // selfUpdatePrompted is checked again here, on the client thread, right before the
                // prompt is queued.
                if (finalHasSelfUpdate && finalSelfUpdateResult != null && !selfUpdatePrompted) {
                    flow = wrapSelfUpdatePrompt(screen, finalSelfUpdateResult, flow);
                }
                flow.run();
            });
        }, "dlc-startup-check").start();
    }

    /**
     * Marks the self-update as prompted and opens its screen with a continuation screen as the
     * parent, so the next step runs when that continuation is shown.
     */
    private static Runnable wrapSelfUpdatePrompt(class_437 fallback, DlcSelfUpdateService.SelfUpdateResult result, Runnable next) {
        return () -> {
            if (result == null || !result.hasUpdate) {
                next.run();
                return;
            }
            selfUpdatePrompted = true;
            class_437 continuation = createContinuationScreen(fallback, next);
            class_310.method_1551().method_1507(new DlcSelfUpdateScreen(continuation, result, true));
        };
    }

    private static Runnable wrapPackUpdatePrompt(class_437 fallback, DlcPackReleaseUpdateService.CheckResult result, Runnable next) {
        return () -> {
            if (result == null || !result.hasUpdate()) {
                next.run();
                return;
            }
            // The continuation screen, given as this prompt's parent, runs the rest of the chain
            // once it is shown.
            class_437 continuation = createContinuationScreen(fallback, next);
            class_310.method_1551().method_1507(new DlcPackReleaseUpdateScreen(continuation, result, true));
        };
    }

    /**
     * The completion callback records changelogVersion as shown in the version file, then opens
     * the continuation, so the same changelog is not prompted again.
     */
    private static Runnable wrapChangelogPrompt(class_437 fallback, String changelog, String changelogVersion, Runnable next) {
        return () -> {
            if (changelog == null || changelog.isBlank() || changelogVersion == null || changelogVersion.isBlank()) {
                next.run();
                return;
            }
            class_437 continuation = createContinuationScreen(fallback, next);
            class_310.method_1551().method_1507(new DlcUpdateChangelogScreen(continuation, changelog, () -> {
                Path root = DlcPaths.dlcRoot();
                if (root != null) {
                    DlcUpdateVersion version = DlcUpdateVersion.load(root);
                    version.setChangelogShown(changelogVersion);
                    version.save(root);
                }
                class_310.method_1551().method_1507(continuation);
            }));
        };
    }

    private static Runnable wrapUpdatePrompt(class_437 fallback, DlcUpdateService.UpdateCheckResult result, Runnable next) {
        return () -> {
            if (result == null || !result.hasUpdates()) {
                next.run();
                return;
            }
            // Recorded before the screen opens; the startup pass skips its DLC update check when
            // DlcUpdateClient.isPrompted reports this.
            DlcUpdateClient.markPrompted();
            class_437 continuation = createContinuationScreen(fallback, next);
            class_310.method_1551().method_1507(new DlcUpdatePromptScreen(continuation, result, true));
        };
    }

    private static Runnable wrapRequiredPrompt(class_437 fallback, List<DlcRequiredEntry> missing, Runnable next) {
        return () -> {
            if (missing == null || missing.isEmpty()) {
                next.run();
                return;
            }
            // Recorded through DlcRequiredManager before the screen opens.
            DlcRequiredManager.markPrompted();
            class_437 continuation = createContinuationScreen(fallback, next);
            class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(continuation, missing));
        };
    }

    /**
     * Returns an empty-titled screen that runs next the first time its method_25426 is called. The
     * started flag keeps next from running again if method_25426 is called a second time.
     */
    private static class_437 createContinuationScreen(class_437 fallback, Runnable next) {
        return new class_437(class_2561.method_43473()){
            private boolean started;

            protected void method_25426() {
                if (this.started) {
                    return;
                }
                this.started = true;
                class_310 mc = class_310.method_1551();
                next.run();
                // If next did not replace this blank screen with another one, fallback is opened
                // so the player is not left on an empty screen.
                if (mc.field_1755 == this) {
                    mc.method_1507(fallback);
                }
            }

            public boolean method_25422() {
                return false;
            }
        };
    }

    /**
     * Returns the update metas between the shown marker and the current version, oldest first, or
     * an empty list. A legacy marker that already matches the current DLC gives nothing. A pair
     * marker equal to the current pair returns only the current meta, and only when that meta's
     * from and to markers equal shown and current. Otherwise it walks back from the current
     * version through the metas.
     */
    private static List<DlcUpdateMeta> collectPendingChangelogMeta(String shownMarker, String currentMarker, String currentBaseVersion, String currentDlcVersion) {
        if (shownMarker == null || shownMarker.isBlank() || currentMarker == null || currentMarker.isBlank() || currentBaseVersion == null || currentBaseVersion.isBlank() || currentDlcVersion == null || currentDlcVersion.isBlank()) {
            return List.of();
        }
        String shown = shownMarker.trim();
        String localBase = safeVersion(currentBaseVersion);
        String localDlc = safeVersion(currentDlcVersion);
        String shownBase = extractBaseFromMarker(shown);
        String shownDlc = extractDlcFromMarker(shown);
        if (!isPairMarker(shown) && shownDlc.equals(localDlc)) {
            return List.of();
        }
        if (isPairMarker(shown) && shownBase.equals(localBase) && shownDlc.equals(localDlc)) {
            DlcUpdateMeta latest = DlcUpdateService.loadMetaForVersion(localBase, localDlc);
            if (latest == null) {
                return List.of();
            }
            String fromMarker = composeChangelogMarker(latest.getBaseOld(), latest.getDlcOld());
            String toMarker = composeChangelogMarker(resolveMetaTargetBase(latest), resolveMetaTargetDlc(latest));
            if (fromMarker.equals(shown) && toMarker.equals(currentMarker.trim())) {
                return List.of(latest);
            }
            return List.of();
        }
        // Walk back from the current version through the update metas until the shown marker is reached
        ArrayList<DlcUpdateMeta> reverse = new ArrayList<DlcUpdateMeta>();
        HashSet<String> visited = new HashSet<String>();
        String cursorBase = localBase;
        String cursorDlc = localDlc;
        boolean pairShown = isPairMarker(shown);
        // The loop ends on a blank cursor, on reaching the shown marker (the full pair for pair
        // markers, the DLC part alone for legacy ones), or when visited.add returns false because
        // the chain loops back on itself.
        while (!(cursorDlc == null || cursorDlc.isBlank() || (pairShown ? cursorBase.equals(shownBase) && cursorDlc.equals(shownDlc) : cursorDlc.equals(shownDlc)) || !visited.add(composeChangelogMarker(cursorBase, cursorDlc)))) {
            DlcUpdateMeta meta = DlcUpdateService.loadMetaForVersion(cursorBase, cursorDlc);
            if (meta == null) break;
            String oldBase = resolveMetaSourceBase(meta);
            String oldDlc = resolveMetaSourceDlc(meta);
            String newBase = resolveMetaTargetBase(meta);
            String newDlc = resolveMetaTargetDlc(meta);
            // The walk stops when a meta has blank versions or does not lead to the cursor; the
            // reached check below then rejects a chain that never arrived at the shown marker.
            if (oldBase == null || oldBase.isBlank() || oldDlc == null || oldDlc.isBlank() || newBase == null || newBase.isBlank() || newDlc == null || newDlc.isBlank() || !cursorBase.equals(newBase) || !cursorDlc.equals(newDlc)) break;
            reverse.add(meta);
            cursorBase = oldBase;
            cursorDlc = oldDlc;
        }
        if (reverse.isEmpty()) {
            return List.of();
        }
        // An incomplete chain gives no changelog at all rather than a partial one.
        boolean reached = pairShown ? shownBase.equals(cursorBase) && shownDlc.equals(cursorDlc) : shownDlc.equals(cursorDlc);
        if (!reached) {
            return List.of();
        }
        Collections.reverse(reverse);
        return reverse;
    }

    /**
     * Joins, with a blank line between them, one block per meta that has a non-blank changelog in
     * lang. Each block starts with a header such as "1.0.0+1.0.0 -> 1.0.0+1.1.0", or just the from
     * marker when both are equal, followed by the trimmed log.
     */
    private static String buildPendingChangelogText(List<DlcUpdateMeta> metas, String lang) {
        if (metas == null || metas.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (DlcUpdateMeta meta : metas) {
            if (meta == null) continue;
            String log = meta.resolveChangelog(lang);
            if (log == null || log.isBlank()) continue;
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            String fromMarker = composeChangelogMarker(meta.getBaseOld(), meta.getDlcOld());
            String toMarker = composeChangelogMarker(resolveMetaTargetBase(meta), resolveMetaTargetDlc(meta));
            builder.append(fromMarker);
            if (!fromMarker.equals(toMarker)) {
                builder.append(" -> ").append(toMarker);
            }
            builder.append("\n").append(log.trim());
        }
        return builder.toString();
    }

    /**
     * Pair markers must match the whole current marker; a legacy marker is compared with the
     * current DLC version only, each side defaulted by safeVersion.
     */
    private static boolean isSameChangelogMarker(String shown, String currentMarker, String currentDlc) {
        if (shown == null || shown.isBlank()) {
            return false;
        }
        String normalizedShown = shown.trim();
        if (isPairMarker(normalizedShown)) {
            return normalizedShown.equals(currentMarker == null ? "" : currentMarker.trim());
        }
        return safeVersion(normalizedShown).equals(safeVersion(currentDlc));
    }

    // A pair marker has the form "base+dlc"
    private static boolean isPairMarker(String marker) {
        // A '+' at index 0, which leaves an empty base, does not count, and null gives false.
        return marker != null && marker.indexOf('+') > 0;
    }

    /**
     * Takes the part after the last '+', so "1.2.0+3.4.0" gives "3.4.0". A marker with no '+' or
     * with a trailing '+' is returned whole, as a legacy marker.
     */
    private static String extractDlcFromMarker(String marker) {
        if (marker == null || marker.isBlank()) {
            return safeVersion(null);
        }
        int plus = marker.lastIndexOf('+');
        if (plus >= 0 && plus + 1 < marker.length()) {
            return safeVersion(marker.substring(plus + 1));
        }
        return safeVersion(marker);
    }

    /**
     * Takes the part before the first '+' when that '+' is past index 0, so "1.2.0+3.4.0" gives
     * "1.2.0". Otherwise the base defaults to "1.0.0".
     */
    private static String extractBaseFromMarker(String marker) {
        if (marker == null || marker.isBlank()) {
            return safeVersion(null);
        }
        int plus = marker.indexOf('+');
        if (plus > 0) {
            return safeVersion(marker.substring(0, plus));
        }
        return safeVersion(null);
    }

    /**
     * Both sides are defaulted, so composeChangelogMarker(null, "2.0") gives "1.0.0+2.0".
     */
    private static String composeChangelogMarker(String base, String dlc) {
        return safeVersion(base) + "+" + safeVersion(dlc);
    }

    private static String resolveMetaSourceDlc(DlcUpdateMeta meta) {
        return safeVersion(meta == null ? null : meta.getDlcOld());
    }

    /**
     * A meta with a blank new DLC version is taken to end at its old version.
     */
    private static String resolveMetaTargetDlc(DlcUpdateMeta meta) {
        if (meta == null) {
            return safeVersion(null);
        }
        String dlcNew = meta.getDlcNew();
        if (dlcNew != null && !dlcNew.isBlank()) {
            return safeVersion(dlcNew);
        }
        return resolveMetaSourceDlc(meta);
    }

    private static String resolveMetaSourceBase(DlcUpdateMeta meta) {
        return safeVersion(meta == null ? null : meta.getBaseOld());
    }

    /**
     * Same fallback for the base: a blank new base means the old base.
     */
    private static String resolveMetaTargetBase(DlcUpdateMeta meta) {
        if (meta == null) {
            return safeVersion(null);
        }
        String baseNew = meta.getBaseNew();
        if (baseNew != null && !baseNew.isBlank()) {
            return safeVersion(baseNew);
        }
        return resolveMetaSourceBase(meta);
    }

    /**
     * The fallback is the default version used across the marker helpers, so null, blank and
     * missing versions all compare equal to "1.0.0".
     */
    private static String safeVersion(String value) {
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    /**
     * After refreshing the repository with method_14445, this scans for enabled DLC resource packs
     * and finds each one's pack id by file name. A pack the repository doesn't know is first
     * copied into the method_1479 directory, then the repository is refreshed and the lookup tried
     * again. Newly found ids are appended to the insertion-ordered selection. If anything changed,
     * the selection is applied, stored in field_1887, saved with method_1640, and method_1521 is
     * called.
     */
    public static void syncEnabledResourcePacks() {
        class_310 mc = class_310.method_1551();
        class_3283 repo = mc.method_1520();
        try {
            repo.method_14445();
            LinkedHashSet<String> selected = new LinkedHashSet<String>(repo.method_29210());
            // Kept as a copy so a change can be detected even when no step set modified.
            LinkedHashSet<String> originalSelected = new LinkedHashSet<String>(selected);
            boolean modified = false;
            Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
            List<DlcItem> items = grouped.getOrDefault(DlcType.RESOURCE_PACK, List.of());
            for (DlcItem item : items) {
                if (!item.isEnabled()) continue;
                String fileName = item.getSourcePath().getFileName().toString();
                String packId = resolvePackId(repo, fileName);
                if (packId == null) {
                    Path target = mc.method_1479().resolve(fileName);
                    copyRecursive(item.getSourcePath(), target);
                    repo.method_14445();
                    packId = resolvePackId(repo, fileName);
                    // A copy counts as a change even if the pack still can't be found afterwards,
                    // so the apply step below runs anyway.
                    modified = true;
                }
                // Skips packs with no id, packs already selected under any of their id forms, and
                // ids the set already holds.
                if (packId == null || isPackSelected(repo, selected, fileName) || !selected.add(packId)) continue;
                modified = true;
            }
            if (modified || !selected.equals(originalSelected)) {
                repo.method_14447(selected);
                mc.field_1690.field_1887 = new ArrayList<String>(selected);
                mc.field_1690.method_1640();
                mc.method_1521();
            }
        }
        catch (Throwable e) {
            // Pack sync failures are ignored
        }
    }

    /**
     * Uses the server name, and a host taken from field_3761. "[::1]:25565" gives "::1", and
     * "host:25565" gives "host". The port written in the address is discarded in favour of
     * DlcPathConfig.getServerPort, and TCP is always used. The method always returns an entry.
     */
    private static DlcServerEntry createEntryFromServer(class_642 data) {
        DlcServerEntry entry = new DlcServerEntry();
        entry.name = data.field_3752;
        String ip = data.field_3761 == null ? "" : data.field_3761;
        String host = ip;
        int port = DlcPathConfig.getServerPort();
        int idx = ip.lastIndexOf(':');
        if (idx > 0 && idx < ip.length() - 1) {
            if (ip.startsWith("[") && ip.contains("]")) {
                int end = ip.indexOf(']');
                if (end > 1) {
                    host = ip.substring(1, end);
                }
            } else {
                host = ip.substring(0, idx);
            }
        }
        entry.host = host;
        entry.port = port;
        entry.useTcp = true;
        return entry;
    }

    /**
     * Passes 5000 as the timeout argument along with the current player's name and UUID; any
     * exception becomes null, which the caller treats as a failed fetch.
     */
    private static DlcServerInfo fetchServerInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000, currentPlayerName(), currentPlayerUuid());
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * When the language changes, all cached notice state is reset and the title and subhead are
     * re-resolved. With a content URL, the remote text is fetched on the common pool, falling back
     * to the local contents when the result is blank; without one, the local contents are used
     * directly. Every call then checks whether the fetch is done and, once it is, stores its text
     * and clears the loading state.
     */
    private static void updateTitleNoticeText(DlcNoticeConfig config, String lang) {
        String safeLang = lang == null ? "" : lang;
        if (!safeLang.equals(titleNoticeLang)) {
            titleNoticeLang = safeLang;
            titleNoticeTitle = config.getTitle().resolve(titleNoticeLang);
            titleNoticeSubheadEnabled = config.getSubhead().enabled;
            titleNoticeSubhead = config.getSubhead().text.resolve(titleNoticeLang);
            titleNoticeText = "";
            titleNoticeLoading = false;
            titleNoticeFuture = null;
            titleNoticeScrollOffset = 0;
            titleNoticeDraggingScrollbar = false;
            String url = config.getContentUrl(safeLang);
            if (url != null && !url.isBlank()) {
                titleNoticeLoading = true;
                final String fallback = config.getContents().resolve(safeLang);
                titleNoticeFuture = CompletableFuture.supplyAsync(() -> {
                    String remote = config.resolveContents(safeLang);
                    return remote != null && !remote.isBlank() ? remote : fallback;
                });
            } else {
                titleNoticeText = config.getContents().resolve(safeLang);
            }
        }
        if (titleNoticeLoading && titleNoticeFuture != null && titleNoticeFuture.isDone()) {
            String fallback = config.getContents().resolve(titleNoticeLang);
            try {
                // isDone was checked first, so getNow doesn't block. A fetch that failed throws
                // here, and the catch falls back to the local contents.
                String resolved = titleNoticeFuture.getNow(fallback);
                titleNoticeText = resolved != null && !resolved.isBlank() ? resolved : fallback;
            }
            catch (Exception ignored) {
                titleNoticeText = fallback;
            }
            titleNoticeLoading = false;
            titleNoticeFuture = null;
        }
    }

    /**
     * Prefers the name from field_1724's method_7334 and falls back to CrossPlatformRuntime when
     * that is absent or blank.
     */
    private static String currentPlayerName() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_7334() != null) {
            String name = mc.field_1724.method_7334().getName();
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return CrossPlatformRuntime.playerName();
    }

    /**
     * Same order for the UUID: the field_1724 profile id first, then CrossPlatformRuntime.
     */
    private static String currentPlayerUuid() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_7334() != null && mc.field_1724.method_7334().getId() != null) {
            return mc.field_1724.method_7334().getId().toString();
        }
        return CrossPlatformRuntime.playerUuid();
    }

    /**
     * Returns the first saved entry whose key equals key; null entries are skipped, and a null key
     * finds nothing.
     */
    private static DlcServerEntry findEntryByKey(String key) {
        if (key == null) {
            return null;
        }
        for (DlcServerEntry entry : DlcServerList.getEntries()) {
            if (entry == null || !key.equals(entry.getKey())) continue;
            return entry;
        }
        return null;
    }

    /**
     * Reloads the saved list and updates the matching entry in place, always taking the new
     * password and taking the name only when it is non-blank. If no entry matches, this one is
     * appended. The key is then marked as last selected and the list is saved.
     */
    private static void saveEntryToList(DlcServerEntry entry) {
        DlcServerList.load();
        ArrayList<DlcServerEntry> list = new ArrayList<DlcServerEntry>(DlcServerList.getEntries());
        boolean replaced = false;
        for (int i = 0; i < list.size(); ++i) {
            DlcServerEntry existing = list.get(i);
            if (existing == null || !entry.getKey().equals(existing.getKey())) continue;
            existing.password = entry.password;
            if (entry.name != null && !entry.name.isBlank()) {
                existing.name = entry.name;
            }
            replaced = true;
            break;
        }
        if (!replaced) {
            list.add(entry);
        }
        DlcServerList.setEntries(list);
        DlcServerList.setLastSelectedKey(entry.getKey());
        DlcServerList.save();
    }

    /**
     * The lookup order is "file/<name>", then the bare name, then any id ending in "/<name>".
     */
    private static String resolvePackId(class_3283 repo, String fileName) {
        // Returns null when no form matches; among suffix matches, the first one returned by
        // method_29206 wins.
        String id = "file/" + fileName;
        if (repo.method_29207(id)) {
            return id;
        }
        if (repo.method_29207(fileName)) {
            return fileName;
        }
        for (String candidate : repo.method_29206()) {
            if (!candidate.endsWith("/" + fileName)) continue;
            return candidate;
        }
        return null;
    }

    /**
     * True when a selected id that the repository still knows matches the file as "file/<name>",
     * the bare name, or any id ending in "/<name>".
     */
    private static boolean isPackSelected(class_3283 repo, Set<String> selected, String fileName) {
        String id = "file/" + fileName;
        for (String value : selected) {
            if (!repo.method_29207(value) || !value.equals(id) && !value.equals(fileName) && !value.endsWith("/" + fileName)) continue;
            return true;
        }
        return false;
    }

    /**
     * A directory is mirrored file by file with existing files replaced; a single file gets its
     * parent directories created first and is then copied over any existing file.
     */
    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>(){

                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path rel = source.relativize(dir);
                    Files.createDirectories(target.resolve(rel));
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path rel = source.relativize(file);
                    Files.copy(file, target.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Snapshot of panel geometry and wrapped lines for one frame or event, rebuilt by every
     * handler rather than cached. textTop and textBottom double as the scrollbar track ends, and
     * textRight and textWidth already leave room for the scrollbar when the text overflows.
     */
    private static final class TitleNoticePanelLayout {
        private final int x;
        private final int y;
        private final int right;
        private final int bottom;
        private final int padding;
        private final int textX;
        private final int textRight;
        private final int textTop;
        private final int textBottom;
        private final int textWidth;
        private final int lineStep;
        private final int visibleHeight;
        private final int totalContentHeight;
        private final int maxScroll;
        private final int scrollbarX;
        private final int scrollbarTop;
        private final int scrollbarBottom;
        private final int scrollbarWidth;
        private final int scrollbarHeight;
        private final String title;
        private final List<class_5481> subheadLines;
        private final List<class_5481> bodyLines;

        private TitleNoticePanelLayout(int x, int y, int right, int bottom, int padding, int textX, int textRight, int textTop, int textBottom, int textWidth, int lineStep, int visibleHeight, int totalContentHeight, int maxScroll, int scrollbarX, int scrollbarTop, int scrollbarBottom, int scrollbarWidth, int scrollbarHeight, String title, List<class_5481> subheadLines, List<class_5481> bodyLines) {
            this.x = x;
            this.y = y;
            this.right = right;
            this.bottom = bottom;
            this.padding = padding;
            this.textX = textX;
            this.textRight = textRight;
            this.textTop = textTop;
            this.textBottom = textBottom;
            this.textWidth = textWidth;
            this.lineStep = lineStep;
            this.visibleHeight = visibleHeight;
            this.totalContentHeight = totalContentHeight;
            this.maxScroll = maxScroll;
            this.scrollbarX = scrollbarX;
            this.scrollbarTop = scrollbarTop;
            this.scrollbarBottom = scrollbarBottom;
            this.scrollbarWidth = scrollbarWidth;
            this.scrollbarHeight = scrollbarHeight;
            this.title = title;
            this.subheadLines = subheadLines;
            this.bodyLines = bodyLines;
        }

        /**
         * All four edges are inclusive, so a point on the right or bottom border still counts as
         * inside.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.right && mouseY >= this.y && mouseY <= this.bottom;
        }

        private boolean isOverContent(double mouseX, double mouseY) {
            return mouseX >= this.textX && mouseX <= this.textRight && mouseY >= this.textTop && mouseY <= this.textBottom;
        }

        /**
         * With nothing to scroll there is no scrollbar to hit.
         */
        private boolean isOverScrollbar(double mouseX, double mouseY) {
            if (this.maxScroll <= 0) {
                return false;
            }
            // Allows 2 px of slack on each side of the 4 px bar, which makes it easier to grab.
            return mouseX >= this.scrollbarX - 2 && mouseX <= this.scrollbarX + this.scrollbarWidth + 2 && mouseY >= this.scrollbarTop && mouseY <= this.scrollbarBottom;
        }

        /**
         * Places the thumb by the offset's share of maxScroll. With offset 150, maxScroll 300,
         * visible 100 and thumb 25, the thumb top is scrollbarTop + 0.5*75 = scrollbarTop + 37.
         */
        private int scrollbarYForScroll(int scrollOffset) {
            if (this.maxScroll <= 0) {
                return this.scrollbarTop;
            }
            int maxTrack = Math.max(1, this.visibleHeight - this.scrollbarHeight);
            return this.scrollbarTop + (int)((float)scrollOffset / this.maxScroll * maxTrack);
        }
    }
}
