// Stand-in for MaLiLib's GuiConfigsBase (fi.dy.masa.malilib.gui.GuiConfigsBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen listing config options, one row each. Every initGui() makes a new list from the
 * options' current values. The screen remembers each option's value at its first initGui() (or at
 * the last saveConfigValues()), so the list can tell whether anything was changed even across the
 * list rebuilds that follow a reset.
 */
public abstract class GuiConfigsBase extends GuiListBase<GuiConfigsBase.ConfigOptionWrapper, WidgetConfigOption, WidgetListConfigOptions> {
    private final Map<IConfigValue, String> savedValues = new IdentityHashMap<>();
    private boolean valuesSaved;
    private int configWidth = 204;

    protected GuiConfigsBase(int listX, int listY, String titleKey) {
        super(listX, listY);
        this.setTitle(StringUtils.translate(titleKey));
    }

    public abstract List<ConfigOptionWrapper> getConfigs();

    public abstract boolean useKeybindSearch();

    public void setConfigWidth(int configWidth) {
        this.configWidth = configWidth;
    }

    public int getConfigWidth() {
        return this.configWidth;
    }

    @Override
    protected int getBrowserWidth() {
        return this.field_22789 - 20;
    }

    @Override
    protected int getBrowserHeight() {
        return this.field_22790 - 80;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int listX, int listY) {
        return new WidgetListConfigOptions(listX, listY, this.getBrowserWidth(), this.getBrowserHeight(),
                this.getConfigWidth(), 0.0f, this.useKeybindSearch(), this);
    }

    @Override
    public void initGui() {
        if (!this.valuesSaved) {
            this.saveConfigValues();
        }
        this.reCreateListWidget();
        super.initGui();
    }

    /**
     * Takes the current value of every option on this screen as its unmodified state.
     */
    public void saveConfigValues() {
        this.savedValues.clear();
        for (ConfigOptionWrapper wrapper : this.getConfigs()) {
            if (wrapper.getConfig() instanceof IConfigValue value) {
                this.savedValues.put(value, value.getStringValue());
            }
        }
        this.valuesSaved = true;
    }

    /**
     * Whether any option now holds another value than when last saved.
     */
    public boolean configValuesChanged() {
        for (Map.Entry<IConfigValue, String> saved : this.savedValues.entrySet()) {
            if (!saved.getKey().getStringValue().equals(saved.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One row of a config list: an option.
     */
    public static class ConfigOptionWrapper {
        /**
         * Option rows only; MaLiLib's wrapper can also hold a plain text label instead of an
         * option.
         */
        private final IConfigBase config;

        private ConfigOptionWrapper(IConfigBase config) {
            this.config = config;
        }

        public IConfigBase getConfig() {
            return this.config;
        }

        /**
         * One wrapper per option, in order; null entries are left out.
         */
        public static List<ConfigOptionWrapper> createFor(Collection<? extends IConfigBase> configs) {
            List<ConfigOptionWrapper> wrappers = new ArrayList<>();
            for (IConfigBase config : configs) {
                if (config != null) {
                    wrappers.add(new ConfigOptionWrapper(config));
                }
            }
            return wrappers;
        }
    }
}
