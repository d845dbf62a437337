// Stand-in for MaLiLib's WidgetConfigOption (fi.dy.masa.malilib.gui.widgets.WidgetConfigOption), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigBoolean;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.ConfigButtonBoolean;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * One config row: the label (hovering it shows the option's comment), the control in the config
 * column and a reset button after it, enabled while the option differs from its default. The
 * constructor hands the control to a hook: on/off options to addConfigButtonEntry (with a toggle
 * already made), slider options that want a slider to addConfigSliderEntry, every other value,
 * strings included, to addConfigTextFieldEntry.
 */
public class WidgetConfigOption extends WidgetListEntryBase<ConfigOptionWrapper> {
    protected int maxTextfieldTextLength = 256;
    private final IConfigBase config;
    private final int maxLabelWidth;

    public WidgetConfigOption(int x, int y, int width, int height, int maxLabelWidth, int configWidth,
                              ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase parent,
                              WidgetListConfigOptionsBase<?, ?> list) {
        super(x, y, width, height, wrapper, listIndex);
        this.config = this.entry.getConfig();
        this.maxLabelWidth = maxLabelWidth;
        int configX = x + maxLabelWidth + 10;
        int configY = y + 1;
        int resetX = configX + configWidth + 4;
        int configHeight = 20;
        // Only three kinds of control are made here: a toggle, a slider or a text field. MaLiLib's
        // own row also builds dedicated controls, such as keybind buttons for hotkey options and
        // cycling buttons for option-list options. In this stub, any option of those kinds that is
        // an IConfigValue gets a plain text field instead, and any other option gets no control
        // and no reset button.
        if (this.config instanceof IConfigBoolean toggle) {
            ConfigButtonBoolean button = new ConfigButtonBoolean(configX, configY, configWidth, configHeight, toggle);
            this.addConfigButtonEntry(resetX, configY, toggle, button);
        } else if (this.config instanceof IConfigSlider slider && slider.shouldUseSlider()) {
            this.addConfigSliderEntry(configX, configY, resetX, configWidth, configHeight, slider);
        } else if (this.config instanceof IConfigValue value) {
            this.addConfigTextFieldEntry(configX, configY, resetX, configWidth, configHeight, value);
        }
    }

    /**
     * The label a config list shows for the option: its display name, or its name without one.
     */
    static String labelOf(IConfigBase config) {
        String label = config.getConfigGuiDisplayName();
        return label == null || label.isBlank() ? config.getName() : label;
    }

    protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
        ButtonGeneric resetButton = this.createResetButton(x, y, config);
        this.addButton(configButton, new ConfigOptionChangeListenerButton(config, resetButton, null));
        this.addButton(resetButton, new ConfigOptionListenerResetConfig(config,
                new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton), resetButton, null));
    }

    protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
        GuiTextFieldGeneric textField = this.createTextField(x, y + 1, width - 4, height - 3);
        textField.method_1880(this.maxTextfieldTextLength);
        textField.method_1852(config.getStringValue());
        ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
        this.addTextField(textField, new ConfigOptionChangeListenerTextField(config, textField, resetButton));
        this.addButton(resetButton, new ConfigOptionListenerResetConfig(config,
                new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField), resetButton, null));
    }

    protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
        ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
        ISliderCallback callback;
        if (config instanceof IConfigDouble doubleConfig) {
            callback = new SliderCallbackDouble(doubleConfig, resetButton);
        } else if (config instanceof IConfigInteger integerConfig) {
            callback = new SliderCallbackInteger(integerConfig, resetButton);
        } else {
            return;
        }
        this.addWidget(new WidgetSlider(x, y, width, height, callback));
        this.addButton(resetButton, new ConfigOptionListenerResetConfig(config, null, resetButton, null));
    }

    /**
     * A "Reset" button, enabled iff the option differs from its default.
     */
    protected ButtonGeneric createResetButton(int x, int y, IConfigResettable config) {
        String label = "Reset";
        ButtonGeneric button = new ButtonGeneric(x, y, Math.max(36, StringUtils.getStringWidth(label) + 10), 20, label);
        button.setEnabled(config.isModified());
        return button;
    }

    protected GuiTextFieldGeneric createTextField(int x, int y, int width, int height) {
        return new GuiTextFieldGeneric(x, y, width, height, class_310.method_1551().field_1772);
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, class_332 drawContext) {
        if (this.config == null) {
            return;
        }
        this.drawString(this.x, this.y + 7, 0xFFFFFFFF, labelOf(this.config), drawContext);
        super.render(mouseX, mouseY, selected, drawContext);
        String comment = this.config.getComment();
        boolean overLabel = mouseX >= this.x && mouseX < this.x + this.maxLabelWidth
                && mouseY >= this.y && mouseY < this.y + this.height;
        if (overLabel && comment != null && !comment.isBlank()) {
            class_327 font = class_310.method_1551().field_1772;
            List<class_5481> lines = font.method_1728(class_2561.method_43470(StringUtils.translate(comment)), 250);
            drawContext.method_51447(font, lines, mouseX, mouseY);
        }
    }

    /**
     * Whether a text field of this row holds text its option does not have.
     */
    boolean hasPendingText() {
        if (!(this.config instanceof IConfigValue value)) {
            return false;
        }
        for (GuiTextFieldGeneric textField : this.getTextFields()) {
            if (!textField.method_1882().equals(value.getStringValue())) {
                return true;
            }
        }
        return false;
    }
}
