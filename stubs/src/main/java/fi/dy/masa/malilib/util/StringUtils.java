// Stand-in for MaLiLib's StringUtils (fi.dy.masa.malilib.util.StringUtils), for running the mod outside the game.
package fi.dy.masa.malilib.util;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Translation and text width through the game's own text and font.
 */
public class StringUtils {
    /**
     * Translates the key with %s arguments like the game's translatable text; a key without a
     * translation comes back unchanged.
     */
    public static String translate(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }

    public static int getStringWidth(String text) {
        return class_310.method_1551().field_1772.method_1727(text);
    }
}
