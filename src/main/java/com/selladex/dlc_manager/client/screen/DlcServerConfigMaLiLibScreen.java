/*
 * Edits a remote server's configuration through a MaLiLib config list split into four tabs. Each
 * tab is its own screen instance built from that tab's config list. The first instance fetches the
 * server's values into DlcServerConfigClient; switching tabs builds a new instance that skips the
 * fetch and carries forward whether anything was edited. Save pushes pending list edits into the
 * configs, serializes DlcServerConfigClient to JSON and sends it, while cancel and every reset
 * button go through yes/no confirmation screens first. Nested widget classes cap label width and
 * route each row's reset button through that confirmation.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonObject;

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
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_437;

public class DlcServerConfigMaLiLibScreen extends GuiModConfigs {
	private final class_437 parent;
	private final DlcServerEntry entry;
	/**
	 * Fixed for the life of the instance; switching tabs creates a new screen instead of changing
	 * this field.
	 */
	private final Tab currentTab;
	/**
	 * Starts at 220 but is recomputed on each initGui from the current tab's labels.
	 */
	private int maxLabelWidth;
	private WidgetListConfigOptionsBase<?, ?> listWidget;
	private ButtonGeneric selfUpdateCheckButton;
	private ButtonGeneric saveButton;
	private ButtonGeneric cancelButton;
	private boolean configLoaded;
	/**
	 * Set only by openTab; true when the tab being left had unsaved changes, so Save and the
	 * cancel prompt stay active on a list that has no edits of its own yet.
	 */
	private boolean editsCarried;

	public DlcServerConfigMaLiLibScreen(class_437 parent, DlcServerEntry entry) {
		this(parent, entry, Tab.SERVER);
	}

	public DlcServerConfigMaLiLibScreen(class_437 parent, DlcServerEntry entry, Tab tab) {
		// The options must be built before the fields are assigned, which is why buildOptions and
		// resolveTab are static; a null tab falls back to SERVER.
		super("dlc_manager", buildOptions(resolveTab(tab)), false, "dlc_manager.server.config_title");
		this.parent = parent;
		this.entry = entry;
		this.currentTab = resolveTab(tab);
		this.setParent(parent);
		this.setTitle(StringUtils.translate("dlc_manager.server.config_title"));
		this.maxLabelWidth = 220;
	}

	@Override
	public void initGui() {
		// Config is fetched from the server only once per screen instance, and not for a tab opened
		// from another tab. Later initGui calls, such as on resize or after a reset, keep the edits
		// made so far.
		if (!this.configLoaded) {
			this.loadFromServer();
			this.configLoaded = true;
		}

		int y = 28;
		int buttonHeight = 20;
		int x = 10;

		// List starts below the tab row: 28 + 20 + 10 = 58.
		int listY = y + buttonHeight + 10;
		this.setListPosition(10, listY);
		int browserWidth = this.getBrowserWidth();
		this.maxLabelWidth = computeDynamicLabelWidth(this.currentTab, browserWidth);
		// Example: browserWidth 600 with label width 200 gives 320; browserWidth 300 with label
		// width 110 gives 110. The clamp keeps the value within 110 to 320.
		int configWidth = browserWidth - this.maxLabelWidth - 80;
		configWidth = Math.max(110, Math.min(320, configWidth));
		this.setConfigWidth(configWidth);
		// createListWidget reads maxLabelWidth and the config width, so both are set before this
		// call.
		super.initGui();

		// addTabButton returns the button's right edge, so the tabs line up left to right with 4
		// px gaps.
		x = this.addTabButton(Tab.SERVER, x, y, buttonHeight);
		x += 4;
		x = this.addTabButton(Tab.UI, x, y, buttonHeight);
		x += 4;
		x = this.addTabButton(Tab.PATHS, x, y, buttonHeight);
		x += 4;
		this.addTabButton(Tab.DOWNLOADS, x, y, buttonHeight);

		// Bottom row: self-update check, save and cancel, centered as a group
		int buttonWidth = 80;
		int bottomY = this.field_22790 - 28;
		int centerX = this.field_22789 / 2;
		int spacing = 10;
		// The check button is at least 110 wide, or the label width plus 12. With 110 the group
		// spans 110 + 10 + 80 + 10 + 80 = 290, so checkX is centerX − 145.
		int checkWidth = Math.max(110, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.self_update.button")) + 12);
		int totalWidth = checkWidth + spacing + buttonWidth + spacing + buttonWidth;
		int checkX = centerX - totalWidth / 2;
		int saveX = checkX + checkWidth + spacing;
		int cancelX = saveX + buttonWidth + spacing;
		this.selfUpdateCheckButton = new ButtonGeneric(checkX, bottomY, checkWidth, buttonHeight,
				StringUtils.translate("dlc_manager.self_update.button"));
		this.saveButton = new ButtonGeneric(saveX, bottomY, buttonWidth, buttonHeight,
				StringUtils.translate("dlc_manager.config.save"));
		this.cancelButton = new ButtonGeneric(cancelX, bottomY, buttonWidth, buttonHeight,
				StringUtils.translate("dlc_manager.config.cancel"));
		this.addButton(this.selfUpdateCheckButton, new SelfUpdateButtonListener());
		this.addButton(this.saveButton, new SaveButtonListener());
		this.addButton(this.cancelButton, new CancelButtonListener());
		this.updateSaveButtonState();
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// Refreshed every tick because edits in the list do not notify this screen.
		this.updateSaveButtonState();
	}

	protected void drawTitle(class_332 matrixStack, int mouseX, int mouseY, float partialTicks) {
		this.drawString(matrixStack, StringUtils.translate("dlc_manager.server.config_title"), 10, 10, 0xFFFFFF);
	}

	protected int getBrowserHeight() {
		// Leaves 90 px for the tab row above the list and the button row below it.
		return this.field_22790 - 90;
	}

	@Override
	protected WidgetListConfigOptions createListWidget(int listX, int listY) {
		this.listWidget = new DlcServerConfigListWidget(
				listX,
				listY,
				this.getBrowserWidth(),
				this.getBrowserHeight(),
				this.getConfigWidth(),
				0.0F,
				this.useKeybindSearch(),
				this,
				this.maxLabelWidth);
		return (WidgetListConfigOptions) this.listWidget;
	}

	private void updateSaveButtonState() {
		// The tick can run before initGui has created the button.
		if (this.saveButton == null) {
			return;
		}
		// Save is enabled only while the list reports unsaved modifications, or edits made on
		// another tab are carried over.
		boolean modified = this.editsCarried || (this.listWidget != null && this.listWidget.wereConfigsModified());
		this.saveButton.setEnabled(modified);
	}

	private int addTabButton(Tab tab, int x, int y, int buttonHeight) {
		String label = StringUtils.translate(tab.labelKey);
		int width = Math.max(60, this.getStringWidth(label) + 10);
		ButtonGeneric button = new ButtonGeneric(x, y, width, buttonHeight, label);
		// The current tab's button is disabled, and its listener also ignores clicks on the
		// current tab.
		button.setEnabled(tab != this.currentTab);
		this.addButton(button, new TabButtonListener(tab));
		return x + width;
	}

	private static Tab resolveTab(Tab input) {
		return input == null ? Tab.SERVER : input;
	}

	private static List<ConfigOptionWrapper> buildOptions(Tab tab) {
		List<IConfigBase> configs = getConfigsForTab(tab);
		return new ArrayList<>(ConfigOptionWrapper.createFor(configs));
	}

	private static List<IConfigBase> getConfigsForTab(Tab tab) {
		return switch (tab) {
			case SERVER -> DlcServerConfigClient.getServerConfigs();
			case UI -> DlcServerConfigClient.getUiConfigs();
			case PATHS -> DlcServerConfigClient.getPathConfigs();
			case DOWNLOADS -> DlcServerConfigClient.getDownloadConfigs();
		};
	}

	/**
	 * Measures each config's display name, or its internal name when the display name is blank,
	 * and skips null entries. Example: longest 150 gives desired 164; with browserWidth 300,
	 * maxByLayout is 110, so the result is 110. The list widget caps wrapped names at this value
	 * as well.
	 */
	private int computeDynamicLabelWidth(Tab tab, int browserWidth) {
		List<IConfigBase> configs = getConfigsForTab(tab);
		int longest = 0;
		for (IConfigBase config : configs) {
			if (config == null) {
				continue;
			}
			String label = config.getConfigGuiDisplayName();
			if (label == null || label.isBlank()) {
				label = config.getName();
			}
			longest = Math.max(longest, this.getStringWidth(label));
		}
		int desired = longest + 14;
		// The 80 and 110 match the subtraction and the minimum config width used in initGui, so
		// label and value columns fit together.
		int maxByLayout = Math.max(60, browserWidth - 80 - 110);
		return Math.max(60, Math.min(desired, maxByLayout));
	}

	/**
	 * Blocking fetch with a 5000 ms timeout. Any failure or null response leaves the locally held
	 * values unchanged and shows the connect-failed toast, so they are not taken for the server's.
	 */
	private void loadFromServer() {
		try {
			JsonObject json = DlcServerConnection.fetchServerConfig(entry, 5000);
			if (json != null) {
				DlcServerConfigClient.loadFromJson(json);
			}
		} catch (Exception e) {
			// Raised only when the fetch throws.
			class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
					class_2561.method_43471("dlc_manager.server.connect_failed"), class_2561.method_43473());
		}
	}

	private void saveAndClose() {
		if (this.listWidget != null) {
			// Pushes edits not yet committed in the widgets into the config objects before toJson
			// reads them.
			this.listWidget.applyPendingModifications();
		}

		// toJson takes no tab, so whatever DlcServerConfigClient holds is sent, including values
		// carried over from other tabs.
		JsonObject json = DlcServerConfigClient.toJson();
		class_310 client = class_310.method_1551();
		boolean ok;
		try {
			ok = DlcServerConnection.saveServerConfig(entry, 5000, json);
		} catch (Exception e) {
			// A thrown error is handled the same as a false reply.
			ok = false;
		}
		if (ok) {
			if (this.listWidget != null) {
				// Cleared after a successful send so the list no longer reports unsaved changes.
				this.listWidget.clearConfigsModifiedFlag();
			}
			this.mc.method_1507(this.getParent());
			return;
		}

		class_2561 title = class_2561.method_43471("dlc_manager.server.config_save_failed");
		class_2561 message = class_2561.method_43471("dlc_manager.server.config_save_failed");
		class_2561 yes = class_2561.method_43471("gui.ok");
		class_2561 no = class_2561.method_43471("gui.back");

		// Either choice reopens this screen with its edits intact, so the user can retry or
		// cancel.
		client.method_1507(new class_410(
				result -> client.method_1507(this),
				title,
				message,
				yes,
				no
		));
	}

	private void cancelAndClose() {
		if (this.editsCarried || (this.listWidget != null && this.listWidget.wereConfigsModified())) {
			class_310 client = class_310.method_1551();
			// Captured before the prompt replaces it, so the prompt can restore this screen.
			class_437 returnScreen = client.field_1755;
			class_2561 title = class_2561.method_43471("dlc_manager.config.cancel_title");
			class_2561 message = class_2561.method_43471("dlc_manager.config.cancel_prompt");
			class_2561 yes = class_2561.method_43471("dlc_manager.config.cancel_yes");
			class_2561 no = class_2561.method_43471("dlc_manager.config.cancel_no");

			client.method_1507(new class_410(
					result -> {
						// The screen is restored first; only a yes then moves on to the parent,
						// while a no leaves the user editing.
						client.method_1507(returnScreen);
						if (!result) {
							return;
						}
						client.method_1507(this.getParent());
					},
					title,
					message,
					yes,
					no
			));
			return;
		}

		this.mc.method_1507(this.getParent());
	}

	private class SelfUpdateButtonListener implements IButtonActionListener {
		@Override
		public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
			class_310 client = class_310.method_1551();
			// A null preset makes the self-update screen run a fresh check; its back button
			// returns here.
			client.method_1507(new DlcSelfUpdateScreen(DlcServerConfigMaLiLibScreen.this, null));
		}
	}

	private class TabButtonListener implements IButtonActionListener {
		private final Tab target;

		private TabButtonListener(Tab target) {
			this.target = target;
		}

		@Override
		public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
			if (this.target == currentTab) {
				return;
			}
			DlcServerConfigMaLiLibScreen.this.openTab(this.target);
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

	private void openTab(Tab target) {
		// The new tab gets this screen's parent, not this screen, so leaving from any tab goes
		// back to the original caller.
		DlcServerConfigMaLiLibScreen screen = new DlcServerConfigMaLiLibScreen(this.getParent(), this.entry, target);
		// The new tab keeps this tab's unsaved edits instead of fetching the config again.
		if (this.listWidget != null) {
			// Applied before the flag is read and before leaving, so these edits stay in the
			// config objects that the next tab's list reads.
			this.listWidget.applyPendingModifications();
		}
		// Prevents the new instance from fetching again and overwriting the edits.
		screen.configLoaded = true;
		screen.editsCarried = this.editsCarried || (this.listWidget != null && this.listWidget.wereConfigsModified());
		this.mc.method_1507(screen);
	}

	/**
	 * Wraps MaLiLib's reset listener so that a reset only runs after the user confirms.
	 */
	private static class ConfirmResetListener implements IButtonActionListener {
		private final ConfigOptionListenerResetConfig delegate;

		private ConfirmResetListener(ConfigOptionListenerResetConfig delegate) {
			this.delegate = delegate;
		}

		@Override
		public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
			class_310 client = class_310.method_1551();
			class_437 returnScreen = client.field_1755;
			class_2561 title = class_2561.method_43471("dlc_manager.config.reset_title");
			class_2561 message = class_2561.method_43471("dlc_manager.config.reset_prompt");
			class_2561 yes = class_2561.method_43471("dlc_manager.config.reset_yes");
			class_2561 no = class_2561.method_43471("dlc_manager.config.reset_no");

			client.method_1507(new class_410(
					result -> {
						// The config screen is restored before the reset runs, so the reset and
						// the rebuild below act on it. The rebuild refreshes row values and reset
						// buttons; configLoaded keeps it from fetching again.
						client.method_1507(returnScreen);
						if (!result) {
							return;
						}
						this.delegate.actionPerformedWithButton(button, mouseButton);
						if (returnScreen instanceof DlcServerConfigMaLiLibScreen screen) {
							screen.initGui();
						}
					},
					title,
					message,
					yes,
					no
			));
		}
	}

	public enum Tab {
		SERVER("dlc_manager.config.tab.server"),
		UI("dlc_manager.config.tab.ui"),
		PATHS("dlc_manager.config.tab.paths"),
		DOWNLOADS("dlc_manager.config.tab.download");

		/**
		 * Translation key for the tab button label.
		 */
		private final String labelKey;

		Tab(String labelKey) {
			this.labelKey = labelKey;
		}
	}

	/**
	 * List whose wrapped name width is capped at the value computed by computeDynamicLabelWidth,
	 * and whose rows are built with confirming reset buttons.
	 */
	private static class DlcServerConfigListWidget extends WidgetListConfigOptions {
		private final int labelWidthCap;

		public DlcServerConfigListWidget(int x, int y, int width, int height, int configWidth, float zLevel,
										 boolean useKeybindSearch, DlcServerConfigMaLiLibScreen parent, int labelWidthCap) {
			super(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent);
			this.labelWidthCap = labelWidthCap;
		}

		@Override
		public int getMaxNameLengthWrapped(List<ConfigOptionWrapper> list) {
			return Math.min(super.getMaxNameLengthWrapped(list), this.labelWidthCap);
		}

		@Override
		protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd, ConfigOptionWrapper entry) {
			// maxLabelWidth here is the list's own field, which MaLiLib derives from the capped
			// getMaxNameLengthWrapped.
			return new DlcServerConfigOptionWidget(x, y, this.browserEntryWidth, this.browserEntryHeight, this.maxLabelWidth, this.configWidth, entry, listIndex, this.parent, this);
		}
	}

	private static class DlcServerConfigOptionWidget extends WidgetConfigOption {
		public DlcServerConfigOptionWidget(int x, int y, int width, int height, int maxLabelWidth, int configWidth,
										   ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase parent,
										   WidgetListConfigOptionsBase<?, ?> list) {
			super(x, y, width, height, maxLabelWidth, configWidth, wrapper, listIndex, parent, list);
		}

		/**
		 * Same wiring as MaLiLib's button entry except that the reset button goes through the
		 * confirmation prompt.
		 */
		protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
			ButtonGeneric resetButton = this.createResetButtonLocal(x, y, config);
			ConfigOptionChangeListenerButton changeListener = new ConfigOptionChangeListenerButton(config, resetButton, null);
			ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
					config,
					new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton),
					resetButton,
					null
			);

			this.addButton(configButton, changeListener);
			this.addButton(resetButton, new ConfirmResetListener(resetListener));
		}

		protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
			// Inset by 1 px vertically and shrunk so the field sits inside the row and clear of
			// the reset button.
			GuiTextFieldGeneric textField = this.createTextField(x, y + 1, width - 4, height - 3);
			textField.method_1880(this.maxTextfieldTextLength);
			textField.method_1852(config.getStringValue());
			ButtonGeneric resetButton = this.createResetButtonLocal(resetButtonX, y, config);

			ConfigOptionChangeListenerTextField changeListener = new ConfigOptionChangeListenerTextField(config, textField, resetButton);
			ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
					config,
					new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
					resetButton,
					null
			);

			this.addTextField(textField, changeListener);
			this.addButton(resetButton, new ConfirmResetListener(resetListener));
		}

		protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
			ButtonGeneric resetButton = this.createResetButtonLocal(resetButtonX, y, config);
			ISliderCallback sliderCallback;
			// Only double and integer configs get a slider; any other slider config gets neither a
			// slider nor a reset button.
			if (config instanceof IConfigDouble doubleConfig) {
				sliderCallback = new SliderCallbackDouble(doubleConfig, resetButton);
			} else if (config instanceof IConfigInteger intConfig) {
				sliderCallback = new SliderCallbackInteger(intConfig, resetButton);
			} else {
				return;
			}

			WidgetSlider slider = new WidgetSlider(x, y, width, height, sliderCallback);
			// No resetter is passed for the slider; after a confirmed reset, initGui rebuilds the
			// rows and the slider is created again.
			ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config, null, resetButton, null);
			this.addWidget(slider);
			this.addButton(resetButton, new ConfirmResetListener(resetListener));
		}

		private ButtonGeneric createResetButtonLocal(int x, int y, IConfigResettable config) {
			String label = StringUtils.translate("dlc_manager.config.reset");
			int width = Math.max(36, StringUtils.getStringWidth(label) + 10);
			ButtonGeneric resetButton = new ButtonGeneric(x, y, width, 20, label);
			// The reset button is enabled only while config.isModified() reports a change.
			resetButton.setEnabled(config.isModified());
			return resetButton;
		}
	}

}
