/*
 * Tests when DlcNoticeRuntime hands out the notice config, by rewriting dlc/notice.json5 in a
 * temporary game folder with different showFrequency values and by switching the display mode.
 * Each consume method returns a config when the notice should open and null otherwise, so a pair
 * of calls shows whether a notice is handed out once or on every call. The notice helper blocks
 * until DlcNoticeConfig serves the new content, so each step tests the frequency just written.
 */
package com.selladex.dlc_manager.client.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When the notice opens by itself, per show frequency and display mode. */
class DlcNoticeRuntimeTest {
    @TempDir
    Path game;
    /**
     * Read once per test instance, before the test changes the property; it may be null.
     */
    private final String previousGameDir = System.getProperty("dlc.gameDir");

    @AfterEach
    void restore() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
        // Reloads the paths so later tests do not resolve against this test's deleted temp folder.
        DlcPathConfig.load();
    }

    @Test
    void onceIsShownOnceOtherFrequenciesAgain() throws Exception {
        System.setProperty("dlc.gameDir", game.toString());
        DlcPathConfig.load();
        // With no notice file written yet, even forcing yields nothing.
        assertNull(DlcNoticeRuntime.forceNoticeConfig());

        notice("once");
        assertTrue(DlcNoticeRuntime.isNoticeEnabled());
        // Under the default display mode a once notice goes to the manager screen, not the title
        // screen.
        assertNull(DlcNoticeRuntime.consumeTitleNoticeConfig());
        assertNotNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
        assertNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
        // Forcing still returns the notice after the once notice has been consumed.
        assertNotNull(DlcNoticeRuntime.forceNoticeConfig());

        notice("every_launch");
        assertNotNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
        assertNull(DlcNoticeRuntime.consumeManagerNoticeConfig());

        JsonObject ui = new JsonObject();
        ui.addProperty("noticeDisplayMode", "main_menu_button");
        JsonObject settings = new JsonObject();
        settings.add("ui", ui);
        // Switches the display mode to the main menu button; from then on neither consume method
        // opens a once notice.
        DlcPathConfig.applyJson(settings);
        notice("once");
        assertNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
        assertNull(DlcNoticeRuntime.consumeTitleNoticeConfig());

        notice("always");
        DlcNoticeConfig config = DlcNoticeRuntime.consumeTitleNoticeConfig();
        assertNotNull(config);
        // An always notice is returned again on every call.
        assertNotNull(DlcNoticeRuntime.consumeTitleNoticeConfig());
        config.setNeverShow(true);
        // neverShow wins over the always frequency.
        assertNull(DlcNoticeRuntime.consumeTitleNoticeConfig());
    }

    /** Writes the notice and waits (bounded) until DlcNoticeConfig serves it. */
    private void notice(String frequency) throws Exception {
        Path file = game.resolve("dlc/notice.json5");
        Files.createDirectories(file.getParent());
        byte[] bytes = ("{showFrequency: '" + frequency + "', title: 'News', contents: 'Hello'}").getBytes();
        Files.write(file, bytes);
        // The fingerprint is the SHA-256 hex of exactly the bytes written, so a match proves
        // load() serves this content and not the previous file.
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for at most 5 s; the assert after the loop fails the test if the new
        // content never appears.
        while (!fingerprint.equals(DlcNoticeConfig.load().getFingerprint()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(fingerprint, DlcNoticeConfig.load().getFingerprint());
    }
}
