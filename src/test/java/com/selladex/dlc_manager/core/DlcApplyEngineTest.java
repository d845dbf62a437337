/*
 * Builds a temporary game directory with a dlc folder containing a mod jar with JSON5 metadata,
 * data and resource pack zips, a TACZ zip, and files and folders with target descriptors, and sets
 * two datapack roots. The tests scan it with DlcScanner, then enable items and run DlcApplier.
 * They check the copies, backups of replaced config files, the applied targets recorded in
 * DlcConfig, and world sync when a server starts. Then they disable everything and check that it
 * is removed or restored. DlcPathConfig.load runs after the game directory property changes in
 * both setup and teardown, so the path settings follow that directory.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.world.DlcWorldSync;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scanning a DLC tree, then applying and un-applying it on a temporary game directory. */
class DlcApplyEngineTest {
    @TempDir
    Path game;
    private String previousGameDir;

    @BeforeEach
    void buildTree() throws IOException {
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", game.toString());
        // Loading resets the settings; applyJson then overrides only the datapack roots, with two
        // semicolon-separated worlds.
        DlcPathConfig.load();
        JsonObject paths = new JsonObject();
        paths.addProperty("datapackRoot", "world/datapacks;world2/datapacks");
        JsonObject root = new JsonObject();
        root.add("paths", paths);
        DlcPathConfig.applyJson(root);

        write("dlc/mods/cool.jar", "jar bytes");
        // The metadata is written loosely: EN-us as a language key, a plain-string tooltip, a
        // comma-separated dependency string and a trailing comma; the scan test expects en_us maps
        // and a list.
        write("dlc/mods/cool.json5", "{identifier: 'Cool', name: {EN-us: 'Cool Mod'}, tooltip: 'hi',"
                + " dependencies: 'lib, core', hidden: true, allowEnableByAll: false, alarm: true,}");
        // dp.zip has a data folder and rp.zip an assets folder, and the scan files them as data
        // pack and resource pack respectively.
        zip("dlc/packs/dp.zip", "pack.mcmeta", "data/x/y.json");
        zip("dlc/packs/rp.zip", "pack.mcmeta", "assets/a.png");
        zip("dlc/tacz/gun.zip", "gun.json");
        write("dlc/shaders/a.txt", "shader");
        // A sidecar .json5 named like a file or folder gives its target; a target ending in a
        // slash puts the folder inside it, as shaderpacks/shaders/a.txt shows.
        write("dlc/shaders.json5", "{type: 'other', target: 'shaderpacks/'}");
        write("dlc/opts.txt", "dlc options");
        // A target without a trailing slash is the exact destination, so config/opts.txt, written
        // below, gets replaced and backed up.
        write("dlc/opts.json5", "{target: 'config/opts.txt'}");
        write("dlc/extra.cfg", "extra");
        write("dlc/extra.json", "{\"target\": \"config/new.cfg\"}");
        // These files sit under dlc, but the scan below lists none of them as items.
        write("dlc/notice.json", "{}");
        write("dlc/update/pkg.zip", "update package");
        write("dlc/remote/_part", "");
        write("config/opts.txt", "original");
    }

    @AfterEach
    void restoreGameDir() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
        DlcPathConfig.load();
    }

    private void write(String relative, String text) throws IOException {
        Path file = game.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private void zip(String relative, String... entries) throws IOException {
        Path file = game.resolve(relative);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
    }

    private static List<String> ids(List<DlcItem> items) {
        return items.stream().map(DlcItem::getId).toList();
    }

    private static List<DlcItem> all(Map<DlcType, List<DlcItem>> grouped) {
        List<DlcItem> result = new ArrayList<>();
        // Merges every type group into one list, in the map's iteration order.
        grouped.values().forEach(result::addAll);
        return result;
    }

    @Test
    void scanFindsEveryDlcWithItsTypeAndMetadata() {
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        assertEquals(List.of("dlc/mods/cool.jar"), ids(grouped.get(DlcType.MOD)));
        assertEquals(List.of("dlc/tacz/gun.zip"), ids(grouped.get(DlcType.TACZ_PACK)));
        assertEquals(List.of("dlc/packs/rp.zip"), ids(grouped.get(DlcType.RESOURCE_PACK)));
        assertEquals(List.of("dlc/packs/dp.zip"), ids(grouped.get(DlcType.DATA_PACK)));
        // Unknown items are the files and folder with descriptors, in id order; the .json5 and
        // .json descriptors are not items themselves.
        assertEquals(List.of("dlc/extra.cfg", "dlc/opts.txt", "dlc/shaders"), ids(grouped.get(DlcType.UNKNOWN)));

        DlcItem cool = grouped.get(DlcType.MOD).get(0);
        assertEquals("Cool", cool.getIdentifier());
        assertEquals(Map.of("en_us", "Cool Mod"), cool.getDisplayNames());
        assertEquals(Map.of("en_us", "hi"), cool.getTooltips());
        assertEquals(List.of("lib", "core"), cool.getDependencies());
        assertTrue(cool.isHidden() && cool.isAlarm() && !cool.isAllowEnableByAll());

        DlcItem opts = grouped.get(DlcType.UNKNOWN).get(1);
        DlcItem shaders = grouped.get(DlcType.UNKNOWN).get(2);
        assertEquals("opts", opts.getIdentifier());
        // opts replaces a file under config and counts as a config type; the shaders folder does
        // not.
        assertTrue(opts.isConfigType());
        assertFalse(shaders.isConfigType());
        assertEquals("shaderpacks/", shaders.getAppliedTargetRaw());
        // Nothing has been applied and no copy is in place yet, so every item starts disabled.
        assertTrue(all(grouped).stream().noneMatch(DlcItem::isEnabled));
    }

    @Test
    void applyCopiesAndBacksUpThenUnapplyRemovesAndRestores() throws IOException {
        List<DlcItem> items = all(new DlcScanner().scan());
        items.forEach(item -> item.setEnabled(true));
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);

        assertEquals("jar bytes", Files.readString(game.resolve("mods/cool.jar")));
        // The data pack is copied into each configured datapack root.
        assertTrue(Files.exists(game.resolve("world/datapacks/dp.zip")) && Files.exists(game.resolve("world2/datapacks/dp.zip")));
        assertTrue(Files.exists(game.resolve("tacz/gun.zip")));
        assertEquals("shader", Files.readString(game.resolve("shaderpacks/shaders/a.txt")));
        // The resource pack gets no copy in resourcepacks, yet its state below is recorded as
        // enabled.
        assertFalse(Files.exists(game.resolve("resourcepacks/rp.zip")));
        assertEquals("dlc options", Files.readString(game.resolve("config/opts.txt")));
        // The original config file is kept under config/dlc_manager_backups at its relative path
        // before being overwritten.
        assertEquals("original", Files.readString(game.resolve("config/dlc_manager_backups/config/opts.txt")));
        assertTrue(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/opts.txt")));
        assertEquals("extra", Files.readString(game.resolve("config/new.cfg")));
        // new.cfg had no original, yet a backup record exists for it, and unapplying later deletes
        // the file instead of leaving it.
        assertTrue(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/new.cfg")));
        assertEquals(List.of("world/datapacks/dp.zip", "world2/datapacks/dp.zip"),
                DlcConfig.getState("dlc/packs/dp.zip").appliedTargets);
        assertTrue(DlcConfig.getState("dlc/packs/rp.zip").enabled);
        assertTrue(all(new DlcScanner().scan()).stream().allMatch(DlcItem::isEnabled));

        // A world being loaded gets the enabled data packs too.
        DlcWorldSync.register();
        Path worldPacks = game.resolve("saves/w/datapacks");
        write("saves/w/datapacks/mine.zip", "player's own pack");
        // Starting a server on saves/w copies the enabled data pack into that world's datapacks
        // folder.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer(game.resolve("saves/w")));
        assertTrue(Files.exists(worldPacks.resolve("dp.zip")));

        items.forEach(item -> item.setEnabled(false));
        // Disabling removes every copy, restores the backed-up config, deletes the newly created
        // one and drops both backup records.
        DlcApplier.apply(items, ApplyMode.TRY_HOT_RELOAD);
        assertFalse(Files.exists(game.resolve("mods/cool.jar")));
        assertFalse(Files.exists(game.resolve("world/datapacks/dp.zip")) || Files.exists(game.resolve("world2/datapacks/dp.zip")));
        assertFalse(Files.exists(game.resolve("tacz/gun.zip")) || Files.exists(game.resolve("shaderpacks/shaders")));
        assertEquals("original", Files.readString(game.resolve("config/opts.txt")));
        assertFalse(Files.exists(game.resolve("config/new.cfg")));
        assertFalse(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/opts.txt"))
                || DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/new.cfg")));
        assertEquals(List.of(), DlcConfig.getState("dlc/mods/cool.jar").appliedTargets);
        assertTrue(all(new DlcScanner().scan()).stream().noneMatch(DlcItem::isEnabled));

        // The next server start removes the managed pack but leaves the player's own mine.zip.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer(game.resolve("saves/w")));
        assertFalse(Files.exists(worldPacks.resolve("dp.zip")));
        assertTrue(Files.exists(worldPacks.resolve("mine.zip")));

        // A folder copied to an exact destination stays there when later applies write it again.
        write("dlc/kit/k.txt", "kit");
        write("dlc/kit.json5", "{target: 'kits/main'}");
        // Picks the kit folder item out of the unknown group by its id.
        List<DlcItem> kit = new DlcScanner().scan().get(DlcType.UNKNOWN).stream().filter(i -> i.getId().equals("dlc/kit")).toList();
        kit.get(0).setEnabled(true);
        DlcApplier.apply(kit, ApplyMode.RESTART_ONLY);
        // The second apply writes over an existing kits/main; the file must still be at
        // kits/main/k.txt and not in a nested folder.
        DlcApplier.apply(kit, ApplyMode.RESTART_ONLY);
        assertEquals("kit", Files.readString(game.resolve("kits/main/k.txt")));
    }

    @Test
    void itemNeverAppliedIsEnabledWhenItsCopyIsAlreadyInPlace() throws IOException {
        // A matching copy already at mods/cool.jar makes the never-applied item count as enabled.
        write("mods/cool.jar", "jar bytes");
        DlcItem cool = new DlcScanner().scan().get(DlcType.MOD).get(0);
        assertTrue(cool.isEnabled());
        cool.setEnabled(false);
        // Disabling it then deletes that copy, although DlcApplier never wrote it.
        DlcApplier.apply(List.of(cool), ApplyMode.RESTART_ONLY);
        assertFalse(Files.exists(game.resolve("mods/cool.jar")));
        assertFalse(new DlcScanner().scan().get(DlcType.MOD).get(0).isEnabled());
    }
}
