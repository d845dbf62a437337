/*
 * Walks one game directory through the toggle-and-apply flow and checks that each target
 * directory, both data pack roots and options.txt follow every apply. It covers a hot-reload apply
 * of a resource pack and the tacz folder, then a restart apply of mods where b needs a and c
 * conflicts with b, together with an alarm-guarded file that has a custom target. After that it
 * runs Disable all, and a last case checks that a DLC whose dependencies conflict with each other
 * is skipped along with them.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: switch DLC on and off with the prompts, then Apply with hot reload and with restart. */
class ManagerToggleApplyJobTest {
    @TempDir
    Path game;
    private ModHost host;

    @Test
    void togglesAndAppliesIntoEveryTarget() throws Exception {
        // The datapackRoot value lists two roots split by a semicolon, which is why the data pack
        // is later checked under both world/datapacks and dp2.
        write("config/dlc_manager.json", "{ui:{alarmWaitingTime:0},paths:{datapackRoot:'world/datapacks;dp2'}}");
        write("dlc/a.jar", "A");
        write("dlc/b.jar", "B");
        write("dlc/b.json", "{dependencies:['a']}");
        write("dlc/c.jar", "C");
        write("dlc/c.json", "{conflicts:['b']}");
        write("dlc/packs/rp/pack.mcmeta", "{}");
        write("dlc/packs/dp/pack.mcmeta", "{}");
        write("dlc/packs/dp/data/x.json", "{}");
        write("dlc/tacz/gun.zip", "G");
        write("dlc/other/w.txt", "W");
        // The target puts w.txt at shaderpacks/w.txt, and the alarm flag makes enabling it show a
        // prompt carrying the tooltip text.
        write("dlc/other/w.json", "{target:'shaderpacks/w.txt',alarm:true,tooltip:'Danger ahead'}");
        // Naming tacz in dlc.extraMods gives that folder its own TACZ packs filter and applies its
        // files to the game dir's tacz folder; the property is cleared after each test.
        System.setProperty("dlc.extraMods", "tacz");
        host = new ModHost(game);

        // Hot reload: one resource pack, the TACZ folder group, applied while another filter shows.
        host.run("/dlcmanager", "click Resource packs", "click OFF", "click TACZ packs", "click Enable folder");
        assertTrue(host.run("click Apply").contains("Reload now"));
        host.run("click Reload now");
        host.waitFor("Resources reloaded");
        assertTrue(Files.exists(game.resolve("tacz/gun.zip")));
        assertTrue(Files.isDirectory(game.resolve("resourcepacks/rp")));
        assertTrue(options().contains("file/rp"));
        // After the reload the resource pack row must no longer carry a reload note.
        assertFalse(host.run("/dlcmanager", "click Resource packs").contains("reload needed"));

        // Restart: the alarm, the dependency and conflict prompts, then enable all skipping a conflict.
        host.run("click Other", "click OFF");
        assertTrue(host.run("click 213 185").contains("Danger ahead")); // the "I have read" box
        host.run("click Enable", "click Mods");
        // Mods are listed a, b, c, so toggle(1) is b, whose missing dependency a brings up the
        // prompt.
        assertTrue(toggle(1).contains("This DLC needs: a."));
        host.run("click Enable dependencies");
        // toggle(2) is c, and because b is now on, enabling c offers to turn b off.
        assertTrue(toggle(2).contains("b will be turned off"));
        host.run("click Turn them off and enable", "click All", "click Enable all", "click Yes");
        // Enable all meets the b and c conflict again; skipping it leaves a and c on and b off, as
        // the file checks below confirm.
        host.run("click Skip conflicting DLC and enable the rest", "click Apply", "click Later");
        assertEquals("AC", Files.readString(game.resolve("mods/a.jar")) + Files.readString(game.resolve("mods/c.jar")));
        assertFalse(Files.exists(game.resolve("mods/b.jar")));
        assertTrue(Files.exists(game.resolve("world/datapacks/dp/data/x.json")));
        assertTrue(Files.exists(game.resolve("dp2/dp/data/x.json")));
        assertEquals("W", Files.readString(game.resolve("shaderpacks/w.txt")));

        host.run("/dlcmanager", "click Disable all", "click Yes", "click Apply", "click Later");
        try (var left = Files.list(game.resolve("mods"))) {
            assertEquals(0, left.count());
        }
        assertFalse(Files.exists(game.resolve("tacz/gun.zip")) || Files.exists(game.resolve("dp2/dp"))
                || Files.exists(game.resolve("world/datapacks/dp")) || Files.exists(game.resolve("shaderpacks/w.txt")));
        assertFalse(options().contains("file/rp"));

        // A folder's DLC needing d and e (on), where d conflicts with e: skipping d skips the DLC too.
        write("dlc/z/d.jar", "D");
        write("dlc/z/d.json", "{conflicts:['e']}");
        write("mods/e.jar", "E");
        write("dlc/z/e.jar", "E");
        write("dlc/grp/t.jar", "T");
        write("dlc/grp/t.json", "{dependencies:['d','e']}");
        host.run("/dlcmanager", "click Mods", "click Enable folder", "click Enable this type with dependencies");
        // t needs d and e, and d conflicts with e, which is already in mods, so skipping d must
        // also leave t off instead of listing it as pending.
        assertFalse(host.run("click Skip conflicting DLC and enable the rest").contains("t (restart needed)"));
    }

    @AfterEach
    void clearProperty() {
        System.clearProperty("dlc.extraMods");
    }

    /** Clicks the n-th ON/OFF toggle of the list shown last. */
    private String toggle(int n) {
        // Matches each toggle printed as [id] "ON" or "OFF"; group 1 is the id that the click
        // command uses.
        Matcher m = Pattern.compile("\\[(\\d+)] \"(ON|OFF)\"").matcher(host.run("screen"));
        // The loop finds n+1 matches, so n counts from zero and m is left on the n-th toggle.
        for (int i = 0; i <= n; i++) {
            assertTrue(m.find());
        }
        return host.run("click " + m.group(1));
    }

    private String options() throws Exception {
        return Files.readString(game.resolve("options.txt"));
    }

    private void write(String path, String text) throws Exception {
        ModHost.write(game.resolve(path), text);
    }
}
