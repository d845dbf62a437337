/*
 * Shows the scanned DLC items in a filterable, scrolling panel, lets the player switch them on or
 * off one at a time or in bulk, and then applies the result to disk and to the resource pack
 * selection. rebuildRows turns a DlcScanner scan into rows and item lists. DlcRuntimeState keeps a
 * baseline and an override per item id, so toggles survive the list being rebuilt on a filter
 * change or on reopening. Mode availability and the bulk button states are recomputed every frame
 * from those baselines. applyChanges writes through DlcApplier and then asks for a restart, a
 * resource reload or nothing, depending on which item kinds changed and on the apply mode. Leaving
 * without applying clears the overrides and rolls preset selections back to the snapshot taken on
 * the first init.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeManager;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredLoader;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.util.StringUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5250;

/**
 * A MaLiLib list screen with DlcListRow rows. All buttons are thrown away and recreated on resize,
 * so each button field only points at the button from the latest layout pass.
 */
public class DlcMaLiLibScreen extends GuiListBase<DlcListRow, DlcListEntry, DlcListWidget>
{
    /**
     * Screen shown after Apply or after a "later" answer in the prompts; the Back button does not
     * use it and shows a new class_442 instead.
     */
    private final class_437 parent;
    /**
     * The same list object is handed to every new DlcListWidget; rebuildRows clears and refills it
     * with redirect, type, path and item rows.
     */
    private final List<DlcListRow> rows = new ArrayList<>();
    /**
     * Only the items listed under the active filter that are not hidden; refreshAfterStateChange
     * updates dirty flags on these.
     */
    private final List<DlcItem> items = new ArrayList<>();
    /**
     * Every scanned item of every listed type, hidden or filtered out included; Apply, change
     * detection and the bulk buttons all work on this list.
     */
    private final List<DlcItem> allItems = new ArrayList<>();
    /**
     * Can be flipped by the mode button, but updateModeAvailability recomputes it on every frame
     * and forces RESTART_ONLY whenever a mod or config item changed.
     */
    private ApplyMode applyMode;
    private boolean hasModItems;
    /**
     * Cached result of computeModReloadChanges; toggleApplyMode reads it to refuse leaving
     * RESTART_ONLY.
     */
    private boolean hasModChanges;
    /**
     * Set once the player uses the mode button, which stops updateModeAvailability from picking
     * the mode itself; rebuildRows resets it, and so does any mod change.
     */
    private boolean userSelectedApplyMode;
    /**
     * Scroll offset saved before a child screen opens, with the filter it belongs to;
     * restoreListScroll uses it only if the filter has not changed since, then clears the pending
     * flag.
     */
    private int savedScrollOffset;
    private DlcType savedScrollFilter;
    private boolean restoreScrollPending;

    private ButtonGeneric applyButton;
    private ButtonGeneric backButton;
    private ButtonGeneric modeButton;
    private ButtonGeneric configButton;
    private ButtonGeneric updateButton;
    private ButtonGeneric presetButton;
    private ButtonGeneric serverButton;
    private ButtonGeneric enableAllButton;
    private ButtonGeneric disableAllButton;
    private ButtonGeneric noticeButton;
    private ButtonGeneric remoteButton;
    private ButtonGeneric requiredButton;
    /**
     * Limits the automatic notice check to the first initGui of this instance; the flag is set
     * before the check, so coming back from the notice does not trigger it again.
     */
    private boolean noticeChecked;
    private ButtonGeneric allFilterButton;
    private ButtonGeneric modsFilterButton;
    private ButtonGeneric taczFilterButton;
    private ButtonGeneric resourceFilterButton;
    private ButtonGeneric dataFilterButton;
    private ButtonGeneric otherFilterButton;
    /**
     * Null means the All view; otherwise only items of this type are listed and the bulk buttons
     * act on that type alone.
     */
    private DlcType activeFilter;
    /**
     * True when the footer was split over two rows; getFooterTop then reserves 38 pixels above the
     * panel bottom instead of 16.
     */
    private boolean footerTwoRows;
    /**
     * Read once per instance. Without the tacz mod there is no TACZ filter button, and TACZ_PACK
     * items are skipped entirely, even from allItems.
     */
    private final boolean hasTaczMod = CrossPlatformRuntime.isModLoaded("tacz");
    /**
     * Enabled preset ids at first init, in their order; compared with the live ids to detect
     * preset changes and restored when leaving without applying.
     */
    private final Set<String> presetSnapshot = new LinkedHashSet<>();
    private boolean presetSnapshotCaptured;
    /**
     * -1 never equals a real size, so unless method_25410 records the size first, the first render
     * sees a change and lays the buttons out again.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Starts in RESTART_ONLY with no choice made by the player; the list position 18, 42 equals
     * what getListTop computes.
     */
    public DlcMaLiLibScreen(class_437 parent)
    {
        super(10, 34);
        this.parent = parent;
        this.applyMode = ApplyMode.RESTART_ONLY;
        this.userSelectedApplyMode = false;
        this.setTitle(StringUtils.translate("dlc_manager.title"));
        this.setParent(parent);
        this.setListPosition(18, 42);
    }

    @Override
    protected DlcListWidget createListWidget(int listX, int listY)
    {
        // The widget receives the rows list itself, so recreating it after rebuildRows is how a
        // new row set reaches the screen.
        return new DlcListWidget(listX, listY, this.getBrowserWidth(), this.getBrowserHeight(), this.rows);
    }

    @Override
    protected int getBrowserWidth()
    {
        // Leaves 18 pixels on each side to match the list x of 18; a width of 400 gives a list 364
        // wide.
        return this.field_22789 - 36;
    }

    @Override
    protected int getBrowserHeight()
    {
        // The top comes from fixed header sizes and the bottom from the footer buttons' current y.
        // Top 42 and footer top 208 give 166, and the result never drops below 80. Before the
        // footer buttons exist, getFooterTop falls back to its fixed offset, and updateListLayout
        // resizes the widget later.
        int listTop = this.getListTop();
        int listBottom = this.getFooterTop();
        return Math.max(80, listBottom - listTop);
    }

    @Override
    public void initGui()
    {
        // When DlcRemoteManager.tryShowFromManager returns true, init stops here with no rows or
        // buttons built.
        if (DlcRemoteManager.tryShowFromManager(this))
        {
            return;
        }
        if (!this.noticeChecked)
        {
            this.noticeChecked = true;
            if (DlcNoticeManager.tryShowFromManager(this))
            {
                return;
            }
        }
        // Order matters. Rows are rebuilt first because that reloads preset state, which the
        // one-time snapshot then reads. The widget must exist before the base init. Header buttons
        // come before the notice, remote and required buttons, which place themselves relative to
        // earlier ones. The footer buttons come before updateListLayout, whose height depends on
        // their y.
        this.rebuildRows();
        this.capturePresetSnapshot();
        this.reCreateListWidget();
        super.initGui();
        this.addHeaderButtons();
        this.addNoticeButton();
        this.addRemoteButton();
        this.addRequiredButton();
        this.addFilterButtons();
        this.addFooterButtons();
        this.updateListLayout();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        // Tooltip requests are gathered afresh each frame and drawn after everything else, so they
        // sit on top.
        DlcTooltipContext.clear();
        // A size change seen here rebuilds every button for the new dimensions before anything is
        // drawn.
        if (this.field_22789 != this.lastWidth || this.field_22790 != this.lastHeight)
        {
            this.lastWidth = this.field_22789;
            this.lastHeight = this.field_22790;
            this.refreshLayoutForResize();
        }
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        DlcTooltipContext.render(guiGraphics, class_310.method_1551().field_1772);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY)
    {
        // Scrolling while over any button is consumed, returning true, so the list underneath does
        // not move.
        if (this.isOverAnyButton(mouseX, mouseY))
        {
            return true;
        }
        return onMouseScrolled((int) mouseX, (int) mouseY, deltaX, deltaY);
    }

    private boolean isOverAnyButton(double mouseX, double mouseY)
    {
        // Lists every header, filter and footer button field. Null fields never match, and the
        // hidden required button has zero size, so it never matches either. A button added later
        // must be listed here, or scrolling over it moves the list.
        return this.isOverButton(this.enableAllButton, mouseX, mouseY)
                || this.isOverButton(this.disableAllButton, mouseX, mouseY)
                || this.isOverButton(this.noticeButton, mouseX, mouseY)
                || this.isOverButton(this.remoteButton, mouseX, mouseY)
                || this.isOverButton(this.requiredButton, mouseX, mouseY)
                || this.isOverButton(this.allFilterButton, mouseX, mouseY)
                || this.isOverButton(this.modsFilterButton, mouseX, mouseY)
                || this.isOverButton(this.taczFilterButton, mouseX, mouseY)
                || this.isOverButton(this.resourceFilterButton, mouseX, mouseY)
                || this.isOverButton(this.dataFilterButton, mouseX, mouseY)
                || this.isOverButton(this.otherFilterButton, mouseX, mouseY)
                || this.isOverButton(this.modeButton, mouseX, mouseY)
                || this.isOverButton(this.updateButton, mouseX, mouseY)
                || this.isOverButton(this.presetButton, mouseX, mouseY)
                || this.isOverButton(this.configButton, mouseX, mouseY)
                || this.isOverButton(this.serverButton, mouseX, mouseY)
                || this.isOverButton(this.applyButton, mouseX, mouseY)
                || this.isOverButton(this.backButton, mouseX, mouseY);
    }

    private boolean canShowServerButton()
    {
        return DlcPathConfig.isServerSupportOn();
    }

    private boolean hasRequiredEntries()
    {
        // Loads the required list from each DLC root in turn and stops at the first non-empty one;
        // with no roots the answer is false.
        for (Path dlcRoot : DlcPathConfig.getDlcRoots())
        {
            if (!DlcRequiredLoader.load(dlcRoot).isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    private boolean isOverButton(ButtonGeneric button, double mouseX, double mouseY)
    {
        // Half-open hit test: a button 60 wide at x 100 covers 100 up to but not including 160.
        if (button == null)
        {
            return false;
        }
        int x = button.getX();
        int y = button.getY();
        return mouseX >= x && mouseX < x + button.getWidth()
                && mouseY >= y && mouseY < y + button.getHeight();
    }

    private void addHeaderButtons()
    {
        // Right-aligns the Enable-all and Disable-all buttons on the top row, each sized to the
        // wider of its normal and done labels plus 4, at least 60.
        HeaderLabels labels = this.getHeaderLabels();
        boolean showEnable = DlcPathConfig.isEnableAllButtonShown();
        int right = this.field_22789 - 18;
        int y = 0;
        int h = 12;
        int gap = 6;
        int enableWidth = Math.max(60, this.maxTextWidth(labels.enableLabel, labels.enableDone) + 4);
        int disableWidth = Math.max(60, this.maxTextWidth(labels.disableLabel, labels.disableDone) + 4);
        // Example: width 300 with both widths 60 gives right 282, disableX 222 and enableX 156. If
        // enableX would fall left of 18, the pair is pinned at 18 and Disable is pushed right
        // instead, which can run past the right margin.
        int disableX = right - disableWidth;
        int enableX = disableX - gap - enableWidth;
        if (showEnable)
        {
            if (enableX < 18)
            {
                enableX = 18;
                disableX = enableX + enableWidth + gap;
            }
        }
        else
        {
            // No enable button is created in this case, so the parked x is never used here.
            enableX = -1000;
        }

        // Reset before the conditional create, so a resize after the option was turned off leaves
        // no stale button for the notice, remote and required layout to measure against.
        this.enableAllButton = null;
        if (showEnable)
        {
            this.enableAllButton = new ButtonGeneric(enableX, y, enableWidth, h, labels.enableLabel);
            this.addButton(this.enableAllButton, new HeaderButtonListener(true));
        }
        this.disableAllButton = new ButtonGeneric(disableX, y, disableWidth, h, labels.disableLabel);
        this.addButton(this.disableAllButton, new HeaderButtonListener(false));
        // States are set right away so the new buttons carry correct labels and enabled flags
        // before the first frame.
        this.updateHeaderButtonsState();
    }

    private void addNoticeButton()
    {
        // No button unless notices are set to appear as a manager button and are enabled; the
        // field is nulled so later layout and hit tests skip it.
        if (!DlcPathConfig.isNoticeDisplayModeManagerButton() || !DlcNoticeManager.isNoticeEnabled())
        {
            this.noticeButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.notice");
        int buttonWidth = Math.max(36, this.textRenderer.method_1727(label) + 8);
        int buttonHeight = 12;
        int titleWidth = this.textRenderer.method_1727(this.getTitleString());
        // Starts just right of the title (a title 60 wide gives x 84), is pulled left so that it
        // ends 6 pixels before the bulk buttons, and is finally pinned at 18 if that crosses the
        // left margin, where it may overlap them.
        int x = 18 + titleWidth + 6;
        int y = 1;
        int rightLimit = this.field_22789 - 18;
        if (this.enableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        }
        else if (this.disableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit)
        {
            x = rightLimit - buttonWidth;
        }
        if (x < 18)
        {
            x = 18;
        }
        this.noticeButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label);
        this.addButton(this.noticeButton, new NoticeButtonListener());
    }

    private void addRemoteButton()
    {
        // Shown only while DlcRemoteManager reports missing remote entries.
        if (!DlcRemoteManager.hasMissing())
        {
            this.remoteButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.remote.complete");
        int buttonWidth = Math.max(50, this.textRenderer.method_1727(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.method_1727(this.getTitleString()) + 6;
        int y = 1;
        // Follows the notice button with a 4-pixel gap when that exists, otherwise starts after
        // the title; the same right limit and left clamp then apply.
        if (this.noticeButton != null)
        {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.field_22789 - 18;
        if (this.enableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        }
        else if (this.disableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit)
        {
            x = rightLimit - buttonWidth;
        }
        if (x < 18)
        {
            x = 18;
        }
        this.remoteButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label);
        this.addButton(this.remoteButton, new RemoteButtonListener());
    }

    private void addRequiredButton()
    {
        // Appears only when some DLC root has required entries.
        if (!this.hasRequiredEntries())
        {
            this.requiredButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.required.manage_button");
        int buttonWidth = Math.max(50, this.textRenderer.method_1727(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.method_1727(this.getTitleString()) + 6;
        int y = 1;
        // Follows the remote button, else the notice button, else the title.
        if (this.remoteButton != null)
        {
            x = this.remoteButton.getX() + this.remoteButton.getWidth() + 4;
        }
        else if (this.noticeButton != null)
        {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.field_22789 - 18;
        if (this.enableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        }
        else if (this.disableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        // Unlike the notice and remote buttons, this one is not moved left to fit: if fewer than
        // buttonWidth pixels remain before the bulk buttons, it is hidden.
        if (rightLimit - x < buttonWidth)
        {
            // 空间不足时隐藏按钮。
            this.requiredButton = new ButtonGeneric(-9999, -9999, 0, 0, label);
            // Kept as a disabled, zero-size button rather than null, because
            // updateRequiredButtonLayout returns early on null and could not bring it back when a
            // filter change frees room.
            this.requiredButton.setEnabled(false);
            this.addButton(this.requiredButton, new RequiredButtonListener());
            return;
        }

        this.requiredButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label);
        this.addButton(this.requiredButton, new RequiredButtonListener());
    }

    private void addFilterButtons()
    {
        // Splits the panel width evenly among 5 filter buttons, or 6 with TACZ. Example: width 400
        // gives available 360 and gap 4 (width below 420); w = (360 - 16) / 5 = 68, for a total of
        // 356, which fits.
        int panelLeft = 20;
        int panelRight = this.field_22789 - 20;
        int y = 19;
        int h = 18;
        int gap = this.field_22789 < 420 ? 4 : 6;
        int count = this.hasTaczMod ? 6 : 5;
        int available = panelRight - panelLeft;
        int totalGap = gap * (count - 1);
        int w = Math.max(40, (available - totalGap) / count);
        // When the 40-pixel minimum makes the row too wide, the gap drops to 2 and the minimum to
        // 32. Example: width 250 with 6 buttons gives available 210; w is first 40, for 260 in
        // total; the retry gives w = (210 - 10) / 6 = 33, for 208. On narrower screens the row can
        // still overflow.
        if (w * count + totalGap > available)
        {
            gap = 2;
            totalGap = gap * (count - 1);
            w = Math.max(32, (available - totalGap) / count);
        }
        int x = panelLeft;

        // Order is All, Mods, TACZ, Resource, Data, Other; each listener carries its type, and
        // null stands for All.
        this.allFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(null));
        this.addButton(this.allFilterButton, new FilterButtonListener(null));
        x += w + gap;

        this.modsFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.MOD));
        this.addButton(this.modsFilterButton, new FilterButtonListener(DlcType.MOD));
        x += w + gap;

        if (this.hasTaczMod)
        {
            this.taczFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.TACZ_PACK));
            this.addButton(this.taczFilterButton, new FilterButtonListener(DlcType.TACZ_PACK));
            x += w + gap;
        }

        this.resourceFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.RESOURCE_PACK));
        this.addButton(this.resourceFilterButton, new FilterButtonListener(DlcType.RESOURCE_PACK));
        x += w + gap;

        this.dataFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.DATA_PACK));
        this.addButton(this.dataFilterButton, new FilterButtonListener(DlcType.DATA_PACK));
        x += w + gap;

        this.otherFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.UNKNOWN));
        this.addButton(this.otherFilterButton, new FilterButtonListener(DlcType.UNKNOWN));
    }

    private void addFooterButtons()
    {
        // Builds the footer on one row 30 pixels above the bottom. Mode, update, preset and config
        // are packed left to right from x 8; back, apply and server are packed right to left from
        // the right margin. Each width fits its label plus padding, with a fixed minimum.
        int y = this.field_22790 - 30;
        int margin = 8;
        int gap = 2;
        int padding = 12;

        int left = margin;
        int right = this.field_22789 - margin;

        int modeWidth = Math.max(90, StringUtils.getStringWidth(this.getApplyModeLabel()) + padding);
        this.modeButton = new ButtonGeneric(left, y, modeWidth, 20, this.getApplyModeLabel());
        this.addButton(this.modeButton, new FooterButtonListener());

        this.updateButton = null;
        // The footer update button exists only when the update manager is on and the title-screen
        // update button is not shown.
        if (DlcPathConfig.isUpdateManagerOn() && !DlcPathConfig.isTitleUpdateButtonShown())
        {
            int updateWidth = Math.max(80, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.update.manager")) + padding);
            this.updateButton = new ButtonGeneric(left + this.modeButton.getWidth() + gap, y, updateWidth, 20, StringUtils.translate("dlc_manager.update.manager"));
            this.addButton(this.updateButton, new FooterButtonListener());
        }

        this.presetButton = null;
        if (DlcPathConfig.isPresetFuncOn())
        {
            int presetWidth = Math.max(70, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.preset.manager")) + 8);
            // Each optional left button starts right after the mode button; preset moves right of
            // update when update exists, and config adds the widths of whichever of the two exist.
            this.presetButton = new ButtonGeneric(left + this.modeButton.getWidth() + gap, y, presetWidth, 20, StringUtils.translate("dlc_manager.preset.manager"));
            // 存在更新按钮时，预设按钮贴到其右侧。
            if (this.updateButton != null)
            {
                this.presetButton.setX(this.updateButton.getX() + this.updateButton.getWidth() + gap);
            }
            this.addButton(this.presetButton, new FooterButtonListener());
        }

        this.configButton = null;
        if (DlcPathConfig.isConfigButtonShown())
        {
            int configX = left + this.modeButton.getWidth() + gap;
            if (this.updateButton != null)
            {
                configX += this.updateButton.getWidth() + gap;
            }
            if (this.presetButton != null)
            {
                configX += this.presetButton.getWidth() + gap;
            }
            int configWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.config")) + padding);
            this.configButton = new ButtonGeneric(configX, y, configWidth, 20, StringUtils.translate("dlc_manager.config"));
            this.addButton(this.configButton, new FooterButtonListener());
        }

        // 从右到左布局。
        int applyWidth = Math.max(70, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.apply")) + padding);
        int backWidth = Math.max(70, StringUtils.getStringWidth(this.getBackButtonLabel()) + padding);

        this.backButton = new ButtonGeneric(right - backWidth, y, backWidth, 20, this.getBackButtonLabel());
        this.addButton(this.backButton, new FooterButtonListener());

        this.applyButton = new ButtonGeneric(this.backButton.getX() - gap - applyWidth, y, applyWidth, 20, StringUtils.translate("dlc_manager.apply"));
        this.addButton(this.applyButton, new FooterButtonListener());

        this.serverButton = null;
        if (this.canShowServerButton())
        {
            int serverWidth = Math.max(80, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.manage")) + padding);
            int serverX = this.applyButton.getX() - gap - serverWidth;
            this.serverButton = new ButtonGeneric(serverX, y, serverWidth, 20, StringUtils.translate("dlc_manager.server.manage"));
            this.addButton(this.serverButton, new FooterButtonListener());
        }

        // leftSpanEnd is the right edge of the left group and rightStart the left edge of the
        // right group.
        int leftSpanEnd = this.modeButton.getX() + this.modeButton.getWidth();
        if (this.updateButton != null)
        {
            leftSpanEnd = Math.max(leftSpanEnd, this.updateButton.getX() + this.updateButton.getWidth());
        }
        if (this.presetButton != null)
        {
            leftSpanEnd = Math.max(leftSpanEnd, this.presetButton.getX() + this.presetButton.getWidth());
        }
        if (this.configButton != null)
        {
            leftSpanEnd = Math.max(leftSpanEnd, this.configButton.getX() + this.configButton.getWidth());
        }
        int rightStart = this.applyButton.getX();
        if (this.serverButton != null)
        {
            rightStart = Math.min(rightStart, this.serverButton.getX());
        }

        // If they come within the 2-pixel gap, the left group moves up to height - 52 and the
        // right group stays at height - 30; height 240 gives rows at 188 and 210.
        this.footerTwoRows = leftSpanEnd + gap > rightStart;
        if (this.footerTwoRows)
        {
            int row1Y = this.field_22790 - 52;
            int row2Y = this.field_22790 - 30;

            this.modeButton.setY(row1Y);
            if (this.updateButton != null)
            {
                this.updateButton.setY(row1Y);
            }
            if (this.presetButton != null)
            {
                this.presetButton.setY(row1Y);
            }
            if (this.configButton != null)
            {
                this.configButton.setY(row1Y);
            }
            if (this.serverButton != null)
            {
                this.serverButton.setY(row2Y);
            }
            this.applyButton.setY(row2Y);
            this.backButton.setY(row2Y);
        }

        // Mode availability then rewrites the mode and back labels. ensureFooterNoOverlap repeats
        // the split test with a 6-pixel gap, so a layout that passed above can still end on two
        // rows.
        this.updateModeAvailability();
        this.ensureFooterNoOverlap();
    }

    /**
     * Clears all derived state and rescans from disk. Toggles survive only through DlcRuntimeState
     * overrides, which are applied again to the new DlcItem objects below; the player's mode
     * choice is forgotten on every rebuild.
     */
    private void rebuildRows()
    {
        this.rows.clear();
        this.items.clear();
        this.allItems.clear();
        this.hasModItems = false;
        this.hasModChanges = false;
        this.userSelectedApplyMode = false;
        // Preset runtime state is reloaded when presets are on and cleared when they are off,
        // before any baseline or override is read.
        if (DlcPathConfig.isPresetFuncOn())
        {
            DlcPresetRuntimeState.reload();
        }
        else
        {
            DlcPresetRuntimeState.clearAll();
        }

        // Redirect rows appear only in the All view, above all scanned groups.
        if (this.activeFilter == null)
        {
            this.appendRedirectRows();
        }

        // Walks DlcType.values() rather than the map, so groups appear in enum order whatever
        // order the scanner's map has; missing or empty types are skipped.
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        for (DlcType type : DlcType.values())
        {
            // Without the tacz mod, TACZ pack items stay out of allItems too, so they are never
            // applied or counted as changes.
            if (type == DlcType.TACZ_PACK && !this.hasTaczMod)
            {
                continue;
            }
            List<DlcItem> typeItems = grouped.get(type);
            if (typeItems == null || typeItems.isEmpty())
            {
                continue;
            }
            if (type == DlcType.MOD)
            {
                this.hasModItems = true;
            }
            for (DlcItem item : typeItems)
            {
                // Every item of a listed type gets its baseline from the on-disk state and its
                // override before the filter and hidden checks, so change detection and Apply
                // cover items the list does not show.
                DlcRuntimeState.ensureBaseline(item.getId(), this.isEnabledInTargets(item));
                Boolean override = DlcRuntimeState.getOverride(item.getId());
                if (override != null)
                {
                    item.setEnabled(override);
                }
                this.allItems.add(item);
            }
            // Only the row building below honours the filter and the hidden flag.
            if (this.activeFilter != null && type != this.activeFilter)
            {
                continue;
            }
            List<DlcItem> visibleItems = typeItems.stream()
                    .filter(item -> !item.isHidden())
                    .toList();
            if (visibleItems.isEmpty())
            {
                continue;
            }
            // Type headers are shown only in the All view; a filtered view lists a single type.
            if (this.activeFilter == null)
            {
                this.rows.add(DlcListRow.groupHeader(type));
            }
            Map<String, List<DlcItem>> byPath = this.groupByRelativeFolder(visibleItems);
            // Items directly in a DLC root get a header only when the type also has items in
            // subfolders; otherwise they are listed with no path header.
            boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
            // Keys come in the TreeMap's sorted order, so __root__ lands after keys that start
            // with digits or capitals and before lowercase ones, e.g. Alpha, __root__, beta.
            for (Map.Entry<String, List<DlcItem>> entry : byPath.entrySet())
            {
                if ("__root__".equals(entry.getKey()))
                {
                    if (hasSubDir)
                    {
                        this.rows.add(DlcListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                    }
                }
                else
                {
                    this.rows.add(DlcListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                }
                for (DlcItem item : entry.getValue())
                {
                    // Repeats the baseline and override step on the same item object, then marks
                    // it dirty when it differs from its baseline.
                    DlcRuntimeState.ensureBaseline(item.getId(), this.isEnabledInTargets(item));
                    Boolean override = DlcRuntimeState.getOverride(item.getId());
                    if (override != null)
                    {
                        item.setEnabled(override);
                    }
                    item.setDirty(this.isItemModified(item));
                    this.rows.add(DlcListRow.item(item));
                    this.items.add(item);
                }
            }
        }
        // After the scan, the item index is refreshed from allItems, preset overrides are pushed
        // into the runtime, and the cached mod-change flag and the bulk button states are
        // recomputed.
        DlcRuntimeState.updateItemIndex(this.allItems);
        DlcPresetRuntimeState.applyOverridesToRuntime();
        this.hasModChanges = this.computeModReloadChanges();
        this.updateHeaderButtonsState();
    }

    private void appendRedirectRows()
    {
        // Collects redirect entries from every DLC root, then keeps the non-null, non-hidden ones
        // that are available for the language read from field_1883.
        List<DlcRedirectEntry> redirectEntries = new ArrayList<>();
        for (Path dlcRoot : DlcPathConfig.getDlcRoots())
        {
            redirectEntries.addAll(DlcRedirectLoader.load(dlcRoot));
        }
        if (redirectEntries.isEmpty())
        {
            return;
        }

        String lang = class_310.method_1551().field_1690.field_1883;
        List<DlcRedirectEntry> visible = redirectEntries.stream()
                .filter(entry -> entry != null && !entry.isHidden() && entry.isAvailableFor(lang))
                .toList();

        // 无可显示项时不渲染空标题。
        if (visible.isEmpty())
        {
            return;
        }

        this.rows.add(DlcListRow.redirectHeader(StringUtils.translate("dlc_manager.redirect.header")));
        for (DlcRedirectEntry entry : visible)
        {
            this.rows.add(DlcListRow.redirectItem(entry));
        }
    }

    private Map<String, List<DlcItem>> groupByRelativeFolder(List<DlcItem> items)
    {
        // The TreeMap keeps folder groups sorted by label; items inside a group keep their input
        // order.
        Map<String, List<DlcItem>> grouped = new TreeMap<>();
        for (DlcItem item : items)
        {
            String label = this.resolveGroupLabel(item);
            grouped.computeIfAbsent(label, key -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    private String resolveGroupLabel(DlcItem item)
    {
        // Example: root /g/dlc and source /g/dlc/packs/x.zip give packs/x.zip and the label packs;
        // source /g/dlc/x.zip has no slash and gives __root__. The first root containing the
        // source wins; a source outside every root is taken relative to the game directory.
        try
        {
            Path source = item.getSourcePath();
            String relative = null;
            for (Path dlcRoot : DlcPathConfig.getDlcRoots())
            {
                if (source.startsWith(dlcRoot))
                {
                    // Backslashes become slashes, so Windows paths group the same way as others.
                    relative = dlcRoot.relativize(source).toString().replace('\\', '/');
                    break;
                }
            }
            if (relative == null)
            {
                relative = DlcPaths.gameDir().relativize(source).toString().replace('\\', '/');
            }
            int lastSlash = relative.lastIndexOf('/');
            // A slash at index 0, or none at all, both file the item under the root.
            if (lastSlash <= 0)
            {
                return "__root__";
            }
            return relative.substring(0, lastSlash);
        }
        catch (Exception ignored)
        {
            return "__root__";
        }
    }

    private String resolvePathLabel(String raw)
    {
        // __root__ is only an internal key; here it is swapped for the translated root label.
        if ("__root__".equals(raw))
        {
            return StringUtils.translate("dlc_manager.group.root");
        }
        return raw;
    }

    private String getApplyModeLabel()
    {
        String modeName = StringUtils.translate(this.applyMode.getLabelKey());
        return StringUtils.translate("dlc_manager.apply_mode_label", modeName);
    }

    private String getFilterLabel(DlcType type)
    {
        // All is active when no filter is set, a type when it equals the filter; the active label
        // X is shown as [X].
        boolean active = (type == null && this.activeFilter == null)
                || (type != null && type == this.activeFilter);
        String base = type == null
                ? StringUtils.translate("dlc_manager.filter.all")
                : StringUtils.translate(type.getDisplayKey());
        return active ? "[" + base + "]" : base;
    }

    private void toggleApplyMode()
    {
        // While any mod or config item differs from its baseline, the mode is forced to
        // RESTART_ONLY and the click does nothing else.
        if (this.hasModChanges)
        {
            this.applyMode = ApplyMode.RESTART_ONLY;
            this.updateModeAvailability();
            return;
        }
        // Otherwise flips between the two modes and records the player's choice, which stops
        // updateModeAvailability from overriding it.
        this.applyMode = this.applyMode == ApplyMode.RESTART_ONLY ? ApplyMode.TRY_HOT_RELOAD : ApplyMode.RESTART_ONLY;
        this.userSelectedApplyMode = true;
        if (this.modeButton != null)
        {
            this.modeButton.setDisplayString(this.getApplyModeLabel());
        }
    }

    private void setFilter(DlcType type)
    {
        // Filter labels are refreshed first, then rows and list are rebuilt for the new filter.
        // The header, notice, remote and required buttons are moved rather than recreated, because
        // the bulk labels, and so their widths, depend on the filter.
        this.activeFilter = type;
        if (this.allFilterButton != null)
        {
            this.allFilterButton.setDisplayString(this.getFilterLabel(null));
        }
        if (this.modsFilterButton != null)
        {
            this.modsFilterButton.setDisplayString(this.getFilterLabel(DlcType.MOD));
        }
        if (this.taczFilterButton != null)
        {
            this.taczFilterButton.setDisplayString(this.getFilterLabel(DlcType.TACZ_PACK));
        }
        if (this.resourceFilterButton != null)
        {
            this.resourceFilterButton.setDisplayString(this.getFilterLabel(DlcType.RESOURCE_PACK));
        }
        if (this.dataFilterButton != null)
        {
            this.dataFilterButton.setDisplayString(this.getFilterLabel(DlcType.DATA_PACK));
        }
        if (this.otherFilterButton != null)
        {
            this.otherFilterButton.setDisplayString(this.getFilterLabel(DlcType.UNKNOWN));
        }
        this.rebuildRows();
        this.reCreateListWidget();
        this.updateListLayout();
        this.updateHeaderButtonsLayout();
        this.updateNoticeButtonLayout();
        this.updateRemoteButtonLayout();
        this.updateRequiredButtonLayout();
        // Mode and back labels are refreshed last, after rebuildRows has reset the player's mode
        // choice.
        this.updateModeAvailability();
    }

    private void applyChanges()
    {
        // applyNeeded compares wanted states with the disk; the two reload flags compare with
        // baselines; pending required changes and preset changes are read as well.
        boolean applyNeeded = this.computeApplyChanges();
        boolean modReloadNeeded = this.computeModReloadChanges();
        boolean otherReloadNeeded = this.computeNonModReloadChanges();
        boolean requiredPending = DlcRequiredRuntimeState.hasPendingChanges();
        boolean presetChanged = DlcPathConfig.isPresetFuncOn() && this.hasPresetChanges();
        // With nothing to write or reload, only preset status is synced; the player is then asked
        // about restarting for required changes, or sent back to the parent.
        if (!applyNeeded && !modReloadNeeded && !otherReloadNeeded)
        {
            if (presetChanged)
            {
                DlcPresetRuntimeState.syncStatusFromRuntime();
            }
            if (requiredPending)
            {
                this.field_22787.method_1507(new class_410(accepted ->
                {
                    if (accepted)
                    {
                        this.field_22787.method_1592();
                    }
                    else
                    {
                        this.field_22787.method_1507(this.parent);
                    }
                }, class_2561.method_43471("dlc_manager.title"), class_2561.method_43471("dlc_manager.required.restart_prompt"),
                        class_2561.method_43471("dlc_manager.restart_now"), class_2561.method_43471("dlc_manager.restart_later")));
            }
            else
            {
                this.field_22787.method_1507(this.parent);
            }
            return;
        }
        // DlcApplier gets allItems, so hidden and filtered-out items are written too; the resource
        // pack selection is then brought in line.
        if (applyNeeded)
        {
            DlcApplier.apply(this.allItems, this.applyMode);
            this.updateResourcePackSelection();
        }
        if (DlcPathConfig.isPresetFuncOn() && (presetChanged || applyNeeded))
        {
            DlcPresetRuntimeState.syncStatusFromRuntime();
        }
        // Any mod or config change picks the restart message; otherwise a non-mod change under hot
        // reload picks the reload prompt, and anything else the reopen-world message.
        // updateModeAvailability forces RESTART_ONLY whenever mods changed, so the restart message
        // pairs with the restart prompt.
        if (modReloadNeeded || otherReloadNeeded)
        {
            String message;
            if (modReloadNeeded)
            {
                message = "dlc_manager.message.restart";
            }
            else if (otherReloadNeeded && this.applyMode == ApplyMode.TRY_HOT_RELOAD)
            {
                message = "dlc_manager.message.reload_prompt";
            }
            else
            {
                message = "dlc_manager.message.reopen_world";
            }
            class_310 minecraft = class_310.method_1551();
            // Accepting calls method_1592; declining shows the parent, with the changes written
            // but not loaded.
            if (this.applyMode == ApplyMode.RESTART_ONLY)
            {
                minecraft.method_1507(new class_410(accepted ->
                {
                    if (accepted)
                    {
                        minecraft.method_1592();
                    }
                    else
                    {
                        minecraft.method_1507(this.parent);
                    }
                }, class_2561.method_43471("dlc_manager.title"), class_2561.method_43471(message),
                        class_2561.method_43471("dlc_manager.restart_now"), class_2561.method_43471("dlc_manager.restart_later")));
            }
            else if (this.applyMode == ApplyMode.TRY_HOT_RELOAD)
            {
                // Accepting starts the reload. Baselines are updated and the parent shown only
                // after the future completes, and execute runs that on the client thread, since
                // thenRun runs on whichever thread completes the future.
                minecraft.method_1507(new class_410(accepted ->
                {
                    if (accepted)
                    {
                        CompletableFuture<Void> future = this.tryReloadResources();
                        future.thenRun(() -> minecraft.execute(() ->
                        {
                            this.updateBaselineAfterReload();
                            minecraft.method_1507(this.parent);
                        }));
                    }
                    else
                    {
                        minecraft.method_1507(this.parent);
                    }
                }, class_2561.method_43471("dlc_manager.title"), class_2561.method_43471(message),
                        class_2561.method_43471("dlc_manager.reload_now"), class_2561.method_43471("dlc_manager.reload_later")));
            }
            else
            {
                // Any other mode gets a prompt whose answer is ignored; either way the parent is
                // shown.
                minecraft.method_1507(new class_410(accepted ->
                {
                    minecraft.method_1507(this.parent);
                }, class_2561.method_43471("dlc_manager.title"), class_2561.method_43471(message)));
            }
        }
        else if (requiredPending)
        {
            // Reached when items were written, no reload is needed and required changes are
            // pending; this is the same restart prompt as the early path.
            this.field_22787.method_1507(new class_410(accepted ->
            {
                if (accepted)
                {
                    this.field_22787.method_1592();
                }
                else
                {
                    this.field_22787.method_1507(this.parent);
                }
            }, class_2561.method_43471("dlc_manager.title"), class_2561.method_43471("dlc_manager.required.restart_prompt"),
                    class_2561.method_43471("dlc_manager.restart_now"), class_2561.method_43471("dlc_manager.restart_later")));
        }
        else
        {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * One listener type serves every footer button, told apart by identity against the fields at
     * click time. Before a child screen opens, the scroll position is remembered so it can be
     * restored when that screen returns here.
     */
    private class FooterButtonListener implements IButtonActionListener
    {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton)
        {
            if (button == DlcMaLiLibScreen.this.backButton)
            {
                DlcMaLiLibScreen.this.returnToMainMenu();
            }
            else if (button == DlcMaLiLibScreen.this.applyButton)
            {
                DlcMaLiLibScreen.this.applyChanges();
            }
            else if (button == DlcMaLiLibScreen.this.updateButton)
            {
                DlcMaLiLibScreen.this.rememberListScroll();
                DlcUpdateClient.openUpdateManager(DlcMaLiLibScreen.this);
            }
            else if (button == DlcMaLiLibScreen.this.presetButton)
            {
                DlcMaLiLibScreen.this.rememberListScroll();
                class_310.method_1551().method_1507(new DlcPresetManagerScreen(DlcMaLiLibScreen.this));
            }
            else if (button == DlcMaLiLibScreen.this.configButton)
            {
                DlcMaLiLibScreen.this.rememberListScroll();
                class_310.method_1551().method_1507(new DlcPathConfigScreen(DlcMaLiLibScreen.this));
            }
            else if (button == DlcMaLiLibScreen.this.serverButton)
            {
                DlcMaLiLibScreen.this.rememberListScroll();
                class_310.method_1551().method_1507(new DlcServerListScreen(DlcMaLiLibScreen.this));
            }
            else if (button == DlcMaLiLibScreen.this.modeButton)
            {
                DlcMaLiLibScreen.this.toggleApplyMode();
            }
        }
    }

    @Override
    public void drawContents(class_332 guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        // Draws the panel from y 16 down to the footer top: a translucent fill with alpha 0xCC,
        // border strips on the top, left and right and above the footer, a divider 22 pixels down,
        // a footer line, and a 120-pixel accent on the top edge. Colours are ARGB.
        int panelLeft = 16;
        int panelRight = this.field_22789 - 16;
        int panelTop = 16;
        int headerHeight = 22;
        int panelBottom = this.field_22790 - 16;
        int footerTop = this.getFooterTop();
        int footerHeight = Math.max(0, panelBottom - footerTop);

        int panelColor = 0xCC0F1114;
        int borderColor = 0xFF2A2F36;
        int headerColor = 0xFF1D2229;
        int footerColor = 0xFF1D2229;
        int accentColor = 0xFF4C84FF;

        guiGraphics.method_25294(panelLeft, panelTop, panelRight, footerTop, panelColor);
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, borderColor);
        guiGraphics.method_25294(panelLeft, footerTop - 1, panelRight, footerTop, borderColor);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, footerTop, borderColor);
        guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, footerTop, borderColor);

        guiGraphics.method_25294(panelLeft, panelTop + headerHeight, panelRight, panelTop + headerHeight + 1, headerColor);
        guiGraphics.method_25294(panelLeft, footerTop, panelRight, footerTop + 1, footerColor);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 120, panelTop + 2, accentColor);

        // The base class draws the list and buttons over this background, then the title is drawn.
        super.drawContents(guiGraphics, mouseX, mouseY, partialTick);
        this.drawTitle(guiGraphics, mouseX, mouseY, partialTick);
        // Recomputed every frame; the back label goes through computeApplyChanges, which checks
        // files on disk for every item.
        this.updateModeAvailability();
        this.updateHeaderButtonsState();
    }

    private int getFooterTop()
    {
        // The default footer top is 16 pixels (one row) or 38 (two rows) above the panel bottom,
        // then raised to 2 pixels above the highest footer button. Height 240 gives a panel bottom
        // of 224 and a default of 208; one row at 210 also gives 208; two rows at 188 give 186.
        int panelBottom = this.field_22790 - 16;
        int footerTop = panelBottom - (this.footerTwoRows ? 38 : 16);
        int buttonTop = Integer.MAX_VALUE;
        if (this.modeButton != null)
        {
            buttonTop = Math.min(buttonTop, this.modeButton.getY());
        }
        if (this.updateButton != null)
        {
            buttonTop = Math.min(buttonTop, this.updateButton.getY());
        }
        if (this.configButton != null)
        {
            buttonTop = Math.min(buttonTop, this.configButton.getY());
        }
        if (this.serverButton != null)
        {
            buttonTop = Math.min(buttonTop, this.serverButton.getY());
        }
        if (this.presetButton != null)
        {
            buttonTop = Math.min(buttonTop, this.presetButton.getY());
        }
        if (this.applyButton != null)
        {
            buttonTop = Math.min(buttonTop, this.applyButton.getY());
        }
        if (this.backButton != null)
        {
            buttonTop = Math.min(buttonTop, this.backButton.getY());
        }
        if (buttonTop != Integer.MAX_VALUE)
        {
            footerTop = Math.min(footerTop, buttonTop - 2);
        }
        return footerTop;
    }

    protected void drawTitle(class_332 guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        int titleY = 6;
        guiGraphics.method_51433(this.textRenderer, this.getTitleString(), 18, titleY, 0xFFFFFF, false);
    }

    private int getListTop()
    {
        // Always 42: 16 + 22 + 20 - 8, less another 8.
        int panelTop = 16;
        int headerHeight = 22;
        int filterHeight = 20;
        int base = panelTop + headerHeight + filterHeight - 8;
        return base - 8;
    }

    private void updateModeAvailability()
    {
        // A mod or config change forces RESTART_ONLY, clears the player's choice and disables the
        // mode button. A non-mod change alone selects TRY_HOT_RELOAD unless the player chose a
        // mode. With no change it falls back to RESTART_ONLY unless the player chose. Toggling
        // only a resource pack therefore switches the label to hot reload.
        boolean modChanges = this.computeModReloadChanges();
        boolean otherChanges = this.computeNonModReloadChanges();
        this.hasModChanges = modChanges;
        if (modChanges)
        {
            this.applyMode = ApplyMode.RESTART_ONLY;
            this.userSelectedApplyMode = false;
        }
        else if (otherChanges)
        {
            if (!this.userSelectedApplyMode)
            {
                this.applyMode = ApplyMode.TRY_HOT_RELOAD;
            }
        }
        else if (!this.userSelectedApplyMode)
        {
            this.applyMode = ApplyMode.RESTART_ONLY;
        }
        if (this.modeButton != null)
        {
            this.modeButton.setEnabled(!modChanges);
            this.modeButton.setDisplayString(this.getApplyModeLabel());
        }
        // The back label depends on pending changes, so it is refreshed here too.
        this.updateBackButtonLabel();
    }

    private String getBackButtonLabel()
    {
        // Compares wanted states with the disk rather than with baselines, and also counts changed
        // presets.
        boolean hasChanges = this.computeApplyChanges() || this.hasPresetChanges();
        return hasChanges
                ? StringUtils.translate("dlc_manager.back_discard")
                : StringUtils.translate("dlc_manager.back");
    }

    private void updateBackButtonLabel()
    {
        if (this.backButton == null)
        {
            return;
        }
        this.backButton.setDisplayString(this.getBackButtonLabel());
        this.backButton.setEnabled(true);
    }

    private boolean computeModReloadChanges()
    {
        // Mod and config-type items are the ones needing a restart; true on the first whose
        // enabled flag differs from its baseline. computeNonModReloadChanges checks exactly the
        // remaining items.
        for (DlcItem item : this.allItems)
        {
            if (item.getType() != DlcType.MOD && !DlcConfigDlcSupport.isConfigType(item))
            {
                continue;
            }
            if (DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled()))
            {
                return true;
            }
        }
        return false;
    }

    private boolean computeNonModReloadChanges()
    {
        for (DlcItem item : this.allItems)
        {
            if (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item))
            {
                continue;
            }
            if (DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled()))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isEnabledInTargets(DlcItem item)
    {
        // Decides whether an item is currently applied. A recorded enabled state with targets
        // wins: true if at least one non-blank target path exists. Without one, the item's type
        // decides.
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        if (state != null && state.enabled && state.appliedTargets != null && !state.appliedTargets.isEmpty())
        {
            boolean anyExists = false;
            for (String raw : state.appliedTargets)
            {
                if (raw == null || raw.isBlank())
                {
                    continue;
                }
                if (Files.exists(this.resolveStatePath(raw)))
                {
                    anyExists = true;
                    break;
                }
            }
            return anyExists;
        }
        String name = item.getSourcePath().getFileName().toString();
        // UNKNOWN items use their own applied target; a directory target is checked for an entry
        // named after the source. Config-type items count as applied when a backup exists for the
        // target rather than when the file does.
        if (item.getType() == DlcType.UNKNOWN)
        {
            Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
            if (target == null)
            {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, item.getSourcePath());
            if (dirTarget)
            {
                Path resolved = target.resolve(name);
                if (item.isConfigType())
                {
                    return DlcConfigDlcSupport.hasBackupForTarget(resolved);
                }
                return Files.exists(resolved);
            }
            if (item.isConfigType())
            {
                return DlcConfigDlcSupport.hasBackupForTarget(target);
            }
            return Files.exists(target);
        }
        // Other types check fixed folders: the mods folder, the TACZ folder, or every datapack
        // root. Resource packs skip the folders and look at the pack selection.
        List<Path> targetDirs = switch (item.getType())
        {
            case MOD -> List.of(DlcPaths.modsDir());
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case RESOURCE_PACK -> List.of();
            default -> List.of();
        };
        if (item.getType() == DlcType.RESOURCE_PACK)
        {
            return this.isResourcePackSelected(name);
        }
        if (targetDirs.isEmpty())
        {
            return false;
        }
        // A datapack counts as applied only when the file is present in every datapack root; one
        // missing copy gives false, and so does having no roots.
        for (Path dir : targetDirs)
        {
            if (!Files.exists(dir.resolve(name)))
            {
                return false;
            }
        }
        return true;
    }

    private Path resolveStatePath(String raw)
    {
        // When resolveAgainstGameDir returns null, the fixed name __invalid_path__ under the game
        // directory is returned, so the caller's Files.exists always gets a path.
        Path path = DlcPaths.resolveAgainstGameDir(raw);
        if (path != null)
        {
            return path;
        }
        return DlcPaths.gameDir().resolve("__invalid_path__");
    }

    private boolean isResourcePackSelected(String fileName)
    {
        // Looks the file name up as a pack id and checks whether method_29210 contains it; any
        // throwable gives false.
        try
        {
            class_310 minecraft = class_310.method_1551();
            class_3283 repo = minecraft.method_1520();
            String packId = this.resolvePackId(repo, fileName);
            if (packId == null)
            {
                return false;
            }
            return repo.method_29210().contains(packId);
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private boolean isItemModified(DlcItem item)
    {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    public static String getPendingSuffix(DlcItem item)
    {
        // Empty for unchanged items, the restart text for mod and config items, the reload text
        // for the rest, the same split as the two reload checks.
        if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled()))
        {
            return "";
        }
        if (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item))
        {
            return StringUtils.translate("dlc_manager.pending.restart");
        }
        return StringUtils.translate("dlc_manager.pending.reload");
    }

    private boolean computeApplyChanges()
    {
        // True if any item's wanted state differs from the disk, hidden and filtered-out items
        // included; this decides whether Apply writes anything.
        for (DlcItem item : this.allItems)
        {
            boolean current = this.isEnabledInTargets(item);
            if (item.isEnabled() != current)
            {
                return true;
            }
        }
        return false;
    }

    private void updateListLayout()
    {
        // Moves and resizes the existing widget to the current header and footer, initialises it
        // again, then restores any remembered scroll once the rows are in place.
        this.setListPosition(18, this.getListTop());
        if (this.getListWidget() != null)
        {
            this.getListWidget().setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.getListWidget().initGui();
        }
        this.restoreListScroll();
    }

    /**
     * Syncs after overrides change without rescanning: overrides go back onto every item, dirty
     * flags are refreshed on the listed ones, then the bulk states, mode and list layout are
     * updated.
     */
    void refreshAfterStateChange()
    {
        for (DlcItem item : this.allItems)
        {
            if (item == null)
            {
                continue;
            }
            Boolean override = DlcRuntimeState.getOverride(item.getId());
            if (override != null)
            {
                item.setEnabled(override);
            }
        }
        for (DlcItem item : this.items)
        {
            if (item == null)
            {
                continue;
            }
            item.setDirty(this.isItemModified(item));
        }
        this.updateHeaderButtonsState();
        this.updateModeAvailability();
        this.updateListLayout();
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height)
    {
        // The base handling runs first; recording the size afterwards stops the render check from
        // laying everything out a second time.
        super.method_25410(minecraft, width, height);
        this.lastWidth = width;
        this.lastHeight = height;
        this.refreshLayoutForResize();
    }

    private void refreshLayoutForResize()
    {
        // Throws away every button and recreates them in initGui's order, since later header
        // buttons measure earlier ones; rows are not rebuilt.
        this.clearButtons();
        this.addHeaderButtons();
        this.addNoticeButton();
        this.addRemoteButton();
        this.addRequiredButton();
        this.addFilterButtons();
        this.addFooterButtons();
        this.updateListLayout();
    }

    private void ensureFooterNoOverlap()
    {
        // Second pass with a 6-pixel minimum instead of 2. A left group ending at 180 with apply
        // at 184 passes the first test (182 is not above 184) but fails here, so the footer splits
        // and footerTwoRows is set. This pass can only add a split, never undo one.
        int minGap = 6;
        int leftEnd = this.modeButton.getX() + this.modeButton.getWidth();
        if (this.updateButton != null)
        {
            leftEnd = Math.max(leftEnd, this.updateButton.getX() + this.updateButton.getWidth());
        }
        if (this.presetButton != null)
        {
            leftEnd = Math.max(leftEnd, this.presetButton.getX() + this.presetButton.getWidth());
        }
        if (this.configButton != null)
        {
            leftEnd = Math.max(leftEnd, this.configButton.getX() + this.configButton.getWidth());
        }
        int rightStart = this.applyButton.getX();
        if (this.serverButton != null)
        {
            rightStart = Math.min(rightStart, this.serverButton.getX());
        }
        if (rightStart - leftEnd < minGap)
        {
            int row1Y = this.field_22790 - 52;
            int row2Y = this.field_22790 - 30;
            this.modeButton.setY(row1Y);
            if (this.updateButton != null)
            {
                this.updateButton.setY(row1Y);
            }
            if (this.presetButton != null)
            {
                this.presetButton.setY(row1Y);
            }
            if (this.configButton != null)
            {
                this.configButton.setY(row1Y);
            }
            if (this.serverButton != null)
            {
                this.serverButton.setY(row2Y);
            }
            this.applyButton.setY(row2Y);
            this.backButton.setY(row2Y);
            this.footerTwoRows = true;
        }
    }

    private CompletableFuture<Void> tryReloadResources()
    {
        class_310 minecraft = class_310.method_1551();
        try
        {
            // Shows a start toast, starts the reload through method_1521, and queues a done toast
            // on the client thread for when it completes. If anything throws, an already completed
            // future is returned, so the caller's follow-up runs at once.
            class_370.method_1990(minecraft.method_1566(), class_370.class_9037.field_47588,
                    class_2561.method_43471("dlc_manager.toast.reload_title"),
                    class_2561.method_43471("dlc_manager.toast.reload_start"));
            CompletableFuture<Void> future = minecraft.method_1521();
            future.thenRun(() -> minecraft.execute(() ->
                    class_370.method_1990(minecraft.method_1566(), class_370.class_9037.field_47588,
                            class_2561.method_43471("dlc_manager.toast.reload_title"),
                            class_2561.method_43471("dlc_manager.toast.reload_done"))));
            return future;
        }
        catch (Throwable e)
        {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Every non-mod item gets a new baseline, hidden and filtered-out ones too, since Apply wrote
     * them all.
     */
    private void updateBaselineAfterReload()
    {
        for (DlcItem item : this.allItems)
        {
            if (item.getType() == DlcType.MOD)
            {
                continue;
            }
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
        }
    }

    private void updateResourcePackSelection()
    {
        class_310 minecraft = class_310.method_1551();
        class_3283 repo = minecraft.method_1520();
        try
        {
            repo.method_14445();
            // Starts from the current selection, so packs not managed here are kept, then adds
            // enabled DLC packs and removes disabled ones by their resolved id.
            Set<String> selected = new LinkedHashSet<>(repo.method_29210());
            for (DlcItem item : this.allItems)
            {
                if (item.getType() != DlcType.RESOURCE_PACK)
                {
                    continue;
                }
                String fileName = item.getSourcePath().getFileName().toString();
                String packId = this.resolvePackId(repo, fileName);
                // An enabled pack with no id is copied from its source into the folder from
                // method_1479 under the same file name, and method_14445 is called again before
                // the retried lookup; if there is still no id, the pack is skipped.
                if (item.isEnabled() && packId == null)
                {
                    Path target = minecraft.method_1479().resolve(fileName);
                    this.copyRecursive(item.getSourcePath(), target);
                    repo.method_14445();
                    packId = this.resolvePackId(repo, fileName);
                }
                if (packId == null)
                {
                    continue;
                }
                if (item.isEnabled())
                {
                    selected.add(packId);
                }
                else
                {
                    selected.remove(packId);
                }
            }
            // The new selection goes to the repository and, as a fresh list, into field_1887
            // before method_1640 is called; any throwable along the way ends the update silently.
            repo.method_14447(selected);
            minecraft.field_1690.field_1887 = new ArrayList<>(selected);
            minecraft.field_1690.method_1640();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Match order: "file/<name>", then the bare name, then the first id ending with "/<name>".
     */
    private String resolvePackId(class_3283 repo, String fileName)
    {
        String fileId = "file/" + fileName;
        if (repo.method_29207(fileId))
        {
            return fileId;
        }
        if (repo.method_29207(fileName))
        {
            return fileName;
        }
        for (String id : repo.method_29206())
        {
            // The match includes the slash, so x.zip does not match an id ending in ax.zip.
            if (id.endsWith("/" + fileName))
            {
                return id;
            }
        }
        return null;
    }

    private void copyRecursive(Path source, Path target) throws IOException
    {
        // A directory is mirrored, with each subdirectory created under the target before its
        // files are copied; a single file gets its parent folders first. Existing files are
        // overwritten, and I/O errors reach the caller.
        if (Files.isDirectory(source))
        {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                {
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    Path relative = source.relativize(file);
                    Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        else
        {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private class FilterButtonListener implements IButtonActionListener
    {
        /**
         * Type shown by this button; null selects All.
         */
        private final DlcType filter;

        private FilterButtonListener(DlcType filter)
        {
            this.filter = filter;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton)
        {
            DlcMaLiLibScreen.this.setFilter(this.filter);
        }
    }

    private class NoticeButtonListener implements IButtonActionListener
    {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton)
        {
            DlcMaLiLibScreen.this.rememberListScroll();
            DlcNoticeManager.forceShow(DlcMaLiLibScreen.this);
        }
    }

    private class RemoteButtonListener implements IButtonActionListener
    {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton)
        {
            // The missing entries are collected again at click time; if none remain, nothing
            // opens.
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (missing.isEmpty())
            {
                return;
            }
            DlcMaLiLibScreen.this.rememberListScroll();
            class_310.method_1551().method_1507(new DlcRemoteDownloadScreen(DlcMaLiLibScreen.this, missing));
        }
    }

    private class RequiredButtonListener implements IButtonActionListener
    {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton)
        {
            DlcMaLiLibScreen.this.rememberListScroll();
            class_310.method_1551().method_1507(new DlcRequiredManagerScreen(DlcMaLiLibScreen.this));
        }
    }

    private class HeaderButtonListener implements IButtonActionListener
    {
        /**
         * True for Enable-all, false for Disable-all. The confirm message names the filtered type
         * when a filter is active.
         */
        private final boolean enable;

        private HeaderButtonListener(boolean enable)
        {
            this.enable = enable;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton)
        {
            class_2561 message = DlcMaLiLibScreen.this.getHeaderConfirmMessage(this.enable);
            DlcMaLiLibScreen.this.rememberListScroll();
            class_310.method_1551().method_1507(new class_410(accepted ->
            {
                // This screen is shown again first, whatever the answer; only after that are the
                // action items read.
                class_310.method_1551().method_1507(DlcMaLiLibScreen.this);
                if (!accepted)
                {
                    return;
                }
                List<DlcItem> actionItems = DlcMaLiLibScreen.this.getActionItems();
                if (this.enable)
                {
                    // Enable targets are items that allow bulk enable, have no missing
                    // dependencies and are still off; if none qualify, nothing happens.
                    List<DlcItem> targets = actionItems.stream()
                            .filter(item -> item.isAllowEnableByAll()
                                    && !DlcRuntimeState.hasMissingDependencies(item)
                                    && !item.isEnabled())
                            .toList();
                    if (!targets.isEmpty())
                    {
                        class_2561 scopeLabel = DlcMaLiLibScreen.this.activeFilter == null
                                ? class_2561.method_43471("dlc_manager.scope.all")
                                : class_2561.method_43471("dlc_manager.scope.group");
                        DlcMaLiLibScreen.this.handleBatchEnable(targets, scopeLabel);
                    }
                }
                else
                {
                    // Everything collectDependentsRecursive returns for each action item is turned
                    // off; only the mode is refreshed here, and the bulk states catch up on the
                    // next frame.
                    DlcMaLiLibScreen.this.disableItemsWithDependents(actionItems);
                    DlcMaLiLibScreen.this.updateModeAvailability();
                }
            }, class_2561.method_43471("dlc_manager.title"), message, class_2561.method_43471("dlc_manager.confirm_yes"),
                    class_2561.method_43471("dlc_manager.confirm_no")));
        }
    }

    private void updateHeaderButtonsState()
    {
        if (this.disableAllButton == null)
        {
            return;
        }
        // Gathers three facts: whether any item is on, whether any item is eligible for bulk
        // enable, and whether every eligible item is on. The loop stops once some item is on and
        // some eligible item is off, since nothing later can change the result.
        List<DlcItem> actionItems = this.getActionItems();
        boolean any = !actionItems.isEmpty();
        boolean anyEligible = false;
        boolean allEligibleEnabled = true;
        boolean allDisabled = true;
        for (DlcItem item : actionItems)
        {
            if (item.isEnabled())
            {
                allDisabled = false;
            }
            if (item.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item))
            {
                anyEligible = true;
                if (!item.isEnabled())
                {
                    allEligibleEnabled = false;
                }
            }
            if (!allDisabled && !allEligibleEnabled && anyEligible)
            {
                break;
            }
        }

        HeaderLabels labels = this.getHeaderLabels();
        if (!any)
        {
            if (this.enableAllButton != null)
            {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
            this.disableAllButton.setEnabled(false);
            this.disableAllButton.setDisplayString(labels.disableLabel);
            return;
        }

        // Enable-all is disabled with its normal label when nothing is eligible, disabled with the
        // done label when every eligible item is on, and active otherwise. Disable-all shows its
        // done label once every action item is off.
        if (this.enableAllButton != null)
        {
            if (!anyEligible)
            {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
            else if (allEligibleEnabled)
            {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableDone);
            }
            else
            {
                this.enableAllButton.setEnabled(true);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
        }

        if (allDisabled)
        {
            this.disableAllButton.setEnabled(false);
            this.disableAllButton.setDisplayString(labels.disableDone);
        }
        else
        {
            this.disableAllButton.setEnabled(true);
            this.disableAllButton.setDisplayString(labels.disableLabel);
        }
    }

    private List<DlcItem> getActionItems()
    {
        // Drawn from allItems, so bulk actions reach hidden items; the All view returns a mutable
        // copy, a filtered view an unmodifiable list.
        if (this.activeFilter == null)
        {
            return new ArrayList<>(this.allItems);
        }
        return this.allItems.stream()
                .filter(item -> item.getType() == this.activeFilter)
                .toList();
    }

    private void updateHeaderButtonsLayout()
    {
        // Same geometry as addHeaderButtons, applied to the existing buttons; it never creates an
        // enable button that was not created before.
        if (this.disableAllButton == null)
        {
            return;
        }
        HeaderLabels labels = this.getHeaderLabels();
        boolean showEnable = DlcPathConfig.isEnableAllButtonShown();
        int right = this.field_22789 - 18;
        int y = 0;
        int h = 12;
        int gap = 6;
        int enableWidth = Math.max(60, this.maxTextWidth(labels.enableLabel, labels.enableDone) + 4);
        int disableWidth = Math.max(60, this.maxTextWidth(labels.disableLabel, labels.disableDone) + 4);
        int disableX = right - disableWidth;
        int enableX = disableX - gap - enableWidth;
        if (showEnable)
        {
            if (enableX < 18)
            {
                enableX = 18;
                disableX = enableX + enableWidth + gap;
            }
        }
        else
        {
            enableX = -1000;
        }

        if (this.enableAllButton != null)
        {
            this.enableAllButton.setX(enableX);
            this.enableAllButton.setY(y);
            this.enableAllButton.setWidth(enableWidth);
            this.enableAllButton.setHeight(h);
        }

        this.disableAllButton.setX(disableX);
        this.disableAllButton.setY(y);
        this.disableAllButton.setWidth(disableWidth);
        this.disableAllButton.setHeight(h);
    }

    private void updateNoticeButtonLayout()
    {
        // Repeats addNoticeButton's placement on the existing button, since the bulk buttons
        // change width with the filter.
        if (this.noticeButton == null)
        {
            return;
        }
        String label = StringUtils.translate("dlc_manager.notice");
        int buttonWidth = Math.max(36, this.textRenderer.method_1727(label) + 8);
        int buttonHeight = 12;
        int titleWidth = this.textRenderer.method_1727(this.getTitleString());
        int x = 18 + titleWidth + 6;
        int y = 1;
        int rightLimit = this.field_22789 - 18;
        if (this.enableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        }
        else if (this.disableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit)
        {
            x = rightLimit - buttonWidth;
        }
        if (x < 18)
        {
            x = 18;
        }
        this.noticeButton.setX(x);
        this.noticeButton.setY(y);
        this.noticeButton.setWidth(buttonWidth);
        this.noticeButton.setHeight(buttonHeight);
    }

    private void updateRemoteButtonLayout()
    {
        // Must run after updateNoticeButtonLayout, because it starts from the notice button's new
        // position.
        if (this.remoteButton == null)
        {
            return;
        }
        String label = StringUtils.translate("dlc_manager.remote.complete");
        int buttonWidth = Math.max(50, this.textRenderer.method_1727(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.method_1727(this.getTitleString()) + 6;
        int y = 1;
        if (this.noticeButton != null)
        {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.field_22789 - 18;
        if (this.enableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        }
        else if (this.disableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (x + buttonWidth > rightLimit)
        {
            x = rightLimit - buttonWidth;
        }
        if (x < 18)
        {
            x = 18;
        }
        this.remoteButton.setX(x);
        this.remoteButton.setY(y);
        this.remoteButton.setWidth(buttonWidth);
        this.remoteButton.setHeight(buttonHeight);
    }

    private void updateRequiredButtonLayout()
    {
        // Uses the same room check as addRequiredButton; showing the button again enables it and
        // restores its label, place and size.
        if (this.requiredButton == null)
        {
            return;
        }
        String label = StringUtils.translate("dlc_manager.required.manage_button");
        int buttonWidth = Math.max(50, this.textRenderer.method_1727(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.method_1727(this.getTitleString()) + 6;
        int y = 1;
        if (this.remoteButton != null)
        {
            x = this.remoteButton.getX() + this.remoteButton.getWidth() + 4;
        }
        else if (this.noticeButton != null)
        {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }
        int rightLimit = this.field_22789 - 18;
        if (this.enableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        }
        else if (this.disableAllButton != null)
        {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }
        if (rightLimit - x < buttonWidth)
        {
            // 空间不足时隐藏按钮。
            this.requiredButton.setEnabled(false);
            this.requiredButton.setX(-9999);
            this.requiredButton.setY(-9999);
            this.requiredButton.setWidth(0);
            this.requiredButton.setHeight(0);
            return;
        }
        this.requiredButton.setEnabled(true);
        this.requiredButton.setDisplayString(label);
        this.requiredButton.setX(x);
        this.requiredButton.setY(y);
        this.requiredButton.setWidth(buttonWidth);
        this.requiredButton.setHeight(buttonHeight);
    }

    private class_2561 getHeaderConfirmMessage(boolean enable)
    {
        if (this.activeFilter == null)
        {
            String key = enable ? "dlc_manager.confirm.enable_all" : "dlc_manager.confirm.disable_all";
            return class_2561.method_43471(key);
        }
        String key = enable ? "dlc_manager.confirm.enable_all_type" : "dlc_manager.confirm.disable_all_type";
        // With a filter, the type's translated display name is passed into the typed message.
        return class_2561.method_43469(key, class_2561.method_43471(this.activeFilter.getDisplayKey()));
    }

    private void handleBatchEnable(List<DlcItem> targets, class_2561 scopeLabel)
    {
        // Conflicts are checked first. When there are any, the player may skip the conflicting
        // items with their dependents and continue with the rest; if none are left, only the mode
        // is refreshed.
        DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
        if (!conflicts.getLines().isEmpty())
        {
            List<DlcItem> filteredTargets = this.filterConflictTargets(targets, conflicts);
            this.showBatchConflictSkipPrompt(conflicts.getLines(), () ->
            {
                if (filteredTargets.isEmpty())
                {
                    this.updateModeAvailability();
                    return;
                }
                this.continueBatchEnable(filteredTargets, scopeLabel);
            });
            return;
        }
        this.continueBatchEnable(targets, scopeLabel);
    }

    private void continueBatchEnable(List<DlcItem> targets, class_2561 scopeLabel)
    {
        if (targets == null || targets.isEmpty())
        {
            this.updateModeAvailability();
            return;
        }

        // Missing dependencies hand everything to the dependency prompt, which finishes the job
        // itself. Next, items with an alarm need one confirmation that covers them all; with none,
        // every target is enabled at once.
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        if (!deps.getLines().isEmpty())
        {
            this.showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }

        List<DlcItem> alarmItems = targets.stream()
                .filter(DlcItem::isAlarm)
                .toList();
        if (!alarmItems.isEmpty())
        {
            this.rememberListScroll();
            String tip = this.buildBatchAlarmTip(alarmItems);
            // The targets are enabled only from the alarm screen's callback.
            class_310.method_1551().method_1507(new DlcAlarmConfirmScreen(this, tip, () ->
            {
                this.enableItems(targets, true);
                this.refreshAfterStateChange();
            }));
            return;
        }

        this.enableItems(targets, true);
        this.refreshAfterStateChange();
    }

    /**
     * Drops every target whose identifier appears on either side of a conflict line, and every
     * target that depends on a dropped one, directly or through others. Targets without an
     * identifier are otherwise kept. If no target has an identifier, an empty list is returned.
     */
    private List<DlcItem> filterConflictTargets(List<DlcItem> targets, DlcRuntimeState.ConflictBatchResult conflicts)
    {
        if (targets == null || targets.isEmpty())
        {
            return List.of();
        }
        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets)
        {
            if (item == null || item.getIdentifier() == null || item.getIdentifier().isBlank())
            {
                continue;
            }
            targetIds.add(item.getIdentifier());
        }
        if (targetIds.isEmpty())
        {
            return List.of();
        }
        if (conflicts == null || conflicts.getLines().isEmpty())
        {
            return targets;
        }
        // Example: targets A, B and C with identifiers a, b and c, and one conflict line a against
        // x, give skipped {a}; if C depends on A, the dependent step adds c, leaving only B.
        Set<String> skipped = new HashSet<>();
        for (DlcRuntimeState.ConflictLine line : conflicts.getLines())
        {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && targetIds.contains(left))
            {
                skipped.add(left);
            }
            if (right != null && targetIds.contains(right))
            {
                skipped.add(right);
            }
        }
        if (skipped.isEmpty())
        {
            return targets;
        }
        for (DlcItem item : targets)
        {
            if (item != null && skipped.contains(item.getIdentifier()))
            {
                // Only the dependents of items skipped directly are added, taken from
                // collectDependentsRecursive.
                DlcRuntimeState.collectDependentsRecursive(item).forEach(dependent -> skipped.add(dependent.getIdentifier()));
            }
        }
        return targets.stream()
                .filter(item -> item != null && (item.getIdentifier() == null || !skipped.contains(item.getIdentifier())))
                .toList();
    }

    private void showBatchConflictSkipPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm)
    {
        // One line per conflict using display names, under a title styled with
        // class_124.field_1079. Either answer shows this screen again first; only accepting runs
        // the continuation.
        List<class_2561> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines)
        {
            components.add(this.buildConflictLine(DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        class_2561 message = this.joinLines(components);
        class_2561 title = class_2561.method_43471("dlc_manager.batch.conflicts_title").method_27692(class_124.field_1079);
        this.rememberListScroll();
        class_310.method_1551().method_1507(new class_410(accepted ->
        {
            class_310.method_1551().method_1507(this);
            if (!accepted)
            {
                return;
            }
            if (onSkipConfirm != null)
            {
                onSkipConfirm.run();
            }
        }, title, message,
                class_2561.method_43471("dlc_manager.batch.conflicts_skip_enable"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private String buildBatchAlarmTip(List<DlcItem> alarmItems)
    {
        if (alarmItems == null || alarmItems.isEmpty())
        {
            return "";
        }
        // Example: item A with tip T and item B without one give A, newline, T, a blank line, then
        // B. Null items are skipped without a separator.
        StringBuilder sb = new StringBuilder();
        String lang = class_310.method_1551().field_1690.field_1883;
        for (DlcItem item : alarmItems)
        {
            if (item == null)
            {
                continue;
            }
            if (sb.length() > 0)
            {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = this.resolveAlarmTip(item, lang);
            if (tip != null && !tip.isBlank())
            {
                sb.append("\n").append(tip);
            }
        }
        return sb.toString();
    }

    private String resolveAlarmTip(DlcItem item, String lang)
    {
        // Tooltip lookup order: the game language, then en_us, then the first value the tooltip
        // map yields, else an empty string.
        if (item == null || item.getTooltips().isEmpty())
        {
            return "";
        }
        if (item.getTooltips().containsKey(lang))
        {
            return item.getTooltips().get(lang);
        }
        if (item.getTooltips().containsKey("en_us"))
        {
            return item.getTooltips().get("en_us");
        }
        return item.getTooltips().values().stream().findFirst().orElse("");
    }

    private void enableItems(Collection<DlcItem> items, boolean enabled)
    {
        if (items == null || items.isEmpty())
        {
            return;
        }
        // Sets both the item's flag and the runtime override, so the choice survives rebuildRows
        // creating new items.
        for (DlcItem item : items)
        {
            if (item == null)
            {
                continue;
            }
            item.setEnabled(enabled);
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    private void disableItemsWithDependents(Collection<DlcItem> items)
    {
        if (items == null || items.isEmpty())
        {
            return;
        }
        // The LinkedHashSet drops duplicates when items share dependents; hidden dependencies are
        // then gathered for the whole set and turned off too.
        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>();
        for (DlcItem item : items)
        {
            if (item == null)
            {
                continue;
            }
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item));
        }
        this.enableItems(toDisable, false);
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        this.enableItems(hiddenDeps, false);
    }

    private void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines)
    {
        // Like the skip prompt, but with a single button and no continuation.
        List<class_2561> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines)
        {
            components.add(this.buildConflictLine(DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        class_2561 message = this.joinLines(components);
        class_2561 title = class_2561.method_43471("dlc_manager.batch.conflicts_title").method_27692(class_124.field_1079);
        this.rememberListScroll();
        class_310.method_1551().method_1507(new DlcSingleButtonScreen(this, title, message,
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines,
                                           List<DlcItem> depsToEnable,
                                           List<DlcItem> targets,
                                           class_2561 scopeLabel)
    {
        // One line per item and missing dependency; the accept button label includes the scope.
        List<class_2561> components = new ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines)
        {
            components.add(class_2561.method_43469("dlc_manager.batch.dependencies_line",
                    DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(line.getItemName())),
                    DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName()))));
        }
        class_2561 message = this.joinLines(components);
        class_2561 title = class_2561.method_43471("dlc_manager.batch.dependencies_title");
        class_2561 enableLabel = class_2561.method_43469("dlc_manager.batch.enable_deps", scopeLabel);
        this.rememberListScroll();
        class_310.method_1551().method_1507(new class_410(accepted ->
        {
            class_310.method_1551().method_1507(this);
            if (!accepted)
            {
                return;
            }
            // Dependencies come first in the plan, targets after.
            ArrayList<DlcItem> planned = new ArrayList<>();
            if (depsToEnable != null)
            {
                planned.addAll(depsToEnable);
            }
            if (targets != null)
            {
                planned.addAll(targets);
            }
            // Reopening this screen rebuilt its items, and the check tells items apart by
            // identity, so the planned ones are taken from the rebuilt index.
            planned.replaceAll(item -> java.util.Objects.requireNonNullElse(
                    DlcRuntimeState.getItemByIdentifier(item.getIdentifier()), item));
            // The whole plan is checked for conflicts again; unlike handleBatchEnable, when
            // nothing survives the filter it refreshes and stops without showing the conflicts.
            DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(planned);
            if (!conflicts.getLines().isEmpty())
            {
                List<DlcItem> filteredTargets = this.filterConflictTargets(planned, conflicts);
                if (filteredTargets.isEmpty())
                {
                    this.refreshAfterStateChange();
                    return;
                }
                this.showBatchConflictSkipPrompt(conflicts.getLines(), () ->
                {
                    this.enableItems(filteredTargets, true);
                    this.refreshAfterStateChange();
                });
                return;
            }
            this.enableItems(planned, true);
            this.refreshAfterStateChange();
        }, title, message, enableLabel,
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private class_2561 buildConflictLine(String left, String right)
    {
        // Both names go through DlcTextFormatter into the line prefix, and the conflict word is
        // appended with class_124.field_1079 styling.
        return class_2561.method_43469("dlc_manager.batch.conflicts_line_prefix",
                        DlcTextFormatter.parse(left),
                        DlcTextFormatter.parse(right))
                .method_10852(class_2561.method_43471("dlc_manager.conflict.word")
                        .method_27692(class_124.field_1079));
    }

    private class_2561 joinLines(List<class_2561> lines)
    {
        // Puts a newline text between lines, none after the last; an empty list yields just the
        // method_43473 starting value.
        class_5250 result = class_2561.method_43473();
        for (int i = 0; i < lines.size(); i++)
        {
            if (i > 0)
            {
                result = result.method_10852(class_2561.method_43470("\n"));
            }
            result = result.method_10852(lines.get(i));
        }
        return result;
    }

    private HeaderLabels getHeaderLabels()
    {
        // Normal and done labels for both bulk buttons, with the type name inserted when a filter
        // is active.
        if (this.activeFilter == null)
        {
            return new HeaderLabels(
                    StringUtils.translate("dlc_manager.enable_all"),
                    StringUtils.translate("dlc_manager.disable_all"),
                    StringUtils.translate("dlc_manager.all_enabled"),
                    StringUtils.translate("dlc_manager.all_disabled")
            );
        }
        String typeName = StringUtils.translate(this.activeFilter.getDisplayKey());
        return new HeaderLabels(
                StringUtils.translate("dlc_manager.enable_all_type", typeName),
                StringUtils.translate("dlc_manager.disable_all_type", typeName),
                StringUtils.translate("dlc_manager.all_enabled_type", typeName),
                StringUtils.translate("dlc_manager.all_disabled_type", typeName)
        );
    }

    @Override
    protected void closeGui(boolean closeInGame)
    {
        // Leaving this way discards pending toggles: presets roll back to the first-init snapshot
        // if they changed, and every runtime override is cleared.
        if (this.hasPresetChanges())
        {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
        }
        DlcRuntimeState.clearOverrides();
        super.closeGui(closeInGame);
    }

    private void returnToMainMenu()
    {
        // Same discard as closeGui, but a new class_442 is shown rather than the parent.
        if (this.hasPresetChanges())
        {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
        }
        DlcRuntimeState.clearOverrides();
        class_310.method_1551().method_1507(new class_442());
    }

    private void capturePresetSnapshot()
    {
        // Taken once per instance, so coming back from child screens keeps the original set; with
        // presets off, an empty snapshot is marked as taken.
        if (this.presetSnapshotCaptured)
        {
            return;
        }
        if (!DlcPathConfig.isPresetFuncOn())
        {
            this.presetSnapshot.clear();
            this.presetSnapshotCaptured = true;
            return;
        }
        this.presetSnapshot.clear();
        this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds());
        this.presetSnapshotCaptured = true;
    }

    private boolean hasPresetChanges()
    {
        // False while presets are off or before the snapshot exists; otherwise the live enabled
        // ids are compared with the snapshot using equals.
        if (!DlcPathConfig.isPresetFuncOn())
        {
            return false;
        }
        if (!this.presetSnapshotCaptured)
        {
            return false;
        }
        return !DlcPresetRuntimeState.getEnabledPresetIds().equals(this.presetSnapshot);
    }

    void rememberListScroll()
    {
        // With no widget or scrollbar nothing is saved and no restore is pending.
        if (this.getListWidget() == null || this.getListWidget().getScrollbar() == null)
        {
            return;
        }
        this.savedScrollOffset = this.getListWidget().getScrollbar().getValue();
        this.savedScrollFilter = this.activeFilter;
        this.restoreScrollPending = true;
    }

    private void restoreListScroll()
    {
        // Applied once, from updateListLayout. A filter change in between drops the saved offset.
        // The value is clamped, so a saved 300 against a new maximum of 120 becomes 120.
        if (!this.restoreScrollPending)
        {
            return;
        }
        if (this.getListWidget() == null || this.getListWidget().getScrollbar() == null)
        {
            return;
        }
        if (this.savedScrollFilter != this.activeFilter)
        {
            this.restoreScrollPending = false;
            return;
        }
        GuiScrollBar scrollBar = this.getListWidget().getScrollbar();
        scrollBar.setValue(Math.min(this.savedScrollOffset, scrollBar.getMaxValue()));
        this.restoreScrollPending = false;
    }

    private int maxTextWidth(String a, String b)
    {
        // Sizing to the wider label keeps a bulk button from changing width when it switches to
        // its done text.
        return Math.max(this.textRenderer.method_1727(a), this.textRenderer.method_1727(b));
    }

    /**
     * The four bulk-button strings for the current filter, built anew by getHeaderLabels on each
     * call.
     */
    private static final class HeaderLabels
    {
        private final String enableLabel;
        private final String disableLabel;
        private final String enableDone;
        private final String disableDone;

        private HeaderLabels(String enableLabel, String disableLabel, String enableDone, String disableDone)
        {
            this.enableLabel = enableLabel;
            this.disableLabel = disableLabel;
            this.enableDone = enableDone;
            this.disableDone = disableDone;
        }
    }
}
