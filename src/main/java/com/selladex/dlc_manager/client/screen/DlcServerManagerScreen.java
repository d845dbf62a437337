/*
 * Holds the DLC state of one connected server and builds the screen that manages it. setInfo
 * copies a DlcServerInfo into items, fills a baseline of enabled flags keyed by item id, and sets
 * the version header and missing counts. It then regroups the display rows and applies any enabled
 * presets on top. The widgets are rebuilt from scratch by rebuildUi, which runs on init, on
 * resize, on a tab change and after a refresh. Toggles are judged dirty against the baseline;
 * applyChanges sends only the differing ids off the client thread and hands the result back
 * through the client's execute. Only a confirmed apply moves the baseline.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerManagerScreen extends class_437 {
    /**
     * Row pitch shared by the list loop, the toggle centring, the hover test and rowYForIndex, so
     * changing it moves all of them together.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int FILTER_TAB_HEIGHT = 18;
    private static final int FILTER_TAB_GAP = 6;
    private static final int TAB_WIDTH = 88;
    private static final int TAB_HEIGHT = 20;
    private final class_437 parent;
    private final DlcServerEntry entry;

    /**
     * Holds only SERVERS; openTab and updateTabStates compare activeTab against it.
     */
    public enum Tab {
        SERVERS
    }

    /**
     * One list row: a header has a label and a null item, an item row has an item and a null
     * label. The two factories keep that pairing, and the render loop tests header first.
     */
    private static class DisplayEntry {
        private final boolean header;
        private final class_2561 label;
        private final DlcServerItem item;

        private DisplayEntry(boolean header, class_2561 label, DlcServerItem item) {
            this.header = header;
            this.label = label;
            this.item = item;
        }

        private static DisplayEntry header(class_2561 label) {
            return new DisplayEntry(true, label, null);
        }

        private static DisplayEntry item(DlcServerItem item) {
            return new DisplayEntry(false, null, item);
        }
    }

    /**
     * Enabled flags as the server last confirmed them, keyed by item id. An id with no entry
     * counts as false, both in updateApplyState and in applyChanges.
     */
    private final Map<String, Boolean> baseline = new HashMap<>();
    private List<DlcServerItem> items = new ArrayList<>();
    /**
     * Derived from items and activeFilter by rebuildDisplayEntries, so it must be rebuilt whenever
     * either of them changes.
     */
    private final List<DisplayEntry> displayEntries = new ArrayList<>();
    /**
     * Index of the first visible row in displayEntries; renderDlcTab clamps it when the list has
     * shrunk.
     */
    private int scrollIndex;
    private class_4185 applyButton;
    private class_4185 backButton;
    private class_4185 presetButton;
    private class_4185 enableAllButton;
    private class_4185 disableAllButton;
    /**
     * Set on the client thread before the request starts and cleared inside the execute callback.
     * It blocks a second apply and keeps the apply and back buttons off while it is set.
     */
    private volatile boolean applying;
    private String headerLine;
    /**
     * null means every type is shown, grouped under headers; a type shows only that type's items,
     * with no header.
     */
    private DlcType activeFilter;
    private class_4185 filterAllButton;
    private final Map<DlcType, class_4185> filterButtons = new EnumMap<>(DlcType.class);
    private List<DlcServerEntry> servers = new ArrayList<>();
    private int serverScrollIndex;
    /**
     * -1 means no server is selected; loadServers resets it to -1 before it searches.
     */
    private int serverSelectedIndex = -1;
    private class_4185 pushButton;
    private class_4185 rconButton;
    private class_4185 filesButton;
    private class_4185 updateManagerButton;
    private class_4185 returnToGameButton;
    /**
     * Blocks overlapping connect requests until the fetch callback clears it.
     */
    private volatile boolean connecting;
    /**
     * Mouse position saved on every frame, because renderDlcTab takes no mouse arguments and its
     * hover test reads these fields.
     */
    private int lastMouseX;
    private int lastMouseY;
    private Tab activeTab = Tab.SERVERS;
    private class_4185 tabDlc;
    private class_4185 tabServers;
    private class_4185 configButton;
    private boolean draggingDlcScroll;
    /**
     * Distance from the grab point to the top of the scroll thumb, so the thumb does not jump
     * under the cursor while it is dragged.
     */
    private int dlcScrollDragOffset;
    private int remoteMissingCount;
    private int requiredMissingCount;
    private boolean hasRequired;
    /**
     * Keeps the remote-download dialog to at most one showing per screen instance.
     */
    private boolean promptedRemoteDownload;
    private String serverBaseVersion = "";
    private String serverDlcVersion = "";
    /**
     * Adds the return-to-game button and is passed on to the screens this one opens.
     */
    private final boolean openedFromIngame;

    /**
     * The shorter constructors pass a null start tab, which keeps SERVERS, and false for
     * openedFromIngame.
     */
    public DlcServerManagerScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info) {
        this(parent, entry, info, null, false);
    }

    public DlcServerManagerScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info, Tab startTab) {
        this(parent, entry, info, startTab, false);
    }

    public DlcServerManagerScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info, Tab startTab, boolean openedFromIngame) {
        super(class_2561.method_43471("dlc_manager.server.title"));
        this.parent = parent;
        this.entry = entry;
        this.openedFromIngame = openedFromIngame;
        if (startTab != null) {
            this.activeTab = startTab;
        }
        // Runs in the constructor, so items, baseline and display rows exist before the first
        // rebuildUi.
        setInfo(info);
    }

    /**
     * Replaces all server-derived state from info. A null info, or null fields in it, gives empty
     * lists, empty version strings and zero counts.
     */
    private void setInfo(DlcServerInfo info) {
        items.clear();
        baseline.clear();
        if (info != null && info.items != null) {
            items.addAll(info.items);
        }
        // The baseline is taken before applyPresetOverrides changes any enabled flag, so a toggle
        // flipped by a preset shows as dirty and can be applied. If two items share an id, the
        // later item's flag wins.
        for (DlcServerItem item : items) {
            baseline.put(item.id, item.enabled);
        }
        String base = info == null ? "" : info.baseVersion;
        String dlc = info == null ? "" : info.dlcVersion;
        serverBaseVersion = base == null ? "" : base;
        serverDlcVersion = dlc == null ? "" : dlc;
        remoteMissingCount = info == null ? 0 : info.remoteMissing;
        requiredMissingCount = info == null ? 0 : info.requiredMissing;
        hasRequired = info != null && info.hasRequired;
        boolean baseBlank = base == null || base.isBlank();
        boolean dlcBlank = dlc == null || dlc.isBlank();
        // Builds the grey header from the two versions, and whitespace-only counts as blank. For
        // example, base "A" with dlc "B" gives "A+B", base "A" with a blank dlc gives "A", and
        // both blank gives null, so render draws no header.
        if (baseBlank && dlcBlank) {
            headerLine = null;
        } else if (dlcBlank) {
            headerLine = base;
        } else if (baseBlank) {
            headerLine = dlc;
        } else {
            headerLine = base + "+" + dlc;
        }
        rebuildDisplayEntries();
        // Runs after the rows are grouped; when a preset is enabled it changes flags and regroups
        // again itself.
        applyPresetOverrides();
    }

    protected void method_25426() {
        // Every init goes through rebuildUi, so each widget field is reassigned to a new instance.
        rebuildUi();
    }

    private void promptRemoteDownloadIfMissing() {
        // Returns when the dialog has already been shown or the server reports nothing missing.
        // The flag is set before the dialog opens, so coming back to this screen does not show it
        // again.
        if (promptedRemoteDownload || remoteMissingCount <= 0) {
            return;
        }
        promptedRemoteDownload = true;
        class_2561 title = class_2561.method_43469("dlc_manager.server.remote_missing_title", remoteMissingCount);
        class_2561 desc = class_2561.method_43471("dlc_manager.server.remote_missing_desc");
        class_310.method_1551().method_1507(new class_410(
                accepted -> {
                    // This screen is reopened before the download starts, so on accept it becomes
                    // the parent of DlcServerRemoteDownloadScreen.
                    class_310.method_1551().method_1507(this);
                    if (accepted) {
                        startRemoteDownload();
                    }
                },
                title,
                desc,
                class_2561.method_43471("dlc_manager.server.remote_missing_confirm"),
                class_2561.method_43471("gui.cancel")
        ));
    }

    /**
     * The order is method_37067, then the tab row, then the server action buttons. It reruns on
     * resize, tab switch and refresh, so layout is always worked out from the current width and
     * height.
     */
    private void rebuildUi() {
        method_37067();
        initTabs();
        initServerTab();
    }

    private void initTabs() {
        // The tab row is laid out from right to left, starting 2 px from the right edge: config,
        // then servers, then dlc, each 6 px apart. A width is the label width plus 12 with a floor
        // of 60 (48 for dlc). For example, a 40 px label gives 60 and a 70 px label gives 82.
        int right = this.field_22789 - 2;
        int y = 0;
        int h = 14;
        int gap = 6;
        int configWidth = Math.max(60, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.server.config")) + 12);
        int configX = right - configWidth;
        configButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.config"),
                        btn -> openConfig())
                .method_46434(configX, y, configWidth, h)
                .method_46431();
        int serverWidth = Math.max(60, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.server.tab.servers")) + 12);
        int serverX = configX - gap - serverWidth;
        tabServers = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.tab.servers"),
                        btn -> openTab(Tab.SERVERS))
                .method_46434(serverX, y, serverWidth, h)
                .method_46431();
        int dlcWidth = Math.max(48, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.server.tab.dlc")) + 12);
        int dlcX = serverX - gap - dlcWidth;
        tabDlc = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.tab.dlc"),
                        btn -> openDlcPage())
                .method_46434(dlcX, y, dlcWidth, h)
                .method_46431();
        method_37063(tabDlc);
        method_37063(tabServers);
        method_37063(configButton);
        updateTabStates();
    }

    private void updateTabStates() {
        // The dlc tab's field_22763 is always true; the servers tab's is false while SERVERS is
        // the active tab.
        if (tabDlc != null) tabDlc.field_22763 = true;
        if (tabServers != null) tabServers.field_22763 = activeTab != Tab.SERVERS;
    }

    private void openTab(Tab tab) {
        // A click on the tab already shown does nothing. Switching to SERVERS reloads the stored
        // server list before the widgets are rebuilt.
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        if (activeTab == Tab.SERVERS) {
            loadServers();
        }
        rebuildUi();
    }

    private void openDlcPage() {
        // When the parent is a DlcServerMaLiLibScreen, its root parent is used instead, so moving
        // back and forth between the two pages does not stack parents.
        class_437 rootParent = parent;
        if (parent instanceof DlcServerMaLiLibScreen mali) {
            class_437 root = mali.getRootParent();
            if (root != null) {
                rootParent = root;
            }
        }
        class_310.method_1551().method_1507(new DlcServerMaLiLibScreen(rootParent, entry, buildInfoSnapshot(), openedFromIngame));
    }

    private DlcServerInfo buildInfoSnapshot() {
        // Only the list is copied; the DlcServerItem objects are the same instances, so toggles
        // made on the other page change these items too. The baseline is not included.
        DlcServerInfo info = new DlcServerInfo();
        info.items = new ArrayList<>(items);
        info.remoteMissing = remoteMissingCount;
        info.requiredMissing = requiredMissingCount;
        info.hasRequired = hasRequired;
        info.baseVersion = serverBaseVersion;
        info.dlcVersion = serverDlcVersion;
        return info;
    }

    private void openConfig() {
        class_310.method_1551().method_1507(new DlcServerConfigMaLiLibScreen(this, entry));
    }

    private void openPreset() {
        // The overridden method_25419 reapplies preset overrides before it delegates, so changes
        // made in the preset manager show here on return.
        class_310.method_1551().method_1507(new DlcPresetManagerScreen(this) {
            @Override
            public void method_25419() {
                DlcServerManagerScreen.this.applyPresetOverrides();
                super.method_25419();
            }
        });
    }

    private void initDlcTab() {
        int gap = 8;
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelWidth = panelRight - panelLeft;
        // Five buttons share the panel width after 16 px of padding and four gaps, capped at 90
        // with a floor of 70. For example, width 600 gives a 568 px panel and (568-48)/5 = 104, so
        // 90; width 400 gives 368 and 64, so the floor of 70.
        int buttonWidth = Math.min(90, (panelWidth - 16 - gap * 4) / 5);
        if (buttonWidth < 70) {
            buttonWidth = 70;
        }
        int buttonHeight = 20;
        int y = this.field_22790 - 22;
        int rightX = panelRight - 8;
        int leftX = panelLeft + 8;
        enableAllButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.enable_all"), btn -> setAllEnabled(true))
                .method_46434(leftX, y, buttonWidth, buttonHeight)
                .method_46431();
        disableAllButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.disable_all"), btn -> setAllEnabled(false))
                .method_46434(leftX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                .method_46431();
        // Apply sits one button plus one gap left of back, and preset is placed from apply's x, so
        // the right-hand group reads preset, apply, back.
        applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.apply"), btn -> applyChanges())
                .method_46434(rightX - buttonWidth * 2 - gap, y, buttonWidth, buttonHeight)
                .method_46431();
        presetButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.preset.manager"), btn -> openPreset())
                .method_46434(applyButton.method_46426() - gap - buttonWidth, y, buttonWidth, buttonHeight)
                .method_46431();
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(rightX - buttonWidth, y, buttonWidth, buttonHeight)
                .method_46431();
        method_37063(enableAllButton);
        method_37063(disableAllButton);
        method_37063(presetButton);
        method_37063(applyButton);
        method_37063(backButton);
        initDlcFilters();
        updateApplyState();
    }

    private void initServerTab() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int centerX = this.field_22789 / 2;
        // Four 120×20 buttons stack with 8 px gaps. The block is 4×20+3×8 = 104 px tall and starts
        // 28 px above the vertical centre.
        int startY = this.field_22790 / 2 - buttonHeight - 8;
        pushButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.push"), btn -> openPush())
                .method_46434(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .method_46431();
        rconButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon"), btn -> openRcon())
                .method_46434(centerX - buttonWidth / 2, startY + buttonHeight + 8, buttonWidth, buttonHeight)
                .method_46431();
        filesButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files"), btn -> openFiles())
                .method_46434(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 2, buttonWidth, buttonHeight)
                .method_46431();
        updateManagerButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.manager"), btn -> {
            class_310.method_1551().method_1507(new DlcServerUpdateManagerScreen(this, entry));
        })
                .method_46434(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 3, buttonWidth, buttonHeight)
                .method_46431();
        method_37063(pushButton);
        method_37063(rconButton);
        method_37063(filesButton);
        method_37063(updateManagerButton);
        if (openedFromIngame) {
            // Shown only when the screen was opened in game; it sets the screen to null and sits
            // 22 px above the bottom edge.
            returnToGameButton = class_4185.method_46430(class_2561.method_43471("menu.returnToGame"),
                            btn -> class_310.method_1551().method_1507(null))
                    .method_46434(centerX - buttonWidth / 2, this.field_22790 - 22, buttonWidth, buttonHeight)
                    .method_46431();
            method_37063(returnToGameButton);
        }
    }

    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // The title is drawn at (8,6) and the optional version line just below it at (8,16), both
        // in the top strip that stays above the panel at y 28.
        guiGraphics.method_51439(this.field_22793, method_25440(), 8, 6, 0xFFFFFF, false);
        if (headerLine != null) {
            guiGraphics.method_51433(this.field_22793, headerLine, 8, 16, 0xC8C8C8, false);
        }
        renderServerTab(guiGraphics);
    }

    /**
     * The panel is drawn with the background, so the widgets drawn after it stay on top.
     */
    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        drawPanel(guiGraphics);
    }

    private void drawPanel(class_332 guiGraphics) {
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelTop = panelTop();
        int panelBottom = panelBottom();
        int panelColor = 0xCC0F1114;
        int panelBorder = 0xFF2A2F36;
        int accent = 0xFF4C84FF;
        // The panel is filled first, then a 2 px top and left border and a 1 px bottom and right
        // border. The accent is drawn last, so it covers the first 120 px of the top border.
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelBottom, panelColor);
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, panelBorder);
        guiGraphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, panelBorder);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, panelBottom, panelBorder);
        guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, panelBottom, panelBorder);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 120, panelTop + 2, accent);
    }

    private void renderDlcTab(class_332 guiGraphics) {
        int listTop = listTop();
        int listBottom = listBottom();
        // The number of whole rows that fit, at least 1. For example, height 300 gives listTop 34
        // and listBottom 246, so 212/22 = 9 rows; 20 entries then give maxScroll 11.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = displayEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The list may have shrunk since the last frame after a filter change or a refresh, so
        // scrollIndex is pulled back inside range before drawing.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int rowY = listTop;
        DisplayEntry hovered = null;
        for (int i = 0; i < displayEntries.size(); i++) {
            DisplayEntry entry = displayEntries.get(i);
            // Rows outside the window are skipped without advancing rowY, so the first visible row
            // lands on listTop.
            if (i < scrollIndex || i >= scrollIndex + maxVisible) {
                continue;
            }
            int labelY = rowY + 6;
            if (entry.header) {
                guiGraphics.method_51439(this.field_22793, entry.label, 36, labelY, 0x8CB3FF, false);
            } else if (entry.item != null) {
                DlcServerItem item = entry.item;
                guiGraphics.method_51439(this.field_22793, DlcTextFormatter.parse(resolveDisplayName(item)), 48, labelY, 0xE6E6E6, false);
                drawToggle(guiGraphics, rowY, item.enabled);
            }
            // Hover is tested on Y only and headers never count. The hovered row is remembered,
            // and its tooltip is drawn after the scroll bar so that it sits on top.
            if (!entry.header && entry.item != null && isRowHovered(rowY)) {
                hovered = entry;
            }
            rowY += ROW_HEIGHT;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll, scrollIndex);
        if (applying) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.server.applying"),
                    this.field_22789 / 2, listBottom + 4, 0xC8C8C8);
        }
        if (hovered != null) {
            renderItemTooltip(guiGraphics, hovered.item);
        }
    }

    private void renderServerTab(class_332 guiGraphics) {
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return super.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    private void rebuildDisplayEntries() {
        // Every DlcType is given an empty list first, so grouped.get never returns null for a
        // mapped type.
        displayEntries.clear();
        Map<DlcType, List<DlcServerItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcType type : DlcType.values()) {
            grouped.put(type, new ArrayList<>());
        }
        for (DlcServerItem item : items) {
            grouped.get(mapType(item.type)).add(item);
        }
        // With no filter, each non-empty type gets a header followed by its items, with types in
        // enum order and items in list order. With a filter, only that type's items are added,
        // with no header.
        if (activeFilter == null) {
            for (DlcType type : DlcType.values()) {
                List<DlcServerItem> group = grouped.get(type);
                if (group == null || group.isEmpty()) {
                    continue;
                }
                displayEntries.add(DisplayEntry.header(class_2561.method_43471(type.getDisplayKey())));
                for (DlcServerItem item : group) {
                    displayEntries.add(DisplayEntry.item(item));
                }
            }
        } else {
            List<DlcServerItem> group = grouped.get(activeFilter);
            if (group != null) {
                for (DlcServerItem item : group) {
                    displayEntries.add(DisplayEntry.item(item));
                }
            }
        }
    }

    /**
     * Folds the server's free-form type strings into DlcType after trimming and lower-casing. For
     * example, " Mods " maps to MOD and "resource_pack" to RESOURCE_PACK; null or anything not
     * listed maps to UNKNOWN.
     */
    private DlcType mapType(String raw) {
        if (raw == null) {
            return DlcType.UNKNOWN;
        }
        String value = raw.trim().toLowerCase();
        if (value.equals("mod") || value.equals("mods")) {
            return DlcType.MOD;
        }
        if (value.equals("resourcepack")
                || value.equals("resourcepacks")
                || value.equals("resource_pack")) {
            return DlcType.RESOURCE_PACK;
        }
        if (value.equals("datapack")
                || value.equals("datapacks")
                || value.equals("data_pack")) {
            return DlcType.DATA_PACK;
        }
        if (value.equals("tacz")
                || value.equals("tacz_pack")
                || value.equals("tacz_packs")
                || value.equals("taczpack")) {
            return DlcType.TACZ_PACK;
        }
        return DlcType.UNKNOWN;
    }

    private void initDlcFilters() {
        filterButtons.clear();
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int available = panelRight - panelLeft - 20;
        // One tab per DlcType plus the leading All tab, which takes index 0.
        int count = DlcType.values().length + 1;
        // This works out to 6, because FILTER_TAB_GAP is 6 and lies inside the 4 to 8 range.
        int gap = Math.max(4, Math.min(FILTER_TAB_GAP, 8));
        // Tabs share the panel width minus 20. The width has a floor of 48; if that overflows, it
        // drops to the exact fit with a floor of 32. For example, 6 tabs in 300 px give (300-30)/6
        // = 45, raised to 48, total 318 > 300, so it falls back to 45 with a total of 300.
        int tabWidth = (available - gap * (count - 1)) / count;
        if (tabWidth < 48) {
            tabWidth = 48;
        }
        int totalWidth = tabWidth * count + gap * (count - 1);
        if (totalWidth > available) {
            int maxWidth = (available - gap * (count - 1)) / count;
            tabWidth = Math.max(32, maxWidth);
            totalWidth = tabWidth * count + gap * (count - 1);
        }
        // Centres the row within the panel and adds the 10 px that was taken out of available,
        // then clamps the start to at least 6 px inside the panel.
        int startX = panelLeft + (available - totalWidth) / 2 + 10;
        if (startX < panelLeft + 6) {
            startX = panelLeft + 6;
        }
        int y = filterTabsY();
        filterAllButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.filter_all"),
                        btn -> setFilter(null))
                .method_46434(startX, y, tabWidth, FILTER_TAB_HEIGHT)
                .method_46431();
        method_37063(filterAllButton);
        int index = 1;
        for (DlcType type : DlcType.values()) {
            // Each lambda captures its own type, and the tab at index i sits i×(tabWidth+gap) to
            // the right of All.
            class_4185 button = class_4185.method_46430(class_2561.method_43471(type.getDisplayKey()),
                            btn -> setFilter(type))
                    .method_46434(startX + index * (tabWidth + gap), y, tabWidth, FILTER_TAB_HEIGHT)
                    .method_46431();
            filterButtons.put(type, button);
            method_37063(button);
            index++;
        }
        updateFilterButtons();
    }

    private void setFilter(DlcType type) {
        if (activeFilter == type) {
            return;
        }
        activeFilter = type;
        // Scrolling resets to the top, because the index from the previous list has no meaning in
        // the new one.
        scrollIndex = 0;
        rebuildDisplayEntries();
        updateFilterButtons();
    }

    private void updateFilterButtons() {
        // The tab for the current filter gets field_22763 false and every other tab gets true; the
        // All tab matches a null filter.
        if (filterAllButton != null) {
            filterAllButton.field_22763 = activeFilter != null;
        }
        for (Map.Entry<DlcType, class_4185> entry : filterButtons.entrySet()) {
            entry.getValue().field_22763 = activeFilter != entry.getKey();
        }
    }

    /**
     * The panel is inset 16 px at each side and runs from y 28 to 24 px above the bottom. The list
     * ends 54 px above the bottom, which leaves room for the applying message at listBottom+4 and
     * the action row at height-22.
     */
    private int panelLeft() {
        return 16;
    }

    private int panelRight() {
        return this.field_22789 - 16;
    }

    private int panelTop() {
        return 28;
    }

    private int panelBottom() {
        return this.field_22790 - 24;
    }

    private int filterTabsY() {
        return panelTop() + 6;
    }

    private int listTop() {
        return panelTop() + 6;
    }

    private int listBottom() {
        return this.field_22790 - 54;
    }

    private void drawToggle(class_332 guiGraphics, int rowY, boolean enabled) {
        // A 54×16 switch right-aligned 12 px inside the panel and centred in the 22 px row, 3 px
        // from its top. isToggleClick repeats this geometry and must change with it.
        int toggleWidth = 54;
        int toggleHeight = 16;
        int toggleX = panelRight() - 12 - toggleWidth;
        int toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2;
        int bg = enabled ? 0xFF2E6BD9 : 0xFF3A3A3A;
        int border = 0xFF5A5A5A;
        guiGraphics.method_25294(toggleX, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, bg);
        guiGraphics.method_25294(toggleX, toggleY, toggleX + toggleWidth, toggleY + 1, border);
        guiGraphics.method_25294(toggleX, toggleY + toggleHeight - 1, toggleX + toggleWidth, toggleY + toggleHeight, border);
        guiGraphics.method_25294(toggleX, toggleY, toggleX + 1, toggleY + toggleHeight, border);
        guiGraphics.method_25294(toggleX + toggleWidth - 1, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, border);
        String label = enabled ? class_2561.method_43471("dlc_manager.server.toggle_on").getString()
                : class_2561.method_43471("dlc_manager.server.toggle_off").getString();
        // The label is centred by its measured width, so on and off strings of different lengths
        // both sit in the middle.
        int textX = toggleX + (toggleWidth - this.field_22793.method_1727(label)) / 2;
        int textY = toggleY + 4;
        guiGraphics.method_51433(this.field_22793, label, textX, textY, 0xFFFFFF, false);
    }

    private boolean isToggleClick(double mouseX, double mouseY, int rowY) {
        int toggleWidth = 54;
        int toggleHeight = 16;
        int toggleX = panelRight() - 12 - toggleWidth;
        int toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2;
        // Both bounds are inclusive, so a click on the switch's outer edge still counts.
        return mouseX >= toggleX && mouseX <= toggleX + toggleWidth
                && mouseY >= toggleY && mouseY <= toggleY + toggleHeight;
    }

    /**
     * Inverse of the render loop's row placement. For example, with scrollIndex 3, index 5 maps to
     * listTop+44, and rows above the window get a Y above listTop.
     */
    private int rowYForIndex(int index, int listTop) {
        return listTop + (index - scrollIndex) * ROW_HEIGHT;
    }

    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        // After the size is updated, rebuildUi reworks every widget position from the new
        // dimensions.
        rebuildUi();
    }

    private void updateApplyState() {
        if (applyButton == null) {
            return;
        }
        // The list is dirty as soon as one item's flag differs from its baseline, where a missing
        // baseline counts as false. So a new item that is off is clean, and a new item that is on
        // is dirty.
        boolean dirty = false;
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                dirty = true;
                break;
            }
        }
        // Apply needs pending changes and no request in flight. Back also needs no required DLC
        // missing on the server, so the user cannot leave while required content is absent.
        applyButton.field_22763 = dirty && !applying;
        if (backButton != null) {
            backButton.field_22763 = !dirty && !applying && requiredMissingCount <= 0;
        }
    }

    private void setAllEnabled(boolean enabled) {
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            // Only items under the current filter change; with DATA_PACK selected, for example,
            // mods keep their state. The rows point at the same objects, so no rebuild is needed.
            if (!matchesActiveFilter(item)) {
                continue;
            }
            item.enabled = enabled;
        }
        updateApplyState();
    }

    private boolean matchesActiveFilter(DlcServerItem item) {
        if (activeFilter == null) {
            return true;
        }
        return mapType(item.type) == activeFilter;
    }

    private void applyPresetOverrides() {
        // Preset state is reloaded on each call, so edits saved by the preset manager are seen.
        // With no enabled preset or no presets, flags stay as they are and nothing is rebuilt.
        DlcPresetRuntimeState.reload();
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            return;
        }

        Map<String, DlcPresetEntry> byId = new HashMap<>();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null) {
                continue;
            }
            byId.put(entry.getId(), entry);
        }

        // Enable and conflict lists from every enabled preset are merged as normalized
        // identifiers. Unknown preset ids and blank entries are skipped.
        Set<String> enableIds = new HashSet<>();
        Set<String> conflictIds = new LinkedHashSet<>();
        for (String id : enabledPresets) {
            DlcPresetEntry entry = byId.get(id);
            if (entry == null) {
                continue;
            }
            for (String enable : entry.getEnable()) {
                String normalized = normalizeServerIdentifier(enable);
                if (!normalized.isBlank()) {
                    enableIds.add(normalized);
                }
            }
            for (String conflict : entry.getConflicts()) {
                String normalized = normalizeServerIdentifier(conflict);
                if (!normalized.isBlank()) {
                    conflictIds.add(normalized);
                }
            }
        }
        // Conflicts are widened to every item that depends on them, directly or through a chain,
        // so disabling a conflict also disables whatever needs it.
        Set<String> expandedConflictIds = expandConflictIdentifiers(conflictIds);

        for (DlcServerItem item : items) {
            if (item == null || item.identifier == null) {
                continue;
            }
            // Items are matched by identifier, not by id. Enable is applied before conflict, so an
            // item that is both enabled and conflicting, or that depends on a conflict, ends up
            // disabled.
            String key = normalizeServerIdentifier(item.identifier);
            if (enableIds.contains(key)) {
                item.enabled = true;
            }
            if (expandedConflictIds.contains(key)) {
                item.enabled = false;
            }
        }
        rebuildDisplayEntries();
        updateApplyState();
    }

    /**
     * Breadth-first walk over reverse dependencies. expanded serves as the visited set, so a
     * dependency cycle ends. For example, if a is a conflict, b depends on a and c depends on b,
     * the result is {a, b, c}.
     */
    private Set<String> expandConflictIdentifiers(Set<String> conflictIds) {
        Set<String> expanded = new LinkedHashSet<>();
        if (conflictIds == null || conflictIds.isEmpty()) {
            return expanded;
        }
        ArrayDeque<String> queue = new ArrayDeque<>();
        for (String id : conflictIds) {
            String normalized = normalizeServerIdentifier(id);
            if (normalized.isBlank()) {
                continue;
            }
            if (expanded.add(normalized)) {
                queue.add(normalized);
            }
        }
        while (!queue.isEmpty()) {
            String current = queue.poll();
            for (String dependent : collectDependentIdentifiers(current)) {
                if (dependent.isBlank()) {
                    continue;
                }
                if (expanded.add(dependent)) {
                    queue.add(dependent);
                }
            }
        }
        return expanded;
    }

    /**
     * targetIdentifier is expected to be normalized already, since each dependency is normalized
     * before the equals check. Each item is added at most once, because the loop breaks after its
     * first matching dependency.
     */
    private Set<String> collectDependentIdentifiers(String targetIdentifier) {
        Set<String> dependents = new LinkedHashSet<>();
        if (targetIdentifier == null || targetIdentifier.isBlank()) {
            return dependents;
        }
        for (DlcServerItem item : items) {
            if (item == null || item.identifier == null || item.dependencies == null || item.dependencies.isEmpty()) {
                continue;
            }
            for (String dep : item.dependencies) {
                if (normalizeServerIdentifier(dep).equals(targetIdentifier)) {
                    String identifier = normalizeServerIdentifier(item.identifier);
                    if (!identifier.isBlank()) {
                        dependents.add(identifier);
                    }
                    break;
                }
            }
        }
        return dependents;
    }

    /**
     * null becomes empty, which callers treat as blank and skip. Lower-casing uses Locale.ROOT, so
     * letter mapping does not change with the user's locale; " Foo " becomes "foo".
     */
    private static String normalizeServerIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        return identifier.trim().toLowerCase(Locale.ROOT);
    }

    private void applyChanges() {
        if (applying) {
            return;
        }
        // The flag is set and the buttons refreshed before anything else, so apply is disabled at
        // once.
        applying = true;
        updateApplyState();
        List<DlcServerItem> changed = new ArrayList<>();
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                // Each change is sent as a new item holding only its id and new flag. The list is
                // fixed before the async call, so toggles made while the request runs are not part
                // of it.
                DlcServerItem copy = new DlcServerItem();
                copy.id = item.id;
                copy.enabled = item.enabled;
                changed.add(copy);
            }
        }
        // The request runs off the client thread, and its result is handed back through execute,
        // so baseline, applying and the widgets are only touched on the client thread.
        CompletableFuture.supplyAsync(() -> applyRemoteChanges(changed))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    applying = false;
                    // The baseline moves to the sent toggles only when the server confirms, so
                    // after a failure the changes stay dirty and can be applied again, and toggles
                    // made while the request ran stay dirty too.
                    if (response != null && response.ok) {
                        for (DlcServerItem item : changed) {
                            baseline.put(item.id, item.enabled);
                        }
                    } else {
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.apply_failed"),
                                class_2561.method_43473()
                        );
                    }
                    updateApplyState();
                    // The restart prompt follows only a confirmed apply that reports
                    // requiresRestart.
                    if (response != null && response.ok && response.requiresRestart) {
                        promptServerRestart();
                    }
                }));
    }

    /**
     * Timeout of 8000 passed to the connection. Any exception becomes null, which applyChanges
     * treats the same as a refused apply.
     */
    private DlcServerConnection.ApplyResponse applyRemoteChanges(List<DlcServerItem> changes) {
        try {
            return DlcServerConnection.applyChangesWithResponse(entry, 8000, changes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * On confirm, the restart request runs in the background with its result and errors ignored.
     * This screen is reopened whatever the answer.
     */
    private void promptServerRestart() {
        class_310.method_1551().method_1507(new class_410(
                result -> {
                    if (result) {
                        CompletableFuture.runAsync(() -> {
                            try {
                                DlcServerConnection.restartServer(entry, 8000);
                            } catch (Exception ignored) {
                            }
                        });
                    }
                    class_310.method_1551().method_1507(this);
                },
                class_2561.method_43471("dlc_manager.server.restart_title"),
                class_2561.method_43471("dlc_manager.server.restart_prompt")
        ));
    }

    private void startRemoteDownload() {
        class_310.method_1551().method_1507(new DlcServerRemoteDownloadScreen(this, entry));
    }

    /**
     * Fetches on a background thread. When the fetch fails and gives null, the current state is
     * kept; otherwise setInfo and rebuildUi run on the client thread.
     */
    void refreshServerInfo() {
        CompletableFuture.supplyAsync(() -> fetchInfo(entry))
                .whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
                    if (info != null) {
                        setInfo(info);
                        rebuildUi();
                    }
                }));
    }

    /**
     * Reloads the stored list and restores the last selection by key. The first matching entry
     * wins; with no key or no match, the index stays at -1.
     */
    private void loadServers() {
        DlcServerList.load();
        servers = new ArrayList<>(DlcServerList.getEntries());
        String lastKey = DlcServerList.getLastSelectedKey();
        serverSelectedIndex = -1;
        if (lastKey != null) {
            for (int i = 0; i < servers.size(); i++) {
                DlcServerEntry item = servers.get(i);
                if (item == null) {
                    continue;
                }
                if (lastKey.equals(item.getKey())) {
                    serverSelectedIndex = i;
                    return;
                }
            }
        }
    }

    private void openAdd() {
        // The lambda's entry parameter shadows the field. The new server is appended to the local
        // copy, which then replaces the stored entries and is saved.
        class_310.method_1551().method_1507(new DlcServerEditScreen(this, null, entry -> {
            servers.add(entry);
            DlcServerList.setEntries(servers);
            DlcServerList.save();
        }));
    }

    private void connectSelected() {
        if (connecting) {
            return;
        }
        connecting = true;
        // Connects to the entry this screen was opened for, captured before the background fetch.
        DlcServerEntry target = this.entry;
        CompletableFuture.supplyAsync(() -> fetchInfo(target))
                .whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
                    connecting = false;
                    if (info == null) {
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.connect_failed"),
                                class_2561.method_43473()
                        );
                        return;
                    }
                    // On success the info is cached under the server key, and a fresh manager
                    // screen opens with this one as its parent, keeping openedFromIngame.
                    DlcServerCache.put(target.getKey(), info);
                    class_310.method_1551().method_1507(new DlcServerManagerScreen(this, target, info, null, openedFromIngame));
                }));
    }

    /**
     * Timeout of 5000; any exception becomes null, which callers treat as a failed fetch.
     */
    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    private DlcServerEntry getSelectedEntry() {
        // Returns null for -1 or for an index left stale after the list shrank.
        if (serverSelectedIndex < 0 || serverSelectedIndex >= servers.size()) {
            return null;
        }
        return servers.get(serverSelectedIndex);
    }

    private void openPush() {
        class_310.method_1551().method_1507(new DlcServerPushScreen(this, entry));
    }

    private void openRcon() {
        class_310.method_1551().method_1507(new DlcServerRconScreen(this, entry));
    }

    private void openFiles() {
        class_310.method_1551().method_1507(new DlcServerFileManagerScreen(this, entry));
    }

    /**
     * Picks the name in this order: the plain name when there are no display names, then the
     * current language, then en_us, then the map's first value in its iteration order. The plain
     * name is used only when the map is empty, and a null name becomes empty.
     */
    private String resolveDisplayName(DlcServerItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames == null || item.displayNames.isEmpty()) {
            return item.name == null ? "" : item.name;
        }
        String lang = CrossPlatformRuntime.languageCode();
        if (item.displayNames.containsKey(lang)) {
            return item.displayNames.get(lang);
        }
        if (item.displayNames.containsKey("en_us")) {
            return item.displayNames.get("en_us");
        }
        return item.displayNames.values().stream().findFirst().orElse(item.name == null ? "" : item.name);
    }

    private void renderItemTooltip(class_332 guiGraphics, DlcServerItem item) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return;
        }
        String lang = CrossPlatformRuntime.languageCode();
        // Uses the current language's tip, falls back to en_us when it is missing or blank, and
        // draws nothing when both are blank. The tip is wrapped at 240.
        String tip = item.tips.get(lang);
        if (tip == null || tip.isBlank()) {
            tip = item.tips.getOrDefault("en_us", "");
        }
        if (tip == null || tip.isBlank()) {
            return;
        }
        guiGraphics.method_51447(this.field_22793, DlcTextFormatter.splitMultiline(this.field_22793, tip, 240), 0, 0);
    }

    /**
     * Both ends are inclusive, so the Y line between two rows matches both of them; the render
     * loop keeps the later, lower row.
     */
    private boolean isRowHovered(int rowY) {
        return lastMouseY >= rowY && lastMouseY <= rowY + ROW_HEIGHT;
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible,
                               int maxScroll, int index) {
        // The bar is hidden when every row fits. The thumb height is proportional with a 20 px
        // floor; for example, track 212 with 9 of 20 rows visible gives 212×9/20 = 95. At index 11
        // of maxScroll 11 the thumb starts at top+117 and reaches the bottom.
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 20;
        int barWidth = 6;
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        int barY = top + (trackHeight - barHeight) * index / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    /**
     * Repeats drawScrollBar's thumb geometry, which must stay in step with it, but reads
     * scrollIndex directly. A press on the thumb starts a drag and records where on the thumb it
     * landed.
     */
    private boolean startDlcScrollDrag(double mouseX, double mouseY, int top, int bottom, int totalLines,
                                       int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return false;
        }
        int barX = this.field_22789 - 20;
        int barWidth = 6;
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll);
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            draggingDlcScroll = true;
            dlcScrollDragOffset = (int) (mouseY - barY);
            return true;
        }
        return false;
    }

    /**
     * Inverse of the thumb placement: the thumb top is clamped to the track and the fraction of
     * travel is rounded to a row. For example, range 117 with the thumb 58 px down gives 58/117 ≈
     * 0.496, and ×11 rounds to 5. With nothing to scroll, scrollIndex resets to 0.
     */
    private void updateDlcScrollFromDrag(double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int minY = top;
        int maxY = bottom - barHeight;
        int barY = (int) Math.max(minY, Math.min(maxY, mouseY - dlcScrollDragOffset));
        int range = Math.max(1, maxY - minY);
        double ratio = (double) (barY - minY) / range;
        scrollIndex = Math.max(0, Math.min(maxScroll, (int) Math.round(ratio * maxScroll)));
    }
}
