/*
 * Changes settings through Mod Menu and through the manager, then checks config/dlc_manager.json
 * after each step. In Mod Menu, the DLC folder becomes mydlc, and the manager then lists
 * mydlc/x.jar. In the manager, toggling "Show Enable all" and cancelling with Discard must keep
 * the button and the stored true. Toggling it again and saving hides the button, stores false and
 * leaves dlcRoot as set.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: change and save a setting from Mod Menu and from the manager; Cancel discards. */
class SettingsJobTest {
    @TempDir
    Path game;

    @Test
    void savesFromModMenuAndManagerAndCancelDiscards() throws Exception {
        Files.createDirectories(game.resolve("mydlc"));
        Files.writeString(game.resolve("mydlc/x.jar"), "X");
        ModHost host = new ModHost(game);

        // Mod Menu: the DLC folder field [6] "dlc" becomes "mydlc".
        host.run("modmenu", "click 6", "key end", "key backspace", "key backspace", "key backspace", "type mydlc");
        // Save returns to the title screen, shown as net.minecraft.class_442 in the dump.
        assertTrue(host.run("click Save").contains("screen: net.minecraft.class_442"));
        assertTrue(config().contains("\"dlcRoot\": \"mydlc\""), config());
        // With dlcRoot mydlc the manager lists x under Mods, switched off.
        assertTrue(host.run("/dlcmanager").contains("  Mods\n  x\n  OFF\n"));

        // From the manager: [6] is "Show \"Enable all\"" on the Interface tab.
        host.run("click Settings", "click Interface");
        assertTrue(host.run("click 6").contains("  Show \"Enable all\"\n  false\n"));
        host.run("click Cancel");
        // Cancel asks about the unsaved toggle; Discard drops it, so the button stays and the file
        // keeps true.
        String back = host.run("click Discard");
        assertTrue(back.contains("DlcMaLiLibScreen") && back.contains("\"Enable all\""), back);
        assertTrue(config().contains("\"isEnableAllButtonShown\": true"));

        host.run("click Settings", "click Interface", "click 6");
        String saved = host.run("click Save");
        // Saving hides the Enable all button as soon as the manager returns.
        assertTrue(saved.contains("DlcMaLiLibScreen") && !saved.contains("\"Enable all\""), saved);
        assertTrue(config().contains("\"isEnableAllButtonShown\": false"));
        assertTrue(config().contains("\"dlcRoot\": \"mydlc\""));
    }

    private String config() throws Exception {
        return Files.readString(game.resolve("config/dlc_manager.json"));
    }
}
