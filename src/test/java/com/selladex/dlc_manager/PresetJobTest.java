/*
 * Defines two presets: PvP set enables a and data pack dp, while Build set enables b and conflicts
 * with pvp. The preset screen is then used to check that turning a preset on stages its DLC in the
 * manager and that Discard drops the staged change. Apply must then write the files and record the
 * enabled preset id in dlc/preset/_state.json.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: switch presets in the preset manager, discard, and keep them with the manager's Apply. */
class PresetJobTest {
    @TempDir
    Path game;

    @Test
    void presetsSwitchTheirDlcAndAreKeptOnApply() throws Exception {
        write("dlc/a.jar", "A");
        write("dlc/b.jar", "B");
        write("dlc/packs/dp/pack.mcmeta", "{}");
        write("dlc/packs/dp/data/x.json", "{}");
        write("dlc/preset/pvp.json", "{name:'PvP set',enable:['a','dp']}");
        write("dlc/preset/build.json", "{name:'Build set',enable:['b'],conflicts:['pvp']}");
        ModHost host = new ModHost(game);

        // Rows in name order: [1] Build set, [2] PvP set; turning PvP on blocks Build.
        String presets = host.run("/dlcmanager", "click Presets", "click 2");
        // With PvP set on, Build set's toggle is printed inactive because of its conflict with
        // pvp.
        assertTrue(presets.contains("[1] \"\" PresetToggleButton x=24 y=74 w=14 h=14 inactive"), presets);
        // The staged DLC shows ON with a restart note before anything has been applied.
        assertTrue(host.run("click Back").contains("  a (restart needed)\n  ON\n"));
        host.run("click Discard and back");
        assertTrue(host.run("/dlcmanager").contains("  a\n  OFF\n"));

        host.run("click Presets", "click 2", "click Back", "click Apply", "click Later");
        assertTrue(Files.exists(game.resolve("mods/a.jar")) && Files.exists(game.resolve("world/datapacks/dp/data/x.json")));
        assertFalse(Files.exists(game.resolve("mods/b.jar")));
        // The state stores the preset id taken from the file name, pvp, not the display name.
        assertTrue(state().contains("\"enabled\": [\n    \"pvp\"\n  ]"), state());

        // Turning PvP off and then Build on switches the applied set: b appears, a and dp are
        // removed, and the state lists build.
        host.run("/dlcmanager", "click Presets", "click 2", "click 1", "click Back", "click Apply", "click Later");
        assertEquals("B", Files.readString(game.resolve("mods/b.jar")));
        assertFalse(Files.exists(game.resolve("mods/a.jar")) || Files.exists(game.resolve("world/datapacks/dp")));
        assertTrue(state().contains("\"enabled\": [\n    \"build\"\n  ]"), state());
    }

    private String state() throws Exception {
        return Files.readString(game.resolve("dlc/preset/_state.json"));
    }

    private void write(String path, String text) throws Exception {
        ModHost.write(game.resolve(path), text);
    }
}
