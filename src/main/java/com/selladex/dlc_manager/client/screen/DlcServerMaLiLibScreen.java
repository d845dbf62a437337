/*
 * Lists one server's DLC items in a GuiListBase screen, lets the user switch each item's enabled
 * flag, and sends only the flags that differ from the last confirmed state to the server on a
 * background task. Item objects live in items and are edited in place, baseline holds the
 * confirmed flag per item id, and every difference between them drives the Apply, Back and
 * pending-suffix display. Enabling goes through an optional alarm prompt, then a conflict check,
 * then a dependency check, while disabling cascades to every transitive dependent. When the preset
 * feature is on, applyPresetOverrides forces flags from the enabled presets in
 * DlcPresetRuntimeState and remembers which identifiers it touched so a later pass can return them
 * to baseline. Rows are a flattened list derived from items and activeFilter, so every path that
 * changes items or the filter calls rebuildRows before reCreateListWidget.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcServerMaLiLibScreen extends GuiListBase<DlcServerListRow, DlcServerListEntry, DlcServerListWidget> {
    /**
     * Matched case-insensitively at the start of a preset enable or conflict token; whatever
     * follows it, trimmed, must name a preset or the token yields no reference.
     */
    private static final String PRESET_REF_PREFIX = "preset:";
    /**
     * Static, so it is shared by every instance of this screen: a server key stays here while the
     * server reports missing remote files and is removed the first time an instance sees a count
     * of zero, which keeps the automatic download prompt from reopening on each new instance.
     */
    private static final Set<String> REMOTE_PROMPTED = new HashSet<>();

    /**
     * Target of the Back path in openServerList; when null, openedFromIngame decides what comes
     * next.
     */
    private final class_437 parent;
    private final DlcServerEntry entry;
    private final boolean openedFromIngame;
    /**
     * The same list instance is handed to the list widget in createListWidget, so rebuildRows must
     * refill it before reCreateListWidget for the widget to see new rows.
     */
    private final List<DlcServerListRow> rows = new ArrayList<>();
    /**
     * Live item objects from the last setInfo; toggles, presets and bulk buttons all mutate their
     * enabled flags directly.
     */
    private final List<DlcServerItem> items = new ArrayList<>();
    /**
     * Keys are identifiers after normalizeIdentifier; a later item with the same normalized
     * identifier replaces an earlier one, and items with blank identifiers are absent, so they
     * cannot be found as a dependency or conflict.
     */
    private final Map<String, DlcServerItem> itemsByIdentifier = new LinkedHashMap<>();
    /**
     * Keyed by item.id, not identifier; an id with no entry is read as false by updateApplyState,
     * isDirty, applyChanges and the preset restore step.
     */
    private final Map<String, Boolean> baseline = new HashMap<>();
    private String serverBaseVersion = "";
    private String serverDlcVersion = "";
    /**
     * Enabled preset ids as seen when captured; openServerList compares against it to decide
     * whether to roll the preset selection back.
     */
    private final Set<String> presetSnapshot = new LinkedHashSet<>();
    private boolean presetSnapshotCaptured;
    /**
     * Normalized identifiers whose flags the latest applyPresetOverrides pass forced on or off;
     * the next pass uses it to find identifiers it must now release.
     */
    private final Set<String> presetAppliedIdentifiers = new LinkedHashSet<>();
    /**
     * Cleared and refilled by every updatePresetStatusFromItems call, so it only reflects the item
     * flags at the time of the most recent call.
     */
    private final Map<String, DlcPresetStatus> presetStatusById = new LinkedHashMap<>();

    private ButtonGeneric applyButton;
    private ButtonGeneric backButton;
    private ButtonGeneric presetButton;
    private ButtonGeneric enableAllButton;
    private ButtonGeneric disableAllButton;
    private ButtonGeneric configButton;
    private ButtonGeneric serverToolsButton;
    private ButtonGeneric dlcTabButton;
    private ButtonGeneric requiredButton;
    private ButtonGeneric missingButton;
    private ButtonGeneric allFilterButton;
    private ButtonGeneric modsFilterButton;
    private ButtonGeneric taczFilterButton;
    private ButtonGeneric resourceFilterButton;
    private ButtonGeneric dataFilterButton;
    private ButtonGeneric otherFilterButton;
    /**
     * Holds the five type buttons only; the "all" button is enabled and disabled separately in
     * updateFilterButtons because it has no DlcType key.
     */
    private final Map<DlcType, ButtonGeneric> filterButtons = new EnumMap<>(DlcType.class);

    /**
     * Null means every type is shown with group headers; a value limits rows and setAllEnabled to
     * items whose mapped type equals it.
     */
    private DlcType activeFilter;

    /**
     * True from the start of applyChanges until its callback runs; it blocks a second send and
     * keeps both Apply and Back disabled meanwhile.
     */
    private boolean applying;
    private int remoteMissingCount;
    private int requiredMissingCount;
    private boolean hasRequiredEntries;
    private boolean promptedRemoteDownload;

    public DlcServerMaLiLibScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info) {
        // Treats the screen as opened in-game exactly when the parent is a class_433.
        this(parent, entry, info, parent instanceof class_433);
    }

    public DlcServerMaLiLibScreen(class_437 parent, DlcServerEntry entry, DlcServerInfo info, boolean openedFromIngame) {
        // The list position set here is overwritten by updateListLayout during initGui with the
        // same values, since getListTop returns 34.
        super(10, 34);
        this.parent = parent;
        this.entry = entry;
        this.openedFromIngame = openedFromIngame;
        this.setTitle("");
        this.setParent(parent);
        this.setListPosition(18, 34);
        // Runs setInfo before the first initGui, so preset overrides can change flags before
        // anything is drawn and the screen may open already dirty relative to baseline.
        this.setInfo(info);
    }

    @Override
    protected DlcServerListWidget createListWidget(int x, int y) {
        // The anonymous subclass exists so every entry widget receives this screen, letting
        // entries call back into methods such as handleToggle, and so each entry's height comes
        // from getBrowserEntryHeightFor for its own row.
        return new DlcServerListWidget(x, y, this.getBrowserWidth(), this.getBrowserHeight(), this.rows, this) {
            @Override
            protected DlcServerListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcServerListRow entry) {
                return new DlcServerListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex, DlcServerMaLiLibScreen.this);
            }
        };
    }

    protected int getBrowserWidth() {
        // The list starts at x 18, so subtracting 36 leaves an equal 18-pixel margin on the right.
        return this.field_22789 - 36;
    }

    protected int getBrowserHeight() {
        int listTop = this.getListTop();
        int listBottom = this.getFooterTop();
        // Space between the fixed list top of 34 and the footer at field_22790 minus 36, with a
        // floor of 80; for field_22790 of 150 that is 114 minus 34 = 80, and for 120 it is 50,
        // which is raised to 80.
        return Math.max(80, listBottom - listTop);
    }

    @Override
    public void initGui() {
        // The download prompt runs first so a missing-files server shows the download screen right
        // away; rows must be rebuilt before the widget is recreated because the widget reads the
        // rows list, and the preset snapshot is taken only on the first call.
        promptRemoteDownloadIfMissing();
        rebuildRows();
        capturePresetSnapshot();
        this.reCreateListWidget();
        super.initGui();

        // Header, filter and footer buttons are created after super.initGui; updateListLayout then
        // sizes the list widget for the current field_22789 and field_22790.
        addHeaderButtons();
        addFilterButtons();
        addFooterButtons();
        updateListLayout();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Cleared before the list draws so only tooltips registered during this frame are shown;
        // they are drawn after the title so they sit on top.
        DlcTooltipContext.clear();
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        // Also repositions the required and missing buttons, which addHeaderButtons placed at a
        // fixed spot.
        this.renderTitle(guiGraphics);
        DlcTooltipContext.render(guiGraphics, class_310.method_1551().field_1772);
    }

    /**
     * Replaces all server-derived state; a null info yields an empty list, zero counts, no
     * required entries and blank versions, and null items in the list are skipped.
     */
    private void setInfo(DlcServerInfo info) {
        this.items.clear();
        this.itemsByIdentifier.clear();
        this.baseline.clear();
        this.remoteMissingCount = info != null ? info.remoteMissing : 0;
        this.requiredMissingCount = info != null ? info.requiredMissing : 0;
        this.hasRequiredEntries = info != null && info.hasRequired;
        this.serverBaseVersion = info != null && info.baseVersion != null ? info.baseVersion : "";
        this.serverDlcVersion = info != null && info.dlcVersion != null ? info.dlcVersion : "";
        if (info != null && info.items != null) {
            for (DlcServerItem item : info.items) {
                if (item == null) {
                    continue;
                }
                this.items.add(item);
                // Baseline is recorded from the server flag before applyPresetOverrides runs, so
                // any flag a preset changes below counts as a pending edit.
                this.baseline.put(item.id, item.enabled);
                if (item.identifier != null && !item.identifier.isBlank()) {
                    String key = normalizeIdentifier(item.identifier);
                    if (!key.isBlank()) {
                        this.itemsByIdentifier.put(key, item);
                    }
                }
            }
        }
        // presetAppliedIdentifiers survives the clear above, so identifiers forced by an earlier
        // pass are still known and can be released against the new baseline.
        applyPresetOverrides();
    }

    /**
     * Builds the flat row list: group header rows, optional path header rows, then item rows, in
     * that order.
     */
    private void rebuildRows() {
        this.rows.clear();
        Map<DlcType, List<DlcServerItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcServerItem item : this.items) {
            if (item == null) {
                continue;
            }
            // A null type string maps to null and is filed under UNKNOWN here.
            DlcType type = mapType(item.type);
            if (type == null) {
                type = DlcType.UNKNOWN;
            }
            grouped.computeIfAbsent(type, key -> new ArrayList<>()).add(item);
        }

        if (this.activeFilter == null) {
            // Groups appear in DlcType declaration order, and types with no items produce no
            // header.
            for (DlcType type : DlcType.values()) {
                List<DlcServerItem> group = grouped.get(type);
                if (group == null || group.isEmpty()) {
                    continue;
                }
                this.rows.add(DlcServerListRow.groupHeader(type));
                // Folder keys come from a TreeMap, so they are in natural string order; "__root__"
                // starts with an underscore, which sorts after uppercase and before lowercase
                // letters, so paths "Alpha", "beta" and a root group come out as Alpha, __root__,
                // beta.
                Map<String, List<DlcServerItem>> byPath = groupByRelativeFolder(group);
                // A root path header is only worth showing when some subfolder exists; with only
                // root items they sit directly under the type header.
                boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
                for (Map.Entry<String, List<DlcServerItem>> entry : byPath.entrySet()) {
                    if ("__root__".equals(entry.getKey())) {
                        if (hasSubDir) {
                            this.rows.add(DlcServerListRow.pathHeader(resolvePathLabel(entry.getKey()), entry.getValue(), true));
                        }
                    } else {
                        this.rows.add(DlcServerListRow.pathHeader(resolvePathLabel(entry.getKey()), entry.getValue(), false));
                    }
                    for (DlcServerItem item : entry.getValue()) {
                        this.rows.add(DlcServerListRow.item(item));
                    }
                }
            }
        } else {
            // With a filter active there is no type header; if the filtered type has no items the
            // row list stays empty.
            List<DlcServerItem> group = grouped.get(this.activeFilter);
            if (group == null || group.isEmpty()) {
                return;
            }
            Map<String, List<DlcServerItem>> byPath = groupByRelativeFolder(group);
            boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
            for (Map.Entry<String, List<DlcServerItem>> entry : byPath.entrySet()) {
                if ("__root__".equals(entry.getKey())) {
                    if (hasSubDir) {
                        this.rows.add(DlcServerListRow.pathHeader(resolvePathLabel(entry.getKey()), entry.getValue(), true));
                    }
                } else {
                    this.rows.add(DlcServerListRow.pathHeader(resolvePathLabel(entry.getKey()), entry.getValue(), false));
                }
                for (DlcServerItem item : entry.getValue()) {
                    this.rows.add(DlcServerListRow.item(item));
                }
            }
        }
    }

    /**
     * Places config at the right edge, then the servers and DLC tab buttons leftward with 6-pixel
     * gaps; each width is the translated text width plus 12, with a floor, so text 40 wide gives
     * max(60, 52) = 60.
     */
    private void addHeaderButtons() {
        int right = this.field_22789 - 2;
        int y = 0;
        int h = 14;
        int gap = 6;

        int configWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.config")) + 12);
        int configX = right - configWidth;
        this.configButton = new ButtonGeneric(configX, y, configWidth, h, StringUtils.translate("dlc_manager.server.config"));
        this.addButton(this.configButton, new SimpleButtonListener(this::openConfig));

        int serverWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.tab.servers")) + 12);
        int serverX = configX - gap - serverWidth;
        this.serverToolsButton = new ButtonGeneric(serverX, y, serverWidth, h, StringUtils.translate("dlc_manager.server.tab.servers"));
        this.addButton(this.serverToolsButton, new SimpleButtonListener(this::openServerTools));

        int dlcWidth = Math.max(48, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.tab.dlc")) + 12);
        int dlcX = serverX - gap - dlcWidth;
        this.dlcTabButton = new ButtonGeneric(dlcX, y, dlcWidth, h, StringUtils.translate("dlc_manager.server.tab.dlc"));
        // The DLC tab represents this screen, so it is disabled and its listener does nothing.
        this.dlcTabButton.setEnabled(false);
        this.addButton(this.dlcTabButton, new SimpleButtonListener(() -> {
        }));

        String requiredLabel = StringUtils.translate("dlc_manager.required.manage_title");
        int requiredWidth = Math.max(60, StringUtils.getStringWidth(requiredLabel) + 12);
        // The required and missing buttons start at (8, 2), but renderTitle moves them every frame
        // to sit after the title text.
        this.requiredButton = new ButtonGeneric(8, 2, requiredWidth, h, requiredLabel);
        this.addButton(this.requiredButton, new SimpleButtonListener(this::openRequiredManager));
        if (!shouldShowRequiredButton()) {
            // Hidden by moving it off-screen; renderTitle repositions it when needed
            this.requiredButton.setEnabled(false);
            this.requiredButton.setX(-9999);
            this.requiredButton.setY(-9999);
        }

        // The missing button is created only while remote files are missing; a null field tells
        // renderTitle there is nothing to place.
        if (this.remoteMissingCount > 0) {
            String missingLabel = StringUtils.translate("dlc_manager.server.remote_missing_button");
            int missingWidth = Math.max(60, StringUtils.getStringWidth(missingLabel) + 12);
            this.missingButton = new ButtonGeneric(8, 2, missingWidth, h, missingLabel);
            this.addButton(this.missingButton, new SimpleButtonListener(this::startRemoteDownload));
        } else {
            this.missingButton = null;
        }
    }

    /**
     * Lays six equal filter buttons between x 20 and field_22789 minus 20, shrinking the gap when
     * they would not fit. With field_22789 of 400: gap 4, available 360, w = max(40, 340 / 6) =
     * 56, total 356, which fits. With 260: w = max(40, 33) = 40, total 260 exceeds 220, so gap
     * becomes 2 and w = max(32, 210 / 6) = 35, total exactly 220.
     */
    private void addFilterButtons() {
        int panelLeft = 20;
        int panelRight = this.field_22789 - 20;
        int y = 19;
        int h = 18;
        int gap = this.field_22789 < 420 ? 4 : 6;
        int count = 6;
        int available = panelRight - panelLeft;
        int totalGap = gap * (count - 1);
        int w = Math.max(40, (available - totalGap) / count);
        if (w * count + totalGap > available) {
            gap = 2;
            totalGap = gap * (count - 1);
            w = Math.max(32, (available - totalGap) / count);
        }

        int x = panelLeft;
        this.allFilterButton = new ButtonGeneric(x, y, w, h, getFilterLabel(null));
        this.addButton(this.allFilterButton, new FilterButtonListener(null));
        x += w + gap;

        this.modsFilterButton = new ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.MOD));
        this.addButton(this.modsFilterButton, new FilterButtonListener(DlcType.MOD));
        x += w + gap;

        this.taczFilterButton = new ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.TACZ_PACK));
        this.addButton(this.taczFilterButton, new FilterButtonListener(DlcType.TACZ_PACK));
        x += w + gap;

        this.resourceFilterButton = new ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.RESOURCE_PACK));
        this.addButton(this.resourceFilterButton, new FilterButtonListener(DlcType.RESOURCE_PACK));
        x += w + gap;

        this.dataFilterButton = new ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.DATA_PACK));
        this.addButton(this.dataFilterButton, new FilterButtonListener(DlcType.DATA_PACK));
        x += w + gap;

        this.otherFilterButton = new ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.UNKNOWN));
        this.addButton(this.otherFilterButton, new FilterButtonListener(DlcType.UNKNOWN));

        // Registered so updateFilterButtons can disable whichever type button matches
        // activeFilter.
        this.filterButtons.put(DlcType.MOD, this.modsFilterButton);
        this.filterButtons.put(DlcType.TACZ_PACK, this.taczFilterButton);
        this.filterButtons.put(DlcType.RESOURCE_PACK, this.resourceFilterButton);
        this.filterButtons.put(DlcType.DATA_PACK, this.dataFilterButton);
        this.filterButtons.put(DlcType.UNKNOWN, this.otherFilterButton);

        updateFilterButtons();
    }

    /**
     * Five footer slots, each at most 80 wide; with field_22789 of 320 the width is (320 - 16 -
     * 16) / 5 = 57. Enable and disable all sit at the left edge, while back, apply and preset are
     * laid out right to left from x field_22789 minus 6 with 2-pixel gaps.
     */
    private void addFooterButtons() {
        int gap = 4;
        int rightGap = 2;
        int totalButtons = 5;
        int buttonWidth = Math.min(80, (this.field_22789 - 16 - (gap * (totalButtons - 1))) / totalButtons);
        int buttonHeight = 20;
        int buttonY = this.field_22790 - 28;
        int leftX = 6;
        int rightX = this.field_22789 - 6;

        this.enableAllButton = new ButtonGeneric(leftX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.enable_all"));
        this.disableAllButton = new ButtonGeneric(leftX + buttonWidth + gap, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.disable_all"));
        this.addButton(this.enableAllButton, new SimpleButtonListener(() -> setAllEnabled(true)));
        this.addButton(this.disableAllButton, new SimpleButtonListener(() -> setAllEnabled(false)));

        this.backButton = new ButtonGeneric(rightX - buttonWidth, buttonY, buttonWidth, buttonHeight, StringUtils.translate("gui.back"));
        this.applyButton = new ButtonGeneric(rightX - buttonWidth * 2 - rightGap, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.apply"));
        this.presetButton = new ButtonGeneric(this.applyButton.getX() - rightGap - buttonWidth, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.preset.manager"));

        this.addButton(this.presetButton, new SimpleButtonListener(this::openPreset));
        this.addButton(this.applyButton, new SimpleButtonListener(this::applyChanges));
        this.addButton(this.backButton, new SimpleButtonListener(this::openServerList));

        // Called last because updateApplyState returns early while applyButton is still null.
        updateApplyState();
    }

    /**
     * Labels are refreshed because getFilterLabel brackets the active one; the active button is
     * disabled so pressing it again is impossible.
     */
    private void updateFilterButtons() {
        if (this.allFilterButton != null) {
            this.allFilterButton.setDisplayString(getFilterLabel(null));
            this.allFilterButton.setEnabled(this.activeFilter != null);
        }
        if (this.modsFilterButton != null) {
            this.modsFilterButton.setDisplayString(getFilterLabel(DlcType.MOD));
        }
        if (this.taczFilterButton != null) {
            this.taczFilterButton.setDisplayString(getFilterLabel(DlcType.TACZ_PACK));
        }
        if (this.resourceFilterButton != null) {
            this.resourceFilterButton.setDisplayString(getFilterLabel(DlcType.RESOURCE_PACK));
        }
        if (this.dataFilterButton != null) {
            this.dataFilterButton.setDisplayString(getFilterLabel(DlcType.DATA_PACK));
        }
        if (this.otherFilterButton != null) {
            this.otherFilterButton.setDisplayString(getFilterLabel(DlcType.UNKNOWN));
        }
        for (Map.Entry<DlcType, ButtonGeneric> entry : this.filterButtons.entrySet()) {
            ButtonGeneric button = entry.getValue();
            if (button != null) {
                button.setEnabled(this.activeFilter != entry.getKey());
            }
        }
    }

    private void openConfig() {
        class_310.method_1551().method_1507(new DlcServerConfigMaLiLibScreen(this, this.entry));
    }

    private void openServerTools() {
        // The tools screen receives a fresh DlcServerInfo whose list holds the same item objects,
        // so flag edits made there act on this screen's items.
        class_310.method_1551().method_1507(new DlcServerManagerScreen(this, this.entry, buildInfoSnapshot(), DlcServerManagerScreen.Tab.SERVERS, this.openedFromIngame));
    }

    private void openRequiredManager() {
        class_310.method_1551().method_1507(new DlcServerRequiredManagerScreen(this, this.entry));
    }

    /**
     * Presets are rolled back whenever the enabled preset set differs from the snapshot; clearing
     * presetAppliedIdentifiers first means applyPresetOverrides does not return earlier forced
     * identifiers to baseline.
     */
    private void openServerList() {
        if (hasPresetChanges()) {
            // Leaving without applying: revert preset selection to the captured snapshot
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
            this.presetAppliedIdentifiers.clear();
            applyPresetOverrides();
        }
        // Destination order: the stored parent, then null when opened in-game, then a new
        // DlcServerListScreen with no parent.
        if (this.parent != null) {
            class_310.method_1551().method_1507(this.parent);
            return;
        }
        if (this.openedFromIngame) {
            class_310.method_1551().method_1507(null);
            return;
        }
        class_310.method_1551().method_1507(new DlcServerListScreen(null));
    }

    class_437 getRootParent() {
        return this.parent;
    }

    /**
     * Normalizes before lookup, so " ModA " and "moda" find the same item; null or blank input
     * returns null without touching the map.
     */
    DlcServerItem getItemByIdentifier(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        return this.itemsByIdentifier.get(normalizeIdentifier(identifier));
    }

    /**
     * A new list of the same item objects; callers that change an item's flag change it here too.
     */
    List<DlcServerItem> getItemsSnapshot() {
        return new ArrayList<>(this.items);
    }

    private DlcServerInfo buildInfoSnapshot() {
        DlcServerInfo info = new DlcServerInfo();
        info.items = new ArrayList<>(this.items);
        info.remoteMissing = this.remoteMissingCount;
        info.requiredMissing = this.requiredMissingCount;
        info.hasRequired = this.hasRequiredEntries;
        info.baseVersion = this.serverBaseVersion;
        info.dlcVersion = this.serverDlcVersion;
        return info;
    }

    private void openPreset() {
        // A no-op if a snapshot was already captured, so the rollback point stays the one from
        // when the screen first opened or last applied successfully.
        capturePresetSnapshot();
        class_310.method_1551().method_1507(new DlcPresetManagerScreen(this) {
            @Override
            public void method_25419() {
                DlcServerMaLiLibScreen.this.refreshAfterPresetChange();
                super.method_25419();
            }
        });
    }

    private void close() {
        class_310.method_1551().method_1507(this.parent);
    }

    /**
     * Writes flags directly, without the alarm, conflict or dependency prompts that handleToggle
     * uses; with a filter active only items whose mapped type equals it are touched.
     */
    private void setAllEnabled(boolean enabled) {
        for (DlcServerItem item : this.items) {
            if (item == null) {
                continue;
            }
            if (this.activeFilter != null && mapType(item.type) != this.activeFilter) {
                continue;
            }
            item.enabled = enabled;
        }
        updateApplyState();
    }

    /**
     * Disabling is immediate and cascades to dependents; enabling an item marked alarm first shows
     * DlcAlarmConfirmScreen with its tip text, whose callback resumes with
     * continueEnableWithChecks.
     */
    void handleToggle(DlcServerItem item, ButtonGeneric button) {
        if (item == null) {
            return;
        }
        if (item.enabled) {
            disableWithDependents(item);
            updateApplyState();
            return;
        }

        if (item.alarm) {
            String tip = getTooltipText(item);
            class_310.method_1551().method_1507(new DlcAlarmConfirmScreen(this, tip, () -> continueEnableWithChecks(item)));
            return;
        }

        continueEnableWithChecks(item);
    }

    /**
     * Conflicts are checked before dependencies; each prompt first switches back to this screen
     * and only acts if accepted, so cancelling leaves the item disabled.
     */
    private void continueEnableWithChecks(DlcServerItem item) {
        if (item == null) {
            return;
        }
        ConflictCheck conflicts = checkConflicts(item);
        if (!conflicts.conflicts.isEmpty()) {
            class_2561 message = class_2561.method_43469("dlc_manager.conflict.prompt_prefix", DlcTextFormatter.parse(String.join(", ", conflicts.conflictNames)));
            class_310.method_1551().method_1507(new class_410(accepted -> {
                class_310.method_1551().method_1507(this);
                if (accepted) {
                    continueEnableAfterConflictResolution(item);
                }
            }, class_2561.method_43471("dlc_manager.conflict.word"), message, class_2561.method_43471("dlc_manager.conflict.resolve"), class_2561.method_43471("gui.cancel")));
            return;
        }

        DependencyCheck deps = checkDependencies(item);
        if (!deps.missing.isEmpty()) {
            class_2561 message = class_2561.method_43469("dlc_manager.dependency.prompt", DlcTextFormatter.parse(String.join(", ", deps.missingNames)));
            class_310.method_1551().method_1507(new class_410(accepted -> {
                class_310.method_1551().method_1507(this);
                if (accepted) {
                    // Dependency identifiers with no matching item are named in the prompt but
                    // cannot be switched on; the item itself is still enabled on acceptance.
                    for (DlcServerItem dep : deps.missingItems) {
                        dep.enabled = true;
                    }
                    item.enabled = true;
                    updateApplyState();
                }
            }, class_2561.method_43471("dlc_manager.dependency.enable"), message, class_2561.method_43471("dlc_manager.dependency.enable"), class_2561.method_43471("gui.cancel")));
            return;
        }

        item.enabled = true;
        updateApplyState();
    }

    /**
     * Disables the conflicting items with their dependents, then repeats the dependency check
     * because disabling may have switched off something the item needs.
     */
    private void continueEnableAfterConflictResolution(DlcServerItem item) {
        // Keep disabling conflicting items until none remain, bounded to avoid endless loops
        int guard = 0;
        // Each pass disables every enabled conflict found, and checkConflicts only reports enabled
        // items, so the loop normally ends on its second check; 64 is a hard cap on passes.
        while (guard++ < 64) {
            ConflictCheck conflicts = checkConflicts(item);
            if (conflicts.conflicts.isEmpty() || conflicts.conflictItems.isEmpty()) {
                break;
            }
            disableItemsWithDependents(conflicts.conflictItems);
        }

        DependencyCheck deps = checkDependencies(item);
        if (!deps.missing.isEmpty()) {
            class_2561 message = class_2561.method_43469("dlc_manager.dependency.prompt", DlcTextFormatter.parse(String.join(", ", deps.missingNames)));
            class_310.method_1551().method_1507(new class_410(accepted -> {
                class_310.method_1551().method_1507(this);
                if (accepted) {
                    for (DlcServerItem dep : deps.missingItems) {
                        dep.enabled = true;
                    }
                    item.enabled = true;
                    updateApplyState();
                }
            }, class_2561.method_43471("dlc_manager.dependency.enable"), message, class_2561.method_43471("dlc_manager.dependency.enable"), class_2561.method_43471("gui.cancel")));
            return;
        }

        item.enabled = true;
        updateApplyState();
    }

    private void disableWithDependents(DlcServerItem item) {
        if (item == null) {
            return;
        }
        disableItemsWithDependents(List.of(item));
    }

    /**
     * Each listed item is disabled together with its transitive dependents, deduplicated by a
     * LinkedHashSet; with B depending on A and C on B, disabling A disables A, B and C.
     */
    void disableItemsWithDependents(Collection<DlcServerItem> itemsToDisable) {
        if (itemsToDisable == null || itemsToDisable.isEmpty()) {
            return;
        }

        Set<DlcServerItem> toDisable = new LinkedHashSet<>();
        for (DlcServerItem item : itemsToDisable) {
            if (item == null) {
                continue;
            }
            toDisable.addAll(collectDependentsRecursive(item));
        }
        for (DlcServerItem target : toDisable) {
            if (target != null) {
                target.enabled = false;
            }
        }
    }

    /** Collects the root item plus every item that directly or transitively depends on it. */
    private Set<DlcServerItem> collectDependentsRecursive(DlcServerItem root) {
        Set<DlcServerItem> result = new LinkedHashSet<>();
        if (root == null) {
            return result;
        }

        // add with removeFirst makes this first-in-first-out; result.add failing on a revisit
        // stops cycles such as A depending on B and B on A.
        ArrayDeque<DlcServerItem> stack = new ArrayDeque<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            DlcServerItem current = stack.removeFirst();
            if (current == null || !result.add(current)) {
                continue;
            }
            String currentId = normalizeIdentifier(current.identifier);
            // An item without a usable identifier cannot be named as a dependency, so only the
            // item itself is kept.
            if (currentId.isBlank()) {
                continue;
            }
            // Scans every item for each visited node, so cost grows with items times dependencies
            // per visit.
            for (DlcServerItem item : this.items) {
                if (item == null || item.dependencies == null || item.dependencies.isEmpty()) {
                    continue;
                }
                for (String dep : item.dependencies) {
                    if (dep == null || dep.isBlank()) {
                        continue;
                    }
                    if (normalizeIdentifier(dep).equals(currentId)) {
                        stack.add(item);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Dirty means at least one item's flag differs from its baseline, with a missing baseline read
     * as false.
     */
    void updateApplyState() {
        if (this.applyButton == null) {
            return;
        }
        boolean dirty = false;
        for (DlcServerItem item : this.items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = this.baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                dirty = true;
                break;
            }
        }
        this.applyButton.setEnabled(dirty && !this.applying);

        if (this.backButton != null) {
            // Back stays disabled while edits are pending, while a send is running, or while the
            // server reports required items missing.
            this.backButton.setEnabled(!dirty && !this.applying && this.requiredMissingCount <= 0);
        }
    }

    boolean isDirty(DlcServerItem item) {
        if (item == null) {
            return false;
        }
        Boolean baselineValue = this.baseline.get(item.id);
        if (baselineValue == null) {
            baselineValue = false;
        }
        return baselineValue != item.enabled;
    }

    /**
     * Empty when the item matches baseline; MOD items get the restart text and every other type
     * the reload text.
     */
    String getPendingSuffix(DlcServerItem item) {
        if (!isDirty(item)) {
            return "";
        }
        if (mapType(item.type) == DlcType.MOD) {
            return StringUtils.translate("dlc_manager.pending.restart");
        }
        return StringUtils.translate("dlc_manager.pending.reload");
    }

    /**
     * For named items, tries the entry for the lang value from field_1883, then "en_us", then the
     * first value the map iterates, then the identifier; without names it falls back to name, then
     * identifier, then an empty string.
     */
    String resolveDisplayName(DlcServerItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames != null && !item.displayNames.isEmpty()) {
            String lang = class_310.method_1551().field_1690.field_1883;
            if (item.displayNames.containsKey(lang)) {
                return item.displayNames.get(lang);
            }
            if (item.displayNames.containsKey("en_us")) {
                return item.displayNames.get("en_us");
            }
            return item.displayNames.values().stream().findFirst().orElse(item.identifier);
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return item.identifier != null ? item.identifier : "";
    }

    /**
     * Sections are added in this order: tip text, preset blockers, missing dependencies, all
     * transitive dependencies, direct conflicts; the field_26385 separator is added before a
     * section only when earlier lines exist.
     */
    List<class_5481> buildTooltipLines(class_327 font, DlcServerItem item, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        String tooltip = getTooltipText(item);
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth));
        }

        List<String> deps = collectDependencyNamesRecursive(item);
        List<String> conflicts = item != null ? item.conflicts : List.of();
        Set<String> missing = collectMissingDependencyIdentifiers(item);
        // Blocker names come from DlcPresetRuntimeState for this identifier and the lang value
        // from field_1883.
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.identifier, class_310.method_1551().field_1690.field_1883);
        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            for (String blocker : presetBlockers) {
                class_2561 line = class_2561.method_43469("dlc_manager.preset.conflict", blocker).method_27692(class_124.field_1079);
                List<class_5481> wrapped = font.method_1728(line, maxWidth);
                lines.addAll(wrapped);
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            class_2561 missingLabel = class_2561.method_43473()
                    .method_10852(class_2561.method_43471("dlc_manager.tooltip.missing_dependencies").method_27692(class_124.field_1061))
                    .method_27693(":");
            lines.addAll(font.method_1728(missingLabel, maxWidth));
            for (String dep : missing) {
                lines.addAll(font.method_1728(DlcTextFormatter.parse(resolveDisplayName(resolveDependencyItem(dep))), maxWidth));
            }
        }
        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            class_2561 depLabel = class_2561.method_43473()
                    .method_10852(class_2561.method_43471("dlc_manager.tooltip.dependencies").method_27692(class_124.field_1065))
                    .method_27693(":");
            lines.addAll(font.method_1728(depLabel, maxWidth));
            for (String dep : deps) {
                lines.addAll(font.method_1728(DlcTextFormatter.parse(resolveDisplayName(resolveDependencyItem(dep))), maxWidth));
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            class_2561 conflictLabel = class_2561.method_43473()
                    .method_10852(class_2561.method_43471("dlc_manager.tooltip.conflicts").method_27692(class_124.field_1079))
                    .method_27693(":");
            lines.addAll(font.method_1728(conflictLabel, maxWidth));
            for (String conflict : conflicts) {
                lines.addAll(font.method_1728(DlcTextFormatter.parse(resolveDisplayName(resolveDependencyItem(conflict))), maxWidth));
            }
        }
        return lines;
    }

    /**
     * Same language fallback as resolveDisplayName, but returns null instead of a name when no tip
     * exists.
     */
    private String getTooltipText(DlcServerItem item) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return null;
        }
        String lang = class_310.method_1551().field_1690.field_1883;
        if (item.tips.containsKey(lang)) {
            return item.tips.get(lang);
        }
        if (item.tips.containsKey("en_us")) {
            return item.tips.get("en_us");
        }
        return item.tips.values().stream().findFirst().orElse(null);
    }

    /**
     * Breadth-first over raw dependency strings, deduplicated by exact text; identifiers with no
     * matching item are still listed but not expanded, and a revisit ends any cycle.
     */
    private List<String> collectDependencyNamesRecursive(DlcServerItem item) {
        if (item == null || item.dependencies == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>(item.dependencies);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (id == null || id.isBlank() || !result.add(id)) {
                continue;
            }
            DlcServerItem dep = resolveDependencyItem(id);
            if (dep != null && dep.dependencies != null) {
                queue.addAll(dep.dependencies);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Lists only direct dependencies with no item at all; a dependency that exists but is disabled
     * is not included here, unlike in checkDependencies.
     */
    private Set<String> collectMissingDependencyIdentifiers(DlcServerItem item) {
        if (item == null || item.dependencies == null || item.dependencies.isEmpty()) {
            return Set.of();
        }
        Set<String> missing = new LinkedHashSet<>();
        for (String depId : item.dependencies) {
            if (depId == null || depId.isBlank()) {
                continue;
            }
            DlcServerItem dep = resolveDependencyItem(depId);
            if (dep == null) {
                missing.add(depId);
            }
        }
        return missing;
    }

    /**
     * Walks the item's dependencies transitively; one counts as missing when it has no item or is
     * disabled, and disabled ones are still walked so their own needs are found. Enabling A that
     * needs disabled B, which needs absent C, gives missing [b, c] and missingItems [B].
     */
    private DependencyCheck checkDependencies(DlcServerItem item) {
        DependencyCheck check = new DependencyCheck();
        if (item == null || item.dependencies == null) {
            return check;
        }

        Set<String> visited = new LinkedHashSet<>();
        ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
        queue.add(item);

        while (!queue.isEmpty()) {
            DlcServerItem current = queue.poll();
            // Items without a usable identifier cannot be marked visited, so they are skipped to
            // keep the walk finite.
            if (current == null || current.identifier == null || current.identifier.isBlank()) {
                continue;
            }
            String currentId = normalizeIdentifier(current.identifier);
            if (currentId.isBlank() || !visited.add(currentId)) {
                continue;
            }
            if (current.dependencies == null || current.dependencies.isEmpty()) {
                continue;
            }

            for (String depId : current.dependencies) {
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcServerItem dep = resolveDependencyItem(depId);
                if (dep == null || !dep.enabled) {
                    String depKey = normalizeIdentifier(depId);
                    // Keys are normalized and deduplicated, so missing and missingNames stay the
                    // same length and order.
                    if (!check.missing.contains(depKey)) {
                        check.missing.add(depKey);
                        check.missingNames.add(resolveDisplayName(dep));
                    }
                    if (dep != null && !check.missingItems.contains(dep)) {
                        check.missingItems.add(dep);
                    }
                }
                if (dep != null) {
                    queue.add(dep);
                }
            }
        }

        return check;
    }

    /**
     * Reports enabled items that would clash with enabling this item and its transitive
     * dependencies, in both directions: conflicts declared by a planned item, and enabled items
     * declaring a conflict against a planned one. Enabling A that needs B, with B conflicting with
     * enabled C and enabled D declaring a conflict with A, gives [c, d].
     */
    private ConflictCheck checkConflicts(DlcServerItem item) {
        ConflictCheck check = new ConflictCheck();
        if (item == null) {
            return check;
        }

        // The item and all of its transitive dependencies are about to be enabled
        Set<String> plannedIds = new LinkedHashSet<>();
        Set<String> visited = new LinkedHashSet<>();
        ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
        queue.add(item);

        while (!queue.isEmpty()) {
            DlcServerItem current = queue.poll();
            if (current == null || current.identifier == null || current.identifier.isBlank()) {
                continue;
            }
            String currentId = normalizeIdentifier(current.identifier);
            if (currentId.isBlank() || !visited.add(currentId)) {
                continue;
            }
            plannedIds.add(currentId);

            if (current.dependencies == null) {
                continue;
            }
            for (String depId : current.dependencies) {
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcServerItem dep = resolveDependencyItem(depId);
                if (dep != null) {
                    queue.add(dep);
                }
            }
        }

        for (String plannedId : plannedIds) {
            // plannedIds are already normalized, so the map can be read directly.
            DlcServerItem planned = this.itemsByIdentifier.get(plannedId);
            if (planned == null || planned.conflicts == null || planned.conflicts.isEmpty()) {
                continue;
            }
            for (String conflictId : planned.conflicts) {
                if (conflictId == null || conflictId.isBlank()) {
                    continue;
                }
                String conflictKey = normalizeIdentifier(conflictId);
                if (conflictKey.isBlank()) {
                    continue;
                }
                // Conflicts within the planned set itself are ignored, since every planned item is
                // meant to be enabled together.
                if (plannedIds.contains(conflictKey)) {
                    continue;
                }
                DlcServerItem conflict = resolveDependencyItem(conflictId);
                if (conflict != null && conflict.enabled) {
                    if (!check.conflicts.contains(conflictKey)) {
                        check.conflicts.add(conflictKey);
                        check.conflictItems.add(conflict);
                        check.conflictNames.add(resolveDisplayName(conflict));
                    }
                }
            }
        }

        // Enabled items that declare a conflict with any planned item
        for (DlcServerItem existing : this.items) {
            if (existing == null || existing.identifier == null || existing.identifier.isBlank() || !existing.enabled) {
                continue;
            }
            String existingKey = normalizeIdentifier(existing.identifier);
            if (existingKey.isBlank() || plannedIds.contains(existingKey)) {
                continue;
            }
            if (existing.conflicts == null || existing.conflicts.isEmpty()) {
                continue;
            }

            boolean hit = false;
            for (String conflictId : existing.conflicts) {
                if (conflictId == null || conflictId.isBlank()) {
                    continue;
                }
                String conflictKey = normalizeIdentifier(conflictId);
                if (!conflictKey.isBlank() && plannedIds.contains(conflictKey)) {
                    hit = true;
                    break;
                }
            }
            if (hit && !check.conflicts.contains(existingKey)) {
                check.conflicts.add(existingKey);
                check.conflictItems.add(existing);
                check.conflictNames.add(resolveDisplayName(existing));
            }
        }

        return check;
    }

    /**
     * Same lookup as getItemByIdentifier; returns null for null, blank or unknown identifiers.
     */
    private DlcServerItem resolveDependencyItem(String depId) {
        if (depId == null || depId.isBlank()) {
            return null;
        }
        String key = normalizeIdentifier(depId);
        if (key.isBlank()) {
            return null;
        }
        return this.itemsByIdentifier.get(key);
    }

    /**
     * Lower-casing with Locale.ROOT keeps the mapping of letters such as "I" independent of the
     * default locale, and null becomes an empty string, which callers treat as no identifier.
     */
    private static String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        return identifier.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sends copies carrying only id and the new flag for items that differ from baseline; the
     * copies are built here, before the background task starts, and the result is handled through
     * class_310.execute rather than on the pool thread.
     */
    private void applyChanges() {
        if (this.applying) {
            return;
        }
        this.applying = true;
        updateApplyState();
        List<DlcServerItem> changed = new ArrayList<>();
        for (DlcServerItem item : this.items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = this.baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                DlcServerItem copy = new DlcServerItem();
                copy.id = item.id;
                copy.enabled = item.enabled;
                changed.add(copy);
            }
        }

        // applyRemoteChanges swallows exceptions, so a null response stands for any failure.
        CompletableFuture.supplyAsync(() -> applyRemoteChanges(changed))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    this.applying = false;
                    // Baseline advances to the sent states only on an ok response. On failure or
                    // an exception, edits stay pending and Apply becomes available again; toggles
                    // made while the request ran stay pending too.
                    if (response != null && response.ok) {
                        for (DlcServerItem item : changed) {
                            this.baseline.put(item.id, item.enabled);
                        }
                        // After a confirmed send, preset statuses are pushed out and the snapshot
                        // reset, so leaving afterwards no longer rolls the preset selection back.
                        if (DlcPathConfig.isPresetFuncOn()) {
                            syncPresetStatusFromItems();
                            updatePresetSnapshot();
                        }
                    }
                    updateApplyState();
                    // The restart prompt appears only when the send succeeded and the server asked
                    // for a restart.
                    if (response != null && response.ok && response.requiresRestart) {
                        promptServerRestart();
                    }
                }));
    }

    private DlcServerConnection.ApplyResponse applyRemoteChanges(List<DlcServerItem> changes) {
        try {
            // 8000 is passed through to applyChangesWithResponse; any exception becomes null.
            return DlcServerConnection.applyChangesWithResponse(this.entry, 8000, changes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * On yes, the restart request runs in the background with errors ignored; either way this
     * screen is shown again at once, without waiting for the request.
     */
    private void promptServerRestart() {
        class_310.method_1551().method_1507(new class_410(result -> {
            if (result) {
                CompletableFuture.runAsync(() -> {
                    try {
                        DlcServerConnection.restartServer(this.entry, 8000);
                    } catch (Exception ignored) {
                    }
                });
            }
            class_310.method_1551().method_1507(this);
        }, class_2561.method_43471("dlc_manager.server.restart_title"), class_2561.method_43471("dlc_manager.server.restart_prompt")));
    }

    /**
     * With the feature off, runtime preset state and local tracking are cleared but item flags are
     * left as they are.
     */
    private void applyPresetOverrides() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.clearAll();
            this.presetAppliedIdentifiers.clear();
            this.presetStatusById.clear();
            return;
        }
        // Presets are reloaded only when the runtime list is empty.
        if (DlcPresetRuntimeState.getPresets().isEmpty()) {
            DlcPresetRuntimeState.reload();
        }
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        // Statuses are computed before any flag changes, so a PART preset below is judged by the
        // flags as they were on entry.
        updatePresetStatusFromItems();
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            // With nothing to apply, identifiers forced earlier are switched off rather than
            // returned to baseline.
            if (!this.presetAppliedIdentifiers.isEmpty()) {
                for (String identifier : this.presetAppliedIdentifiers) {
                    DlcServerItem item = getItemByIdentifier(identifier);
                    if (item != null) {
                        item.enabled = false;
                    }
                }
                this.presetAppliedIdentifiers.clear();
            }
            return;
        }

        Map<String, DlcPresetEntry> byId = new HashMap<>();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null) {
                continue;
            }
            byId.put(entry.getId(), entry);
        }

        Set<String> desiredEnable = new LinkedHashSet<>();
        Set<String> desiredDisable = new LinkedHashSet<>();
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        Map<String, Set<String>> conflictCache = new LinkedHashMap<>();
        // Collects what every enabled preset wants; nested preset references are expanded through
        // the shared caches.
        for (String id : enabledPresets) {
            DlcPresetEntry preset = byId.get(id);
            if (preset == null) {
                continue;
            }
            // Partially applied presets only keep the items that are already enabled
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : resolvePresetEnableIdentifiers(preset.getId(), byId, enableCache, new LinkedHashSet<>())) {
                String key = normalizeIdentifier(enable);
                if (key.isBlank()) {
                    continue;
                }
                if (partial) {
                    DlcServerItem item = getItemByIdentifier(key);
                    if (item != null && item.enabled) {
                        desiredEnable.add(key);
                    }
                    continue;
                }
                desiredEnable.add(key);
            }
            for (String conflict : resolvePresetConflictIdentifiers(preset.getId(), byId, enableCache, conflictCache, new LinkedHashSet<>(), new LinkedHashSet<>())) {
                String key = normalizeIdentifier(conflict);
                if (key.isBlank()) {
                    continue;
                }
                desiredDisable.add(key);
            }
        }
        // Conflicts declared by items to be enabled are disabled too, then the disable set grows
        // to every transitive dependent, and disabling wins over enabling. Example: a preset
        // enables a and b, a conflicts with c, d needs c, b needs c: disable becomes {c, d, b} and
        // enable shrinks to {a}.
        desiredDisable.addAll(collectInfoConflicts(desiredEnable));
        desiredDisable = expandDisabledByDependents(desiredDisable);
        desiredEnable.removeAll(desiredDisable);

        Set<String> desiredAll = new LinkedHashSet<>(desiredEnable);
        desiredAll.addAll(desiredDisable);

        // Identifiers touched by a previous preset pass but no longer wanted fall back to their baseline
        Set<String> toRestore = new LinkedHashSet<>(this.presetAppliedIdentifiers);
        toRestore.removeAll(desiredAll);

        // Enables are written first, then disables, then releases, so an identifier in several
        // sets ends in the state of the last write.
        for (String identifier : desiredEnable) {
            DlcServerItem item = getItemByIdentifier(identifier);
            if (item != null) {
                item.enabled = true;
            }
        }
        for (String identifier : desiredDisable) {
            DlcServerItem item = getItemByIdentifier(identifier);
            if (item != null) {
                item.enabled = false;
            }
        }
        for (String identifier : toRestore) {
            DlcServerItem item = getItemByIdentifier(identifier);
            if (item != null) {
                Boolean base = this.baseline.get(item.id);
                // Released identifiers go back to their server baseline, false when none was
                // recorded.
                item.enabled = base != null ? base : false;
            }
        }

        // Records both forced-on and forced-off identifiers so the next pass knows everything it
        // touched.
        this.presetAppliedIdentifiers.clear();
        this.presetAppliedIdentifiers.addAll(desiredAll);
    }

    /**
     * Returns the normalized conflicts declared by items in the given set, leaving out any that
     * are themselves in the set; conflicts declared against the set by other items are not
     * collected here.
     */
    private Set<String> collectInfoConflicts(Set<String> enabledIdentifiers) {
        Set<String> result = new LinkedHashSet<>();
        if (enabledIdentifiers == null || enabledIdentifiers.isEmpty()) {
            return result;
        }
        for (String identifier : enabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcServerItem item = getItemByIdentifier(identifier);
            if (item == null || item.conflicts == null || item.conflicts.isEmpty()) {
                continue;
            }
            for (String conflict : item.conflicts) {
                String key = normalizeIdentifier(conflict);
                if (key.isBlank()) {
                    continue;
                }
                if (enabledIdentifiers.contains(key)) {
                    continue;
                }
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Keeps every given identifier, even unknown ones, and adds the normalized identifiers of all
     * items that transitively depend on those with a matching item.
     */
    private Set<String> expandDisabledByDependents(Set<String> disabledIdentifiers) {
        Set<String> expanded = new LinkedHashSet<>();
        if (disabledIdentifiers == null || disabledIdentifiers.isEmpty()) {
            return expanded;
        }

        ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
        for (String identifier : disabledIdentifiers) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            expanded.add(identifier);
            DlcServerItem root = getItemByIdentifier(identifier);
            if (root != null) {
                queue.add(root);
            }
        }

        while (!queue.isEmpty()) {
            DlcServerItem current = queue.poll();
            if (current == null || current.identifier == null || current.identifier.isBlank()) {
                continue;
            }
            for (DlcServerItem dependent : collectDependentsRecursive(current)) {
                if (dependent == null || dependent.identifier == null || dependent.identifier.isBlank()) {
                    continue;
                }
                String key = normalizeIdentifier(dependent.identifier);
                if (key.isBlank()) {
                    continue;
                }
                // Only newly added identifiers are queued, so each dependent is expanded at most
                // once.
                if (expanded.add(key)) {
                    queue.add(dependent);
                }
            }
        }

        return expanded;
    }

    /**
     * Order matters: overrides change flags, rows are rebuilt from them, the widget is recreated
     * from the rows and resized, then Apply and Back are updated.
     */
    void refreshAfterPresetChange() {
        applyPresetOverrides();
        rebuildRows();
        this.reCreateListWidget();
        updateListLayout();
        updateApplyState();
    }

    /**
     * Recomputes every status on each call; a blank or unknown preset id reads as OFF.
     */
    DlcPresetStatus getPresetStatus(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return DlcPresetStatus.OFF;
        }
        updatePresetStatusFromItems();
        return this.presetStatusById.getOrDefault(presetId, DlcPresetStatus.OFF);
    }

    /**
     * An enabled preset is ON when each identifier it resolves to exists and is enabled, otherwise
     * PART; a preset that is not enabled is OFF. An enabled preset that resolves to no identifiers
     * is ON, because the check never fails. The returned map is the shared field itself.
     */
    private Map<String, DlcPresetStatus> updatePresetStatusFromItems() {
        this.presetStatusById.clear();
        if (!DlcPathConfig.isPresetFuncOn()) {
            return this.presetStatusById;
        }
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        Map<String, DlcPresetEntry> byId = new LinkedHashMap<>();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            byId.put(entry.getId(), entry);
        }
        Map<String, Set<String>> enableCache = new LinkedHashMap<>();
        for (DlcPresetEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status;
            if (enabledPresets.contains(entry.getId())) {
                boolean allEnabled = true;
                for (String identifier : resolvePresetEnableIdentifiers(entry.getId(), byId, enableCache, new LinkedHashSet<>())) {
                    if (identifier == null || identifier.isBlank()) {
                        continue;
                    }
                    DlcServerItem item = resolveDependencyItem(identifier);
                    if (item == null || !item.enabled) {
                        allEnabled = false;
                        break;
                    }
                }
                status = allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
            } else {
                status = DlcPresetStatus.OFF;
            }
            this.presetStatusById.put(entry.getId(), status);
        }
        return this.presetStatusById;
    }

    /**
     * Expands a preset's enable tokens into item identifiers, following preset references
     * recursively, with results cached per preset id. Tokens are trimmed but not normalized;
     * callers normalize. In a cycle P to Q to P, the inner reference to P yields nothing, so Q's
     * result is cached without P's items.
     */
    private Set<String> resolvePresetEnableIdentifiers(String presetId, Map<String, DlcPresetEntry> byId, Map<String, Set<String>> cache, Set<String> stack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = cache.get(presetId);
        if (cached != null) {
            return cached;
        }
        // Cyclic preset reference
        if (!stack.add(presetId)) {
            return Set.of();
        }
        DlcPresetEntry preset = byId.get(presetId);
        if (preset == null) {
            // The id is popped from the stack on every exit after it was pushed, so one preset
            // referenced twice in parallel branches is not mistaken for a cycle.
            stack.remove(presetId);
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getEnable()) {
            String value = token == null ? "" : token.trim();
            if (value.isBlank()) {
                continue;
            }
            String refPresetId = resolvePresetReference(value, byId);
            if (refPresetId != null) {
                result.addAll(resolvePresetEnableIdentifiers(refPresetId, byId, cache, stack));
                continue;
            }
            result.add(value);
        }
        stack.remove(presetId);
        // Cached as an unmodifiable copy because the same set is handed to every later caller for
        // this preset.
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        cache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * Conflict tokens that reference a preset expand to what that preset enables, not to its
     * conflicts, so this method does not recurse into itself; enableStack is shared across all
     * tokens of one call.
     */
    private Set<String> resolvePresetConflictIdentifiers(String presetId, Map<String, DlcPresetEntry> byId, Map<String, Set<String>> enableCache, Map<String, Set<String>> conflictCache, Set<String> stack, Set<String> enableStack) {
        if (presetId == null || presetId.isBlank()) {
            return Set.of();
        }
        Set<String> cached = conflictCache.get(presetId);
        if (cached != null) {
            return cached;
        }
        if (!stack.add(presetId)) {
            return Set.of();
        }
        DlcPresetEntry preset = byId.get(presetId);
        if (preset == null) {
            stack.remove(presetId);
            return Set.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String token : preset.getConflicts()) {
            String value = token == null ? "" : token.trim();
            if (value.isBlank()) {
                continue;
            }
            // A conflict referencing another preset conflicts with everything that preset enables
            String refPresetId = resolvePresetReference(value, byId);
            if (refPresetId != null) {
                result.addAll(resolvePresetEnableIdentifiers(refPresetId, byId, enableCache, enableStack));
                continue;
            }
            result.add(value);
        }
        stack.remove(presetId);
        Set<String> unmodifiable = Collections.unmodifiableSet(new LinkedHashSet<>(result));
        conflictCache.put(presetId, unmodifiable);
        return unmodifiable;
    }

    /**
     * Returns the preset id a token refers to, or null if it names a DLC item.
     * A "preset:" prefix forces the token to be read as a preset reference.
     */
    private String resolvePresetReference(String token, Map<String, DlcPresetEntry> byId) {
        if (token == null || token.isBlank()) {
            return null;
        }
        boolean forcedPreset = false;
        String value = token.trim();
        if (value.regionMatches(true, 0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length())) {
            forcedPreset = true;
            value = value.substring(PRESET_REF_PREFIX.length()).trim();
            if (value.isBlank()) {
                return null;
            }
        }
        String presetId = findPresetId(value, byId);
        if (presetId == null) {
            return null;
        }
        if (forcedPreset) {
            return presetId;
        }
        if (getItemByIdentifier(value) != null) {
            return null;
        }
        return presetId;
    }

    /**
     * Tries an exact id key first, then a case-insensitive match on id or file name, returning the
     * first match in the iteration order of byId.
     */
    private String findPresetId(String value, Map<String, DlcPresetEntry> byId) {
        DlcPresetEntry exact = byId.get(value);
        if (exact != null && exact.getId() != null && !exact.getId().isBlank()) {
            return exact.getId();
        }
        for (DlcPresetEntry entry : byId.values()) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            if (entry.getId().equalsIgnoreCase(value)) {
                return entry.getId();
            }
            if (entry.getFileName() != null && !entry.getFileName().isBlank() && entry.getFileName().equalsIgnoreCase(value)) {
                return entry.getId();
            }
        }
        return null;
    }

    /**
     * Pushes the statuses computed from current item flags into DlcPresetRuntimeState.
     */
    private void syncPresetStatusFromItems() {
        Map<String, DlcPresetStatus> statuses = updatePresetStatusFromItems();
        DlcPresetRuntimeState.syncStatusFromExternal(statuses);
    }

    /**
     * Captures once per screen instance; later calls keep the first snapshot.
     */
    private void capturePresetSnapshot() {
        if (this.presetSnapshotCaptured) {
            return;
        }
        updatePresetSnapshot();
    }

    /**
     * With the feature off the snapshot is left empty but still marked captured.
     */
    private void updatePresetSnapshot() {
        this.presetSnapshot.clear();
        if (DlcPathConfig.isPresetFuncOn()) {
            this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds());
        }
        this.presetSnapshotCaptured = true;
    }

    /**
     * Set.equals ignores order, so only a different set of enabled preset ids counts as a change.
     */
    private boolean hasPresetChanges() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            return false;
        }
        if (!this.presetSnapshotCaptured) {
            return false;
        }
        return !DlcPresetRuntimeState.getEnabledPresetIds().equals(this.presetSnapshot);
    }

    /**
     * Opens the download screen automatically once per server key while files are missing; a count
     * of zero clears the key so a later shortage prompts again.
     */
    private void promptRemoteDownloadIfMissing() {
        if (this.remoteMissingCount <= 0) {
            REMOTE_PROMPTED.remove(getPromptKey());
            return;
        }
        // Prompt only once per server until nothing is missing any more
        if (this.promptedRemoteDownload || REMOTE_PROMPTED.contains(getPromptKey())) {
            return;
        }
        this.promptedRemoteDownload = true;
        REMOTE_PROMPTED.add(getPromptKey());
        startRemoteDownload();
    }

    /**
     * A null entry maps to an empty key, which all such screens would share.
     */
    private String getPromptKey() {
        return this.entry == null ? "" : this.entry.getKey();
    }

    private void startRemoteDownload() {
        class_310.method_1551().method_1507(new DlcServerRemoteDownloadScreen(this, this.entry));
    }

    /**
     * Fetches fresh info in the background; on failure the current state is kept, and on success
     * setInfo replaces items and baseline, discarding unapplied toggles before rows and widget are
     * rebuilt.
     */
    void refreshServerInfo() {
        CompletableFuture.supplyAsync(() -> fetchInfo(this.entry))
                .whenComplete((info, throwable) -> class_310.method_1551().execute(() -> {
                    if (info != null) {
                        setInfo(info);
                        rebuildRows();
                        this.reCreateListWidget();
                        updateListLayout();
                        updateApplyState();
                    }
                }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            // 5000 is passed through to fetchServerInfo; any exception becomes null.
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Re-anchors the list at the fixed top and resizes it for the current field_22789 and
     * field_22790 before re-running its layout.
     */
    private void updateListLayout() {
        this.setListPosition(18, this.getListTop());
        if (this.getListWidget() != null) {
            this.getListWidget().setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.getListWidget().initGui();
        }
    }

    private int getListTop() {
        return 34;
    }

    private int getFooterTop() {
        return this.field_22790 - 36;
    }

    /**
     * Checks run in order, so a value containing "datapack" maps to DATA_PACK even if it also
     * contains "tacz". Unmatched values fall back to an enum whose typeId or name equals the value
     * ignoring case, so "other" and "UNKNOWN" both give UNKNOWN, and anything else also gives
     * UNKNOWN; only null returns null.
     */
    private static DlcType mapType(String type) {
        if (type == null) {
            return null;
        }
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.contains("datapack") || lower.equals("data_pack") || lower.equals("data")) {
            return DlcType.DATA_PACK;
        }
        if (lower.contains("resourcepack") || lower.equals("resource_pack") || lower.equals("resource")) {
            return DlcType.RESOURCE_PACK;
        }
        if (lower.contains("tacz")) {
            return DlcType.TACZ_PACK;
        }
        if (lower.equals("mods") || lower.equals("mod")) {
            return DlcType.MOD;
        }
        for (DlcType dlcType : DlcType.values()) {
            if (typeId(dlcType).equalsIgnoreCase(type) || dlcType.name().equalsIgnoreCase(type)) {
                return dlcType;
            }
        }
        return DlcType.UNKNOWN;
    }

    /**
     * A switch expression over an enum without a default must cover every constant, so a new
     * DlcType constant fails to compile until it gets an id here.
     */
    private static String typeId(DlcType type) {
        return switch (type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resource";
            case DATA_PACK -> "data";
            case TACZ_PACK -> "tacz";
            case UNKNOWN -> "other";
        };
    }

    /**
     * Pixel width of the wider string, measured with StringUtils.getStringWidth.
     */
    private int maxTextWidth(String a, String b) {
        return Math.max(StringUtils.getStringWidth(a), StringUtils.getStringWidth(b));
    }

    private void renderTitle(class_332 guiGraphics) {
        String title = StringUtils.translate("dlc_manager.server.title");
        String base = this.serverBaseVersion == null ? "" : this.serverBaseVersion;
        String dlc = this.serverDlcVersion == null ? "" : this.serverDlcVersion;
        String version = "";
        if (!base.isBlank() || !dlc.isBlank()) {
            // Joins both versions with "+", or shows whichever one is present alone; with both
            // blank no version text is drawn.
            version = dlc.isBlank() ? base : (base.isBlank() ? dlc : (base + "+" + dlc));
        }

        int titleX = 8;
        int titleY = 6;
        guiGraphics.method_51433(class_310.method_1551().field_1772, title, titleX, titleY, 0xFFFFFF, false);
        if (!version.isBlank()) {
            int titleWidth = class_310.method_1551().field_1772.method_1727(title);
            guiGraphics.method_51433(class_310.method_1551().field_1772, version, titleX + titleWidth + 6, titleY, 0xC8C8C8, false);
        }

        // Header buttons are laid out after the title text, clamped to the screen edge
        int textWidth = class_310.method_1551().field_1772.method_1727(title) + (version.isBlank() ? 0 : 6 + class_310.method_1551().field_1772.method_1727(version));
        // Worked example with field_22789 400, title width 100 and no version: nextX = 116; with
        // required width 80 and missing width 70, maxX = 400 - 10 - 80 - 76 = 234, so required
        // sits at 116 and missing at 202, below its limit of 320.
        int nextX = titleX + textWidth + 8;
        boolean showRequired = shouldShowRequiredButton();
        if (this.requiredButton != null) {
            if (!showRequired) {
                this.requiredButton.setEnabled(false);
                this.requiredButton.setX(-9999);
                this.requiredButton.setY(-9999);
            } else {
                this.requiredButton.setEnabled(true);
                int maxX = this.field_22789 - 10 - this.requiredButton.getWidth() - (this.missingButton == null ? 0 : this.missingButton.getWidth() + 6);
                // Math.max with titleX keeps the button from moving left of x 8 when the screen is
                // too narrow for both buttons.
                this.requiredButton.setX(Math.min(nextX, Math.max(titleX, maxX)));
                this.requiredButton.setY(2);
            }
        }
        if (this.missingButton != null) {
            int baseX = (showRequired && this.requiredButton != null)
                    ? (this.requiredButton.getX() + this.requiredButton.getWidth() + 6)
                    : nextX;
            int missMax = this.field_22789 - 10 - this.missingButton.getWidth();
            this.missingButton.setX(Math.min(baseX, Math.max(titleX, missMax)));
            this.missingButton.setY(2);
        }
    }

    /**
     * Shown when the server marks any required entries or reports required items missing.
     */
    private boolean shouldShowRequiredButton() {
        return this.hasRequiredEntries || this.requiredMissingCount > 0;
    }

    /**
     * The active choice is wrapped in square brackets; a null type is the "all" label, active when
     * no filter is set.
     */
    private String getFilterLabel(DlcType type) {
        boolean active = type == null && this.activeFilter == null || type != null && type == this.activeFilter;
        String base = type == null ? StringUtils.translate("dlc_manager.filter.all") : StringUtils.translate(type.getDisplayKey());
        return active ? "[" + base + "]" : base;
    }

    /**
     * Items with a null or blank path share the "__root__" key; other paths are used as given, so
     * differently written paths form separate groups.
     */
    private Map<String, List<DlcServerItem>> groupByRelativeFolder(List<DlcServerItem> items) {
        Map<String, List<DlcServerItem>> grouped = new TreeMap<>();
        for (DlcServerItem item : items) {
            String label = item.path == null || item.path.isBlank() ? "__root__" : item.path;
            grouped.computeIfAbsent(label, key -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    private String resolvePathLabel(String raw) {
        if ("__root__".equals(raw)) {
            return StringUtils.translate("dlc_manager.group.root");
        }
        return raw;
    }

    /**
     * Rebuilds rows before recreating the widget, then scrolls back to the top so the new filter
     * starts at its first row.
     */
    private class FilterButtonListener implements IButtonActionListener {
        private final DlcType filter;

        private FilterButtonListener(DlcType filter) {
            this.filter = filter;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcServerMaLiLibScreen.this.activeFilter = this.filter;
            DlcServerMaLiLibScreen.this.rebuildRows();
            DlcServerMaLiLibScreen.this.reCreateListWidget();
            DlcServerMaLiLibScreen.this.updateFilterButtons();
            DlcServerMaLiLibScreen.this.updateListLayout();
            if (DlcServerMaLiLibScreen.this.getListWidget() != null && DlcServerMaLiLibScreen.this.getListWidget().getScrollbar() != null) {
                DlcServerMaLiLibScreen.this.getListWidget().getScrollbar().setValue(0);
            }
        }
    }

    /**
     * missing and missingNames are filled together and stay parallel; missingItems holds only
     * dependencies that resolved to an item, so it can be shorter.
     */
    private static class DependencyCheck {
        private final List<String> missing = new ArrayList<>();
        private final List<String> missingNames = new ArrayList<>();
        private final List<DlcServerItem> missingItems = new ArrayList<>();
    }

    /**
     * All three lists are appended together, one entry per distinct conflict key, so they stay
     * parallel.
     */
    private static class ConflictCheck {
        private final List<String> conflicts = new ArrayList<>();
        private final List<String> conflictNames = new ArrayList<>();
        private final List<DlcServerItem> conflictItems = new ArrayList<>();
    }

    /**
     * Ignores which button and mouse button fired and just runs the stored action.
     */
    private static class SimpleButtonListener implements IButtonActionListener {
        private final Runnable action;

        private SimpleButtonListener(Runnable action) {
            this.action = action;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            this.action.run();
        }
    }
}
