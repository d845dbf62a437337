package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import java.util.Map;

import net.minecraft.class_310;

/**
 * Display names of local DLC items. An item's name is looked up in its display names for the
 * client language, then en_us, then any language; without one it is the item's plain name, then
 * its identifier. An identifier that names no scanned item is shown as written.
 */
public final class DlcDisplayNameUtil {
    private DlcDisplayNameUtil() {
    }

    /**
     * Never returns null; a null item gives an empty string.
     */
    public static String resolveDisplayName(DlcItem item) {
        if (item == null) {
            return "";
        }
        Map<String, String> names = item.getDisplayNames();
        if (names != null && !names.isEmpty()) {
            // Read on each call, so the current client language is used.
            String lang = class_310.method_1551().field_1690.field_1883;
            String name = names.get(lang);
            if (isBlank(name)) {
                name = names.get("en_us");
            }
            if (isBlank(name)) {
                // The first non-blank value in the map's own iteration order.
                name = names.values().stream().filter(value -> !isBlank(value)).findFirst().orElse(null);
            }
            if (!isBlank(name)) {
                return name;
            }
        }
        // Blank display names fall through to the plain name, then the identifier, then an empty
        // string.
        if (!isBlank(item.getName())) {
            return item.getName();
        }
        return item.getIdentifier() == null ? "" : item.getIdentifier();
    }

    /**
     * Null gives an empty string, never null.
     */
    public static String resolveDisplayName(String identifier) {
        if (identifier == null) {
            return "";
        }
        DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
        return item == null ? identifier : resolveDisplayName(item);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
