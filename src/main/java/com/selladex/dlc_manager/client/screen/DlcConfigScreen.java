/*
 * Builds a tabbed malilib editor for three groups of client settings, where each tab is a separate
 * screen instance whose option list comes from DlcPathConfigClient right after a syncFromConfig
 * call. initGui sizes the label and value columns from the current tab's config names, then adds
 * the tab row and the check-update, save and cancel buttons. The save button is enabled only while
 * the list widget reports modified configs, and it is rechecked on every method_25393 call. Nested
 * list and entry widgets replace text fields for anchor and notice-mode options with cycling
 * buttons, and they route every reset through a yes/no prompt. Saving applies pending edits and
 * then calls applyToConfig and DlcPathConfig.save; cancelling with edits asks first, then reloads
 * stored config.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcPathConfigClient;
import com.selladex.dlc_manager.core.DlcPathConfig;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.GuiModConfigs;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase;
import fi.dy.masa.malilib.gui.widgets.WidgetSlider;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;

/**
 * malilib-based configuration screen with one tab per config group.
 */
public class DlcConfigScreen extends GuiModConfigs {
    /**
     * The tab this instance shows. It never changes, so switching tabs builds a new screen instead
     * of altering this one.
     */
    private final Tab currentTab;
    /**
     * Label column width in pixels. The constructor sets 220, and initGui recomputes it before the
     * list widget is created, because that widget takes it as its label cap.
     */
    private int maxLabelWidth;
    /**
     * Assigned only by createListWidget and null until then, which is why updateSaveButtonState
     * and saveAndClose check it.
     */
    private WidgetListConfigOptionsBase<?, ?> listWidget;
    /**
     * Created in initGui, so it is null before layout; updateSaveButtonState returns early in that
     * case.
     */
    private ButtonGeneric saveButton;
    private ButtonGeneric cancelButton;
    private ButtonGeneric checkUpdateButton;
    /**
     * Cycle order for the title anchors. "auto" sits at index 0, so a value that is not in the
     * list counts as index 0 and the next click gives "top_left".
     */
    private static final String[] ANCHOR_VALUES_WITH_AUTO = new String[] {
            "auto", "top_left", "top", "top_right", "left", "center", "right", "bottom_left", "bottom", "bottom_right"
    };
    /**
     * Cycle order for the notice anchors, which have no "auto". A blank value normalizes to
     * "auto", which is absent here, so indexOfAnchorValue returns 0 and the next click gives
     * "top".
     */
    private static final String[] ANCHOR_VALUES = new String[] {
            "top_left", "top", "top_right", "left", "center", "right", "bottom_left", "bottom", "bottom_right"
    };
    /**
     * Notice display modes in cycle order. Index 0 is also the fallback for blank or unrecognised
     * values.
     */
    private static final String[] NOTICE_DISPLAY_MODE_VALUES = new String[] {
            "manager_button", "main_menu_button", "main_menu_panel"
    };

    /**
     * Each constant carries the translation key for its tab button label. Button order comes from
     * the explicit addTabButton calls, not from declaration order.
     */
    public enum Tab {
        PATHS("dlc_manager.config.tab.paths"),
        UI("dlc_manager.config.tab.ui"),
        DOWNLOADS("dlc_manager.config.tab.download");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * Opens on the PATHS tab.
     */
    public DlcConfigScreen(class_437 parent) {
        this(parent, Tab.PATHS);
    }

    public DlcConfigScreen(class_437 parent, Tab tab) {
        // buildOptions runs as a super argument, so it has to be static. It calls syncFromConfig
        // each time a screen is built, which includes every tab switch. resolveTab is applied here
        // and again below so the listed options and currentTab always agree, with null mapped to
        // PATHS.
        super(
                "dlc_manager",
                buildOptions(resolveTab(tab)),
                false,
                "dlc_manager.config.menu.title"
        );
        this.currentTab = resolveTab(tab);
        setParent(parent);
        setTitle(StringUtils.translate("dlc_manager.config.menu.title"));
        // Provisional width that initGui replaces once the browser width is known.
        this.maxLabelWidth = 220;
    }

    @Override
    public void initGui() {
        // The list position, label width and config width are set before super.initGui so they are
        // already in place when it runs; the tab and bottom buttons are added after it.
        int x = 10;
        int y = 28;
        int height = 20;
        int gap = 4;
        // listY = 28 + 20 + 10 = 58, which leaves 10 px between the tab row and the list.
        int listY = y + height + 10;

        setListPosition(10, listY);

        int browserWidth = getBrowserWidth();
        this.maxLabelWidth = computeDynamicLabelWidth(currentTab, browserWidth);

        // Example: browserWidth 500 with a 200 px label gives available 220 and configWidth 220.
        // The result is clamped to 110..320, so a narrow window still gets 110 and a wide one
        // stops at 320.
        int available = browserWidth - maxLabelWidth - 80;
        int configWidth = Math.max(110, Math.min(320, available));
        setConfigWidth(configWidth);

        super.initGui();

        // Each call returns the right edge of the button it added, and the next tab starts 4 px
        // after it.
        x = addTabButton(Tab.PATHS, x, y, height);
        x += gap;
        x = addTabButton(Tab.UI, x, y, height);
        x += gap;
        addTabButton(Tab.DOWNLOADS, x, y, height);

        String checkLabel = StringUtils.translate("dlc_manager.config.check_update");
        String saveLabel = StringUtils.translate("dlc_manager.config.save");
        String cancelLabel = StringUtils.translate("dlc_manager.config.cancel");
        // Bottom buttons are their text width plus 16 px of padding, with minimums of 110, 80 and
        // 80.
        int checkWidth = Math.max(110, getStringWidth(checkLabel) + 16);
        int saveWidth = Math.max(80, getStringWidth(saveLabel) + 16);
        int cancelWidth = Math.max(80, getStringWidth(cancelLabel) + 16);
        int buttonHeight = 20;
        int buttonY = this.field_22790 - 28;
        int centerX = this.field_22789 / 2;
        int spacing = 10;
        // Example: at the minimum widths 110, 80 and 80 plus two 10 px spacings, totalWidth is
        // 290, so startX = centerX - 145 and the row is centred on half of field_22789.
        int totalWidth = checkWidth + saveWidth + cancelWidth + spacing * 2;
        int startX = centerX - totalWidth / 2;
        int checkX = startX;
        int saveX = startX + checkWidth + spacing;
        int cancelX = saveX + saveWidth + spacing;

        checkUpdateButton = new ButtonGeneric(checkX, buttonY, checkWidth, buttonHeight, checkLabel);
        saveButton = new ButtonGeneric(saveX, buttonY, saveWidth, buttonHeight, saveLabel);
        cancelButton = new ButtonGeneric(cancelX, buttonY, cancelWidth, buttonHeight, cancelLabel);

        this.addButton(checkUpdateButton, new CheckUpdateButtonListener());
        this.addButton(saveButton, new SaveButtonListener());
        this.addButton(cancelButton, new CancelButtonListener());
        // Sets the initial state right after saveButton exists; a freshly built list normally
        // reports no edits, so save starts disabled.
        updateSaveButtonState();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        updateSaveButtonState();
    }

    /**
     * Draws the title at (10, 10), above the tab row that starts at y 28.
     */
    protected void drawTitle(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        this.drawString(drawContext, StringUtils.translate("dlc_manager.config.menu.title"), 10, 10, 0xFFFFFF);
    }

    /**
     * The list starts at y 58 and is field_22790 - 90 tall, so it ends at field_22790 - 32, just
     * above the bottom buttons at field_22790 - 28.
     */
    protected int getBrowserHeight() {
        return this.field_22790 - 90;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int x, int y) {
        // The widget is kept in listWidget for the modified checks, saving and cancelling. The
        // screen's computed maxLabelWidth is passed as the cap, and the cast holds because
        // DlcConfigListWidget extends WidgetListConfigOptions.
        this.listWidget = new DlcConfigListWidget(x, y, getBrowserWidth(), getBrowserHeight(),
                getConfigWidth(), 0.0f, useKeybindSearch(), this, maxLabelWidth);
        return (WidgetListConfigOptions) this.listWidget;
    }

    private void updateSaveButtonState() {
        if (saveButton == null) {
            return;
        }
        // Save is enabled only when a list exists and it reports modified configs.
        boolean modified = listWidget != null && listWidget.wereConfigsModified();
        saveButton.setEnabled(modified);
    }

    private int addTabButton(Tab tab, int x, int y, int height) {
        String label = StringUtils.translate(tab.labelKey);
        // Tab buttons are at least 60 px wide, or the label width plus 10. The button for the
        // current tab is disabled, so it cannot reopen itself.
        int width = Math.max(60, getStringWidth(label) + 10);
        ButtonGeneric button = new ButtonGeneric(x, y, width, height, label);
        button.setEnabled(tab != currentTab);
        this.addButton(button, new TabButtonListener(tab));
        return x + width;
    }

    private static Tab resolveTab(Tab tab) {
        // Null falls back to PATHS, so the getConfigsForTab switch never receives null.
        return tab == null ? Tab.PATHS : tab;
    }

    private static List<GuiConfigsBase.ConfigOptionWrapper> buildOptions(Tab tab) {
        // syncFromConfig runs before the tab's configs are read. cancelAndClose calls it the same
        // way after DlcPathConfig.load, so a new screen starts from the same state a cancelled one
        // restores. The wrappers are copied into a mutable ArrayList.
        DlcPathConfigClient.syncFromConfig();
        List<IConfigBase> configs = getConfigsForTab(tab);
        return new ArrayList<>(GuiConfigsBase.ConfigOptionWrapper.createFor(configs));
    }

    private static List<IConfigBase> getConfigsForTab(Tab tab) {
        // The switch covers all three constants, so it needs no default branch.
        return switch (tab) {
            case PATHS -> DlcPathConfigClient.getPathConfigs();
            case UI -> DlcPathConfigClient.getUiConfigs();
            case DOWNLOADS -> DlcPathConfigClient.getDownloadConfigs();
        };
    }

    /**
     * Measures the widest label, using the GUI display name or getName when that is null or blank,
     * and skips null configs. The result is longest + 14, clamped between 60 and browserWidth -
     * 190 (an 80 px margin plus the 110 px minimum config width), and that upper bound is itself
     * at least 60. Example: longest 150 and browser 400 give desired 164 and maxByLayout 210, so
     * the width is 164; browser 200 gives maxByLayout max(60, 10) = 60, so 60. An empty tab gives
     * desired 14, so 60.
     */
    private int computeDynamicLabelWidth(Tab tab, int browserWidth) {
        int longest = 0;
        for (IConfigBase config : getConfigsForTab(tab)) {
            if (config == null) {
                continue;
            }
            String label = config.getConfigGuiDisplayName();
            if (label == null || label.isBlank()) {
                label = config.getName();
            }
            longest = Math.max(longest, getStringWidth(label));
        }
        int desired = longest + 14;
        int maxByLayout = Math.max(60, browserWidth - 80 - 110);
        return Math.max(60, Math.min(desired, maxByLayout));
    }

    private class TabButtonListener implements IButtonActionListener {
        private final Tab target;

        private TabButtonListener(Tab target) {
            this.target = target;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // A click on the current tab does nothing; its button is also disabled in
            // addTabButton.
            if (target == currentTab) {
                return;
            }
            openTab(target);
        }
    }

    private void openTab(Tab tab) {
        // Builds a fresh screen for the chosen tab with the same parent, so save and cancel on the
        // new tab still return there.
        this.mc.method_1507(new DlcConfigScreen(getParent(), tab));
    }

    /**
     * These four exact names get a cycling anchor button instead of a text field in
     * addConfigTextFieldEntry.
     */
    private static boolean isAnchorConfig(IConfigBase config) {
        if (config == null) {
            return false;
        }
        String name = config.getName();
        return "titleAnchor".equals(name)
                || "titleUpdateAnchor".equals(name)
                || "noticeButtonAnchor".equals(name)
                || "noticePanelAnchor".equals(name);
    }

    /**
     * Only the two title anchors may be "auto"; the notice anchors and any other name get the
     * nine-value list.
     */
    private static String[] anchorValuesForConfig(String configName) {
        if ("titleAnchor".equals(configName) || "titleUpdateAnchor".equals(configName)) {
            return ANCHOR_VALUES_WITH_AUTO;
        }
        return ANCHOR_VALUES;
    }

    private static boolean isNoticeDisplayModeConfig(IConfigBase config) {
        return config != null && "noticeDisplayMode".equals(config.getName());
    }

    /**
     * Trims, lowercases and turns spaces and hyphens into underscores, then accepts only the
     * listed modes. Example: " Main-Menu Panel " becomes "main_menu_panel"; null, blank or
     * anything unlisted becomes "manager_button".
     */
    private static String normalizeNoticeDisplayMode(String value) {
        if (value == null || value.isBlank()) {
            return NOTICE_DISPLAY_MODE_VALUES[0];
        }
        String normalized = value.trim().toLowerCase().replace(' ', '_').replace('-', '_');
        for (String option : NOTICE_DISPLAY_MODE_VALUES) {
            if (option.equals(normalized)) {
                return option;
            }
        }
        return NOTICE_DISPLAY_MODE_VALUES[0];
    }

    /**
     * Wraps modulo the array length, so "main_menu_panel" goes to "manager_button". The normalized
     * value is always a listed mode, so the loop always matches before the final fallback.
     */
    private static String nextNoticeDisplayMode(String value) {
        String normalized = normalizeNoticeDisplayMode(value);
        for (int i = 0; i < NOTICE_DISPLAY_MODE_VALUES.length; i++) {
            if (NOTICE_DISPLAY_MODE_VALUES[i].equals(normalized)) {
                return NOTICE_DISPLAY_MODE_VALUES[(i + 1) % NOTICE_DISPLAY_MODE_VALUES.length];
            }
        }
        return NOTICE_DISPLAY_MODE_VALUES[0];
    }

    /**
     * Looks up "dlc_manager.config.ui.noticeDisplayMode.<mode>". When translate hands back the key
     * unchanged, the raw mode name is shown instead.
     */
    private static String noticeDisplayModeLabel(String value) {
        String normalized = normalizeNoticeDisplayMode(value);
        String key = "dlc_manager.config.ui.noticeDisplayMode." + normalized;
        String label = StringUtils.translate(key);
        return label.equals(key) ? normalized : label;
    }

    /**
     * Null or blank becomes "auto". Otherwise the value is trimmed, lowercased and has spaces
     * turned into underscores (hyphens are kept), then compact and hyphenated spellings map to the
     * canonical names. Examples: "TopLeft" becomes "topleft" and then "top_left", "Center Left"
     * becomes "center_left" and then "left", and "top_left" passes through the default unchanged.
     */
    private static String normalizeAnchorValue(String value) {
        if (value == null || value.isBlank()) {
            return "auto";
        }
        String normalized = value.trim().toLowerCase().replace(' ', '_');
        return switch (normalized) {
            case "topleft", "top-left" -> "top_left";
            case "topcenter", "top_center" -> "top";
            case "topright", "top-right" -> "top_right";
            case "centerleft", "center_left" -> "left";
            case "centerright", "center_right" -> "right";
            case "bottomleft", "bottom-left" -> "bottom_left";
            case "bottomcenter", "bottom_center" -> "bottom";
            case "bottomright", "bottom-right" -> "bottom_right";
            default -> normalized;
        };
    }

    /**
     * Returns the position of the normalized value, or 0 when it is not in the array, so an
     * unknown value cycles as if it were the first entry.
     */
    private static int indexOfAnchorValue(String value, String[] values) {
        String normalized = normalizeAnchorValue(value);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(normalized)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Example: titleAnchor at "bottom_right" is index 9 of 10, and (9 + 1) % 10 = 0 gives "auto";
     * noticePanelAnchor at "bottom_right" is index 8 of 9, which wraps to "top_left".
     */
    private static String nextAnchorValue(String configName, String value) {
        String[] values = anchorValuesForConfig(configName);
        int index = indexOfAnchorValue(value, values);
        int nextIndex = (index + 1) % values.length;
        return values[nextIndex];
    }

    /**
     * Chooses the translation prefix by config name. Any name not listed, titleAnchor included,
     * uses the titleAnchor prefix.
     */
    private static String anchorTranslationPrefix(String configName) {
        if ("noticeButtonAnchor".equals(configName)) {
            return "dlc_manager.config.ui.noticeButtonAnchor.";
        }
        if ("noticePanelAnchor".equals(configName)) {
            return "dlc_manager.config.ui.noticePanelAnchor.";
        }
        if ("titleUpdateAnchor".equals(configName)) {
            return "dlc_manager.config.ui.titleUpdateAnchor.";
        }
        return "dlc_manager.config.ui.titleAnchor.";
    }

    private static String anchorDisplay(String configName, String value) {
        String normalized = normalizeAnchorValue(value);
        String key = anchorTranslationPrefix(configName) + normalized;
        String label = StringUtils.translate(key);
        // If no translation exists, meaning translate returns the key itself, the normalized value
        // is shown.
        return label.equals(key) ? normalized : label;
    }

    /**
     * List widget that caps the name column and builds DlcConfigOptionWidget rows.
     */
    private static class DlcConfigListWidget extends WidgetListConfigOptions {
        private final int labelWidthCap;

        public DlcConfigListWidget(int x, int y, int width, int height, int configWidth,
                                   float zLevel, boolean useKeybindSearch,
                                   DlcConfigScreen parent, int labelWidthCap) {
            super(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent);
            this.labelWidthCap = labelWidthCap;
        }

        @Override
        public int getMaxNameLengthWrapped(List<GuiConfigsBase.ConfigOptionWrapper> list) {
            // Takes the smaller of the base wrapped name length and the screen-computed cap, so
            // long names cannot widen the label column past it.
            return Math.min(super.getMaxNameLengthWrapped(list), labelWidthCap);
        }

        @Override
        protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd,
                                                           GuiConfigsBase.ConfigOptionWrapper wrapper) {
            // maxLabelWidth, configWidth and the entry sizes here are inherited list fields; this
            // static nested class cannot reach the screen's field of the same name.
            return new DlcConfigOptionWidget(x, y, browserEntryWidth, browserEntryHeight,
                    maxLabelWidth, configWidth, wrapper, listIndex, parent, this);
        }
    }

    /**
     * Row widget that replaces how button, text and slider entries are built, so anchor and
     * notice-mode options become cycling buttons and every reset asks for confirmation.
     */
    private static class DlcConfigOptionWidget extends WidgetConfigOption {
        public DlcConfigOptionWidget(int x, int y, int width, int height, int maxLabelWidth,
                                     int configWidth, GuiConfigsBase.ConfigOptionWrapper wrapper, int listIndex,
                                     GuiConfigsBase parent, WidgetListConfigOptionsBase<?, ?> list) {
            super(x, y, width, height, maxLabelWidth, configWidth, wrapper, listIndex, parent, list);
        }

        /**
         * The change listener gets the reset button so its enabled state follows edits. The reset
         * listener restores through a resetter built on configButton, and it only runs once the
         * confirmation prompt is accepted.
         */
        protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
            ButtonGeneric resetButton = this.createResetButton(x, y, config);
            ConfigOptionChangeListenerButton changeListener = new ConfigOptionChangeListenerButton(
                    config,
                    resetButton,
                    null
            );
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config,
                    new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton),
                    resetButton,
                    null
            );
            addButton(configButton, changeListener);
            addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
            // The notice-mode option shows its translated mode on a button. A click cycles it, and
            // reset goes through a confirmation before restoring the default.
            if (isNoticeDisplayModeConfig(config)) {
                ButtonGeneric modeButton = new ButtonGeneric(x, y, width, height, noticeDisplayModeLabel(config.getStringValue()));
                ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
                addButton(modeButton, new NoticeDisplayModeCycleListener(config, modeButton, resetButton));
                addButton(resetButton, new ConfirmResetListenerGeneric(new NoticeDisplayModeResetListener(config, modeButton, resetButton)));
                return;
            }
            // Anchor options work the same way, with the value list and translation prefix chosen
            // by config name.
            if (isAnchorConfig(config)) {
                ButtonGeneric anchorButton = new ButtonGeneric(x, y, width, height, anchorDisplay(config.getName(), config.getStringValue()));
                ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
                addButton(anchorButton, new AnchorCycleListener(config, anchorButton, resetButton));
                addButton(resetButton, new ConfirmResetListenerGeneric(new AnchorResetListener(config, anchorButton, resetButton)));
                return;
            }
            // Any other option gets a text field inset 1 px down and 4 and 3 px smaller than the
            // slot, preloaded with the stored value and bound to the reset button.
            GuiTextFieldGeneric textField = this.createTextField(x, y + 1, width - 4, height - 3);
            textField.method_1880(this.maxTextfieldTextLength);
            textField.method_1852(config.getStringValue());
            ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
            ConfigOptionChangeListenerTextField changeListener = new ConfigOptionChangeListenerTextField(
                    config,
                    textField,
                    resetButton
            );
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config,
                    new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
                    resetButton,
                    null
            );
            addTextField(textField, changeListener);
            addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        /**
         * Only double and integer configs get a slider. Any other slider type returns early, so no
         * slider or reset button is added for it. The reset listener has no resetter;
         * ConfirmResetListener re-runs initGui on the config screen after a confirmed reset.
         */
        protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
            ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
            ISliderCallback callback = null;
            if (config instanceof IConfigDouble) {
                callback = new SliderCallbackDouble((IConfigDouble) config, resetButton);
            } else if (config instanceof IConfigInteger) {
                callback = new SliderCallbackInteger((IConfigInteger) config, resetButton);
            } else {
                return;
            }

            WidgetSlider slider = new WidgetSlider(x, y, width, height, callback);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config,
                    null,
                    resetButton,
                    null
            );
            addWidget(slider);
            addButton(resetButton, new ConfirmResetListener(resetListener));
        }
    }

    /**
     * Holds a malilib reset listener and runs it only after a yes/no prompt. It saves field_1755
     * as returnScreen before handing a class_410 to method_1507. The callback passes returnScreen
     * back to method_1507 whatever the answer; only when accepted does it run the delegate and
     * then initGui on returnScreen if that is a DlcConfigScreen, rebuilding the rows from the
     * restored values.
     */
    private static class ConfirmResetListener implements IButtonActionListener {
        private final ConfigOptionListenerResetConfig delegate;

        private ConfirmResetListener(ConfigOptionListenerResetConfig delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            class_310 minecraft = class_310.method_1551();
            class_437 returnScreen = minecraft.field_1755;

            class_2561 title = class_2561.method_43471("dlc_manager.config.reset_title");
            class_2561 message = class_2561.method_43471("dlc_manager.config.reset_prompt");
            class_2561 yes = class_2561.method_43471("dlc_manager.config.reset_yes");
            class_2561 no = class_2561.method_43471("dlc_manager.config.reset_no");

            minecraft.method_1507(new class_410(accepted -> {
                minecraft.method_1507(returnScreen);
                if (!accepted) {
                    return;
                }

                delegate.actionPerformedWithButton(button, mouseButton);
                if (returnScreen instanceof DlcConfigScreen configScreen) {
                    configScreen.initGui();
                }
            }, title, message, yes, no));
        }
    }

    /**
     * Same prompt flow as ConfirmResetListener, but it wraps any IButtonActionListener; the anchor
     * and notice-mode resets use it.
     */
    private static class ConfirmResetListenerGeneric implements IButtonActionListener {
        private final IButtonActionListener delegate;

        private ConfirmResetListenerGeneric(IButtonActionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            class_310 minecraft = class_310.method_1551();
            class_437 returnScreen = minecraft.field_1755;

            class_2561 title = class_2561.method_43471("dlc_manager.config.reset_title");
            class_2561 message = class_2561.method_43471("dlc_manager.config.reset_prompt");
            class_2561 yes = class_2561.method_43471("dlc_manager.config.reset_yes");
            class_2561 no = class_2561.method_43471("dlc_manager.config.reset_no");

            minecraft.method_1507(new class_410(accepted -> {
                minecraft.method_1507(returnScreen);
                if (!accepted) {
                    return;
                }

                delegate.actionPerformedWithButton(button, mouseButton);
                if (returnScreen instanceof DlcConfigScreen configScreen) {
                    configScreen.initGui();
                }
            }, title, message, yes, no));
        }
    }

    /**
     * Computes the next mode from the stored value and writes it with setValueFromString. It
     * relabels the button from that value and enables reset only while isModified is true.
     */
    private static class NoticeDisplayModeCycleListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric modeButton;
        private final ButtonGeneric resetButton;

        private NoticeDisplayModeCycleListener(IConfigValue config, ButtonGeneric modeButton, ButtonGeneric resetButton) {
            this.config = config;
            this.modeButton = modeButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            String nextValue = nextNoticeDisplayMode(config.getStringValue());
            config.setValueFromString(nextValue);
            modeButton.setDisplayString(noticeDisplayModeLabel(nextValue));
            resetButton.setEnabled(config.isModified());
        }
    }

    /**
     * Restores the default, then relabels from the stored value so the button shows whatever the
     * default normalizes to.
     */
    private static class NoticeDisplayModeResetListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric modeButton;
        private final ButtonGeneric resetButton;

        private NoticeDisplayModeResetListener(IConfigValue config, ButtonGeneric modeButton, ButtonGeneric resetButton) {
            this.config = config;
            this.modeButton = modeButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            config.resetToDefault();
            modeButton.setDisplayString(noticeDisplayModeLabel(config.getStringValue()));
            resetButton.setEnabled(config.isModified());
        }
    }

    /**
     * Cycles an anchor using the list chosen by config name, then relabels the button and updates
     * the reset button from isModified.
     */
    private static class AnchorCycleListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric anchorButton;
        private final ButtonGeneric resetButton;

        private AnchorCycleListener(IConfigValue config, ButtonGeneric anchorButton, ButtonGeneric resetButton) {
            this.config = config;
            this.anchorButton = anchorButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            String nextValue = nextAnchorValue(config.getName(), config.getStringValue());
            config.setValueFromString(nextValue);
            anchorButton.setDisplayString(anchorDisplay(config.getName(), nextValue));
            resetButton.setEnabled(config.isModified());
        }
    }

    /**
     * Restores the anchor default and relabels the button from the stored value.
     */
    private static class AnchorResetListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric anchorButton;
        private final ButtonGeneric resetButton;

        private AnchorResetListener(IConfigValue config, ButtonGeneric anchorButton, ButtonGeneric resetButton) {
            this.config = config;
            this.anchorButton = anchorButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            config.resetToDefault();
            anchorButton.setDisplayString(anchorDisplay(config.getName(), config.getStringValue()));
            resetButton.setEnabled(config.isModified());
        }
    }

    private class SaveButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            saveAndClose();
        }
    }

    private class CancelButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            cancelAndClose();
        }
    }

    /**
     * Opens DlcSelfUpdateScreen with this screen as its parent and null as the second argument.
     * Edits made so far stay pending in the list.
     */
    private class CheckUpdateButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcConfigScreen.this.mc.method_1507(new DlcSelfUpdateScreen(DlcConfigScreen.this, null));
        }
    }

    /**
     * Order matters: list edits are applied into the config objects and the modified flag is
     * cleared, then applyToConfig and DlcPathConfig.save run, and only then is the parent passed
     * to method_1507.
     */
    private void saveAndClose() {
        if (listWidget != null) {
            listWidget.applyPendingModifications();
            listWidget.clearConfigsModifiedFlag();
        }
        DlcPathConfigClient.applyToConfig();
        DlcPathConfig.save();
        this.mc.method_1507(getParent());
    }

    /**
     * With no list or no edits, it goes straight to the parent. With edits it asks first:
     * declining passes returnScreen back and stays here, and accepting reloads with
     * DlcPathConfig.load and syncFromConfig before passing the parent.
     */
    private void cancelAndClose() {
        if (listWidget != null && listWidget.wereConfigsModified()) {
            class_310 minecraft = class_310.method_1551();
            class_437 returnScreen = minecraft.field_1755;

            class_2561 title = class_2561.method_43471("dlc_manager.config.cancel_title");
            class_2561 message = class_2561.method_43471("dlc_manager.config.cancel_prompt");
            class_2561 yes = class_2561.method_43471("dlc_manager.config.cancel_yes");
            class_2561 no = class_2561.method_43471("dlc_manager.config.cancel_no");

            minecraft.method_1507(new class_410(accepted -> {
                minecraft.method_1507(returnScreen);
                if (!accepted) {
                    return;
                }

                // Discard unsaved edits by reloading the stored config
                DlcPathConfig.load();
                DlcPathConfigClient.syncFromConfig();
                minecraft.method_1507(getParent());
            }, title, message, yes, no));
            // Returning here keeps the direct parent navigation below from running while the
            // prompt is open.
            return;
        }
        this.mc.method_1507(getParent());
    }

}
