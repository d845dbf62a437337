/*
 * Tests DlcPresetRuntimeState over three scanned mods and three presets in a temporary game
 * folder. Turning a preset on writes overrides into DlcRuntimeState, and preset status (ON, PART,
 * OFF) is read back from those overrides. Enabled presets also block conflicting mods, the mods
 * that depend on them and other presets that need them. syncStatusFromRuntime followed by clearAll
 * and reload shows which state survives a restart. The order of calls matters throughout, because
 * each step starts from the overrides left by the one before.
 */
package com.selladex.dlc_manager.client.preset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Presets pushed over the DLC runtime state, with their statuses and blocks. */
class DlcPresetRuntimeStateTest {
    @TempDir
    Path game;
    private final String previousGameDir = System.getProperty("dlc.gameDir");

    @AfterEach
    void restore() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
        DlcPathConfig.load();
        // Preset and override state belongs to the classes rather than to this instance, so it is
        // cleared here or it would carry into other tests.
        DlcPresetRuntimeState.clearAll();
        DlcRuntimeState.clearOverrides();
    }

    @Test
    void presetsEnableConflictAndKeepTheirStatus() throws IOException {
        System.setProperty("dlc.gameDir", game.toString());
        DlcPathConfig.load();
        for (String mod : new String[]{"pa", "pb", "pc"}) {
            write("dlc/mods/" + mod + ".jar", mod);
        }
        // pc depends on pb, so blocking pb later also blocks pc.
        write("dlc/mods/pc.json5", "{dependencies: ['pb']}");
        write("dlc/preset/pvp.json5", "{name: 'PvP', enable: ['pa', 'pb']}");
        write("dlc/preset/lite.json5", "{id: 'Lite', conflicts: ['pb']}");
        // all names the PvP preset as 'PVP', so preset references ignore case; it turns on pvp's
        // mods plus pc.
        write("dlc/preset/all.json5", "{enable: ['PVP', 'pc']}");
        List<DlcItem> items = new DlcScanner().scan().get(DlcType.MOD);
        for (DlcItem item : items) {
            // Every mod starts off in its baseline, so any true override comes from a preset.
            DlcRuntimeState.updateBaseline(item.getId(), false);
        }
        DlcRuntimeState.updateItemIndex(items);
        DlcRuntimeState.clearOverrides();
        DlcPresetRuntimeState.clearAll();
        DlcPresetRuntimeState.reload();
        // Ids come from the id key, or else from the file name, and are sorted ignoring case;
        // plain String order would put "Lite" first.
        assertEquals(List.of("all", "Lite", "pvp"), DlcPresetRuntimeState.getPresets().stream().map(DlcPresetEntry::getId).toList());

        DlcPresetRuntimeState.setPresetEnabled("pvp", true);
        assertEquals(List.of(true, true), List.of(on("pa"), on("pb")));
        assertEquals(DlcPresetStatus.ON, DlcPresetRuntimeState.getPresetStatus("pvp"));
        assertEquals(DlcPresetStatus.OFF, DlcPresetRuntimeState.getPresetStatus("all"));
        // Lite conflicts with pb, which pvp has just enabled, so Lite is blocked, and its blocker
        // is reported by pvp's display name PvP.
        assertTrue(DlcPresetRuntimeState.isPresetBlocked("Lite"));
        assertEquals(List.of("PvP"), DlcPresetRuntimeState.getPresetBlockerNames("Lite", "en_us"));

        DlcRuntimeState.setOverride(item("pb").getId(), false);
        // One of pvp's mods turned off by hand makes its status PART rather than OFF.
        assertEquals(DlcPresetStatus.PART, DlcPresetRuntimeState.getPresetStatus("pvp"));
        DlcPresetRuntimeState.applyOverridesToRuntime();
        assertFalse(on("pb"));
        // After persisting, a fresh reload keeps pvp enabled with its PART status, and applying it
        // again keeps pb off instead of turning it back on.
        DlcPresetRuntimeState.syncStatusFromRuntime();
        DlcPresetRuntimeState.clearAll();
        DlcPresetRuntimeState.reload();
        assertEquals(Set.of("pvp"), DlcPresetRuntimeState.getEnabledPresetIds());
        // Index 2 is pvp in the sorted order checked above.
        assertEquals(DlcPresetStatus.PART, DlcPresetRuntimeState.getPresets().get(2).getStatus());
        DlcPresetRuntimeState.applyOverridesToRuntime();
        assertEquals(List.of(true, false), List.of(on("pa"), on("pb")));

        DlcPresetRuntimeState.setPresetEnabled("pvp", false);
        DlcPresetRuntimeState.setPresetEnabled("Lite", true);
        // Disabling pvp takes back its overrides, so pa is off again.
        assertFalse(on("pa"));
        // Identifier lookups ignore case.
        assertTrue(DlcPresetRuntimeState.isDlcBlocked("PB"));
        // pc is blocked only through its dependency on pb, and Lite is reported as the blocker.
        assertTrue(DlcPresetRuntimeState.isDlcBlocked("pc"));
        assertFalse(DlcPresetRuntimeState.isDlcBlocked("pa"));
        assertEquals(List.of("Lite"), DlcPresetRuntimeState.getDlcBlockerNames("pc", "en_us"));
        // With Lite on, the all preset is reported blocked as well.
        assertTrue(DlcPresetRuntimeState.isPresetBlocked("all"));

        DlcRuntimeState.updateBaseline(item("pb").getId(), true);
        // With no presets restored the blocks lift: pb follows its new true baseline and pc stays
        // off.
        DlcPresetRuntimeState.restoreEnabledPresets(Set.of());
        assertFalse(DlcPresetRuntimeState.isDlcBlocked("pb"));
        assertEquals(List.of(true, false), List.of(on("pb"), on("pc")));
        // Enabling all turns on pc directly and pa and pb through its nested pvp reference, so its
        // status is ON.
        DlcPresetRuntimeState.setPresetEnabled("all", true);
        assertEquals(List.of(true, true, true), List.of(on("pa"), on("pb"), on("pc")));
        assertEquals(DlcPresetStatus.ON, DlcPresetRuntimeState.getPresetStatus("all"));
    }

    private static DlcItem item(String identifier) {
        return DlcRuntimeState.getItemByIdentifier(identifier);
    }

    private static boolean on(String identifier) {
        // A missing override counts as off.
        return Boolean.TRUE.equals(DlcRuntimeState.getOverride(item(identifier).getId()));
    }

    private void write(String relative, String text) throws IOException {
        Path file = game.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
