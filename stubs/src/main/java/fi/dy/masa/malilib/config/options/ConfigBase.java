// Stand-in for MaLiLib's ConfigBase (fi.dy.masa.malilib.config.options.ConfigBase), for running the mod outside the game.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.util.StringUtils;

/**
 * Name, comment and display name shared by the option classes. The display name is a translation
 * key or plain text; without one the list shows the option's name.
 */
public abstract class ConfigBase implements IConfigBase {
    private final String name;
    private final String comment;
    private final String prettyName;

    protected ConfigBase(String name, String comment, String prettyName) {
        this.name = name;
        this.comment = comment;
        this.prettyName = prettyName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public String getConfigGuiDisplayName() {
        if (this.prettyName == null || this.prettyName.isBlank()) {
            return this.name;
        }
        return StringUtils.translate(this.prettyName);
    }
}
