/*
 * Checks, through ModHost over a temporary game directory, that a first-run config opens the
 * manager at startup and lists mods under their folders (mods, then mods/extra) with each DLC OFF.
 * It then checks that the type filters hide and restore rows, and that the title button and
 * /dlcmanager reopen the manager.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: open the manager (first run, title button, /dlcmanager) and list the DLC by type and folder. */
class ManagerOpenListJobTest {
    private static final String MANAGER = "screen: com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen";

    @TempDir
    Path game;

    @Test
    void opensAndListsByTypeAndFolder() throws Exception {
        write("config/dlc_manager.json", "{ui:{isShowOnFirstRun:true}}");
        write("dlc/mods/a.jar", "A");
        write("dlc/mods/extra/b.jar", "B");
        // A folder holding pack.mcmeta and a data subfolder is listed under Data packs as the
        // single entry dp, not as its separate files.
        write("dlc/packs/dp/pack.mcmeta", "{}");
        write("dlc/packs/dp/data/x.json", "{}");
        ModHost host = new ModHost(game);

        String first = host.run("screen");
        assertTrue(first.startsWith(MANAGER), first);
        // Opening the manager on first run leaves this marker file, so the first-run display is
        // tied to its presence.
        assertTrue(Files.exists(game.resolve("dlc/ShownOnFirstRun")));
        assertTrue(first.contains("  Mods\n  mods\n  Enable folder\n  a\n  OFF\n  mods/extra\n  Enable folder\n  b\n"), first);
        // The marker file sits inside the dlc folder but must never be listed as a DLC.
        assertFalse(first.contains("ShownOnFirstRun"));

        String data = host.run("click Data packs");
        assertTrue(data.contains("\"[Data packs]\"") && data.contains("  packs\n  Enable folder\n  dp\n  OFF\n"), data);
        assertFalse(data.contains("  a\n") || data.contains("  Mods\n  mods\n"), data);
        assertTrue(host.run("click All").contains("  Mods\n  mods\n"));

        assertTrue(host.run("click Back").contains("screen: net.minecraft.class_442"));
        assertTrue(host.run("click dlc_manager.title").contains(MANAGER));
        host.run("click Back");
        assertTrue(host.run("/dlcmanager").contains(MANAGER));
    }

    private void write(String path, String text) throws Exception {
        ModHost.write(game.resolve(path), text);
    }
}
