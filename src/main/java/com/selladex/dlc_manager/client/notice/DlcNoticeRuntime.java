package com.selladex.dlc_manager.client.notice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Decides when the notice opens by itself. Each display mode has one automatic path:
 * {@code main_menu_button} the title screen (end of the start-up prompts), {@code manager_button}
 * the DLC manager, {@code main_menu_panel} none (the panel already shows it). On its path an
 * enabled notice that the player did not set to "never show" is due: {@code ONCE} if this notice
 * (its file's fingerprint) was never shown before, {@code EVERY_LAUNCH} if it was not shown yet
 * this session, {@code ALWAYS} each time. Consuming a due notice records it as shown; for ONCE in
 * {@code <configDir>/dlc_manager_notice_shown.json} ({@code {"fingerprint": "<sha-256>"}}), next to
 * the never-show state of {@link DlcNoticeConfig}. The notice buttons open it whenever it is
 * enabled.
 */
public final class DlcNoticeRuntime {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SHOWN_FILE = "dlc_manager_notice_shown.json";

    /**
     * Held in memory only, so it empties on restart; this is what limits EVERY_LAUNCH to once per
     * session. Guarded by the lock of consume.
     */
    private static final Set<String> SHOWN_THIS_SESSION = new HashSet<>();

    private DlcNoticeRuntime() {
    }

    /**
     * Null unless the display mode is main_menu_button and the notice is due.
     */
    public static DlcNoticeConfig consumeTitleNoticeConfig() {
        return DlcPathConfig.isNoticeDisplayModeMainMenuButton() ? consume() : null;
    }

    public static DlcNoticeConfig consumeManagerNoticeConfig() {
        return DlcPathConfig.isNoticeDisplayModeManagerButton() ? consume() : null;
    }

    /**
     * Ignores never-show and the frequency; used by the notice buttons.
     */
    public static DlcNoticeConfig forceNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        return config.isNoticeEnabled() ? config : null;
    }

    public static boolean isNoticeEnabled() {
        return DlcNoticeConfig.load().isNoticeEnabled();
    }

    /**
     * Synchronized so two screens cannot both receive the same ONCE notice.
     */
    private static synchronized DlcNoticeConfig consume() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled() || config.isNeverShow()) {
            return null;
        }
        String fingerprint = config.getFingerprint();
        switch (config.getShowFrequency()) {
            case ONCE -> {
                if (fingerprint.equals(readShownFingerprint())) {
                    return null;
                }
                // Recorded when handed out, not when closed. If writing fails, the stored
                // fingerprint still differs, so the notice stays due.
                writeShownFingerprint(fingerprint);
            }
            case EVERY_LAUNCH -> {
                if (SHOWN_THIS_SESSION.contains(fingerprint)) {
                    return null;
                }
            }
            case ALWAYS -> {
            }
        }
        // Every consumed notice joins the session set; ALWAYS never checks it.
        SHOWN_THIS_SESSION.add(fingerprint);
        return config;
    }

    private static Path shownFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(SHOWN_FILE);
    }

    private static String readShownFingerprint() {
        // A missing or unreadable file, or a non-text value, reads as never shown. Only one
        // fingerprint is kept, so a changed notice replaces the record.
        JsonObject json = Json5Util.readObject(shownFile());
        JsonElement value = json == null ? null : json.get("fingerprint");
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void writeShownFingerprint(String fingerprint) {
        JsonObject json = new JsonObject();
        json.addProperty("fingerprint", fingerprint);
        try {
            Json5Util.writeObject(shownFile(), json);
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] could not record the shown notice in {}: {}", shownFile(), e.toString());
        }
    }
}
