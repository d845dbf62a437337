// Stand-in for MaLiLib's WidgetListConfigOptions (fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.Collection;
import java.util.List;

/**
 * The option list of a config screen: one WidgetConfigOption per option of the screen, 22 px
 * high. Each initGui() first sizes the label column by getMaxNameLengthWrapped. Changes are
 * measured against the values the screen saved (see GuiConfigsBase), so they survive the list
 * being rebuilt. This stand-in has no search bar, so zLevel and useKeybindSearch are unused.
 */
public class WidgetListConfigOptions extends WidgetListConfigOptionsBase<ConfigOptionWrapper, WidgetConfigOption> {
    protected final GuiConfigsBase parent;

    public WidgetListConfigOptions(int x, int y, int width, int height, int configWidth, float zLevel,
                                   boolean useKeybindSearch, GuiConfigsBase parent) {
        super(x, y, width, height, configWidth);
        this.parent = parent;
        this.browserEntryHeight = 22;
    }

    @Override
    protected Collection<ConfigOptionWrapper> getAllEntries() {
        return this.parent.getConfigs();
    }

    @Override
    protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd, ConfigOptionWrapper wrapper) {
        return new WidgetConfigOption(x, y, this.browserEntryWidth, this.browserEntryHeight, this.maxLabelWidth,
                this.configWidth, wrapper, listIndex, this.parent, this);
    }

    @Override
    public void initGui() {
        this.maxLabelWidth = this.getMaxNameLengthWrapped(this.parent.getConfigs());
        super.initGui();
    }

    /**
     * The width of the widest label (the display name, or the name when there is none).
     */
    public int getMaxNameLengthWrapped(List<ConfigOptionWrapper> wrappers) {
        int width = 0;
        for (ConfigOptionWrapper wrapper : wrappers) {
            IConfigBase config = wrapper.getConfig();
            if (config != null) {
                width = Math.max(width, StringUtils.getStringWidth(WidgetConfigOption.labelOf(config)));
            }
        }
        return width;
    }

    @Override
    public boolean wereConfigsModified() {
        if (this.parent.configValuesChanged()) {
            return true;
        }
        for (WidgetConfigOption widget : this.getListWidgets()) {
            if (widget.hasPendingText()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyPendingModifications() {
        for (WidgetConfigOption widget : this.getListWidgets()) {
            widget.applyTextFields();
        }
    }

    @Override
    public void clearConfigsModifiedFlag() {
        this.parent.saveConfigValues();
    }
}
