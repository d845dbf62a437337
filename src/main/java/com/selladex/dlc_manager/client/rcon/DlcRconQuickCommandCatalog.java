/*
 * Builds one fixed list of quick-command items when the class loads, and commandItems hands that
 * same list to every caller, so its order is the order the items are shown in. Each item is either
 * a group separator with an empty command or a command that can be run as it stands.
 */
package com.selladex.dlc_manager.client.rcon;

import java.util.List;

/**
 * The quick RCON commands: complete vanilla commands that need no argument, in groups. Each group
 * starts with a separator whose label is a translation key; each command has its own key
 * ({@code dlc_manager.server.rcon_quick.*}).
 */
public final class DlcRconQuickCommandCatalog {
    private static final String PREFIX = "dlc_manager.server.rcon_quick.";
    /**
     * A command falls under the nearest separator above it, so a new command must go after its
     * group's separator and before the next one. List.of makes the list unmodifiable, so callers
     * cannot change it.
     */
    private static final List<QuickCommandItem> ITEMS = List.of(
            separator("group_server"),
            command("list", "list"),
            command("save_all", "save-all"),
            command("banlist", "banlist"),
            command("whitelist_list", "whitelist list"),
            command("whitelist_on", "whitelist on"),
            command("whitelist_off", "whitelist off"),
            separator("group_time"),
            command("time_day", "time set day"),
            command("time_noon", "time set noon"),
            command("time_night", "time set night"),
            command("time_midnight", "time set midnight"),
            separator("group_weather"),
            command("weather_clear", "weather clear"),
            command("weather_rain", "weather rain"),
            command("weather_thunder", "weather thunder"),
            separator("group_difficulty"),
            command("difficulty_peaceful", "difficulty peaceful"),
            command("difficulty_easy", "difficulty easy"),
            command("difficulty_normal", "difficulty normal"),
            command("difficulty_hard", "difficulty hard"));

    private DlcRconQuickCommandCatalog() {
    }

    public static List<QuickCommandItem> commandItems() {
        return ITEMS;
    }

    private static QuickCommandItem separator(String key) {
        // Separators carry an empty command rather than null, so the separator flag, not the
        // command text, is what tells the two kinds apart.
        return new QuickCommandItem(true, PREFIX + key, "");
    }

    private static QuickCommandItem command(String key, String command) {
        return new QuickCommandItem(false, PREFIX + key, command);
    }

    public record QuickCommandItem(boolean separator, String labelKey, String command) {
    }
}
