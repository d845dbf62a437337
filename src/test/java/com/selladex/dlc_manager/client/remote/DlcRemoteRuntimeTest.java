package com.selladex.dlc_manager.client.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

/** Remote and redirect definitions, the manager prompt, and the Modrinth/CurseForge lookups. */
class DlcRemoteRuntimeTest {
    @TempDir
    Path game;
    private String previousGameDir;

    @BeforeEach
    void tree() throws IOException {
        // Saved before the property is pointed at the temp folder, so restore can put it back.
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", game.toString());
        DlcPathConfig.load();
        // x sits under remote/mods, so its files belong in dlc/mods; its priority names mix case
        // and use an underscore.
        write("dlc/remote/mods/x.json5", "{identifier: 'x', type: 'mod', fileName: 'x.jar', dependencies: ['y'],"
                + " modrinthProjectId: 'proj', modrinthVersionId: '1.0', priority: ['Modrinth', 'direct_url']}");
        // y has no fileName key, so its name is not explicit.
        write("dlc/remote/y.json5", "{identifier: 'y', directUrl: 'http://127.0.0.1:9/y.zip', name: 'Why'}");
        write("dlc/remote/z.json5", "{identifier: 'z', fileName: 'z.zip'}");
        // z's file already exists, so z is not reported missing.
        write("dlc/z.zip", "present");
        write("dlc/redirect/site.json5", "{url: 'https://example.org', displayNames: {en_us: 'Site', 'zh-CN': 'Zhan'},"
                + " notice: 'Leaving', languages: ['zh_cn']}");
        write("dlc/redirect/gone.json5", "{url: 'https://example.org/old', hidden: true}");
    }

    @AfterEach
    void restore() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
        DlcPathConfig.load();
    }

    @Test
    void definitionTreeGivesMissingEntriesPromptedOnceAndWrittenBack() throws IOException {
        Path root = game.resolve("dlc");
        List<DlcRemoteEntry> missing = DlcRemoteRuntime.collectMissing();
        // Only x and y are missing, with x first.
        assertEquals(List.of("x", "y"), missing.stream().map(DlcRemoteEntry::getDlcIdentifier).toList());
        DlcRemoteEntry x = missing.get(0);
        DlcRemoteEntry y = missing.get(1);
        // x's dependency 'y' resolves to the y entry object itself.
        assertEquals(List.of(y), x.getRemoteDependencies());
        assertEquals(root.resolve("mods"), x.getBaseDir());
        assertEquals(root.resolve("mods/x.jar"), x.resolveTargetPath("x.jar"));
        // A file name that climbs out of the base folder resolves to null.
        assertNull(x.resolveTargetPath("../../x.jar"));
        assertTrue(x.isFileNameExplicit());
        assertFalse(y.isFileNameExplicit());
        // Priority names are lowercased with the underscore dropped; y, which gives none, gets the
        // default order.
        assertEquals(List.of("modrinth", "directurl"), x.getDownloadPriorityList());
        assertEquals(List.of("curseforge", "modrinth", "directurl"), y.getDownloadPriorityList());

        assertEquals(2, DlcRemoteRuntime.pollMissingForManagerPrompt().size());
        // The prompt poll returns the missing entries once; the next call is empty while
        // hasMissing is still true.
        assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());
        assertTrue(DlcRemoteRuntime.hasMissing());

        DlcRemoteRuntime.updateFileNameKey(y, "y-1.zip");
        write("dlc/y-1.zip", "y");
        write("dlc/mods/x.jar", "x");
        // After writeInfoFile the scanner reads the jar as mod x, with the dependency taken from
        // the remote definition.
        DlcRemoteRuntime.writeInfoFile(root, x, "x.jar");
        assertFalse(DlcRemoteRuntime.hasMissing());
        DlcItem item = new DlcScanner().scan().get(DlcType.MOD).get(0);
        assertEquals("x", item.getIdentifier());
        assertEquals(List.of("y"), item.getDependencies());

        DlcRemoteMarker.writePartMarker(root);
        // With a part marker and nothing missing, the poll is empty and deletes the marker.
        assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());
        assertFalse(Files.exists(root.resolve("remote/_part")));
        DlcRemoteMarker.writePartMarker(root);
        Files.delete(root.resolve("y-1.zip"));
        // While the marker exists, the newly missing y is not prompted; once it is cleared, the
        // poll returns y again.
        assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());
        DlcRemoteMarker.clearPartMarker(root);
        assertEquals(1, DlcRemoteRuntime.pollMissingForManagerPrompt().size());
    }

    @Test
    void redirectRowsByLanguage() {
        List<DlcRedirectEntry> rows = DlcRedirectLoader.load(game.resolve("dlc"));
        assertEquals(2, rows.size());
        // Rows come back with gone before site.
        DlcRedirectEntry gone = rows.get(0);
        DlcRedirectEntry site = rows.get(1);
        assertTrue(gone.isHidden());
        // site lists only zh_cn, so en_us is not offered; matching ignores case, so zh_CN is.
        assertFalse(site.isAvailableFor("en_us"));
        assertTrue(site.isAvailableFor("zh_CN"));
        // The 'zh-CN' key answers zh_cn, so hyphen and underscore compare equal here; other
        // languages fall back to the en_us name.
        assertEquals("Zhan", site.resolveDisplayName("zh_cn"));
        assertEquals("Site", site.resolveDisplayName("de_de"));
        // A plain notice string serves every language, and a missing tip gives null.
        assertEquals("Leaving", site.resolveNotice("zh_cn"));
        assertNull(site.resolveTip("zh_cn"));
        assertEquals("https://example.org", site.getRedirectUrl());
    }

    @Test
    void curseForgeNamesMatchExactlyBeforeNewerPartsAndModrinthIdsStayInTheirProject() throws Exception {
        write("web/modrinth/proj/1.0/x.jar", "x");
        write("web/curseforge/123/456/pack.zip", "old");
        write("web/curseforge/123/457/pack.zip.bak", "new");
        WebStandIn web = WebStandIn.start(game.resolve("web"), 0);
        String oldModrinth = System.getProperty("dlc_manager.modrinthApi");
        String oldCurse = System.getProperty("dlc_manager.curseforgeApi");
        try {
            String base = "http://127.0.0.1:" + web.port();
            // The Modrinth base ends with a slash and the CurseForge base does not, so both forms
            // must work.
            System.setProperty("dlc_manager.modrinthApi", base + "/modrinth/v2/");
            System.setProperty("dlc_manager.curseforgeApi", base + "/curseforge/v1");
            // Version 1.0 exists only in project proj, so looking it up under another project
            // gives null.
            assertNull(ModrinthClient.fetchVersionByIdOrVersion("other", "1.0", "1.21.1", "fabric"));
            assertNull(ModrinthClient.fetchVersion("nope"));
            // An exact name match ignores case and wins over the file with the higher id, 457.
            assertEquals("pack.zip", CurseForgeClient.fetchFileByIdOrVersion("123", "PACK.zip", "1.21.1", "fabric").fileName);
            // 'pack' matches no file name exactly, so the result is pack.zip.bak from file 457.
            assertEquals("pack.zip.bak", CurseForgeClient.fetchFileByIdOrVersion("123", "pack", "1.21.1", "fabric").fileName);
        } finally {
            web.close();
            ModHost.setProperty("dlc_manager.modrinthApi", oldModrinth);
            ModHost.setProperty("dlc_manager.curseforgeApi", oldCurse);
        }
    }

    private void write(String relative, String text) throws IOException {
        Path file = game.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
