/*
 * Tests DlcRequiredRuntime over a definition tree of required downloads: entry loading, dependency
 * order, target paths, file detection, the keys written back to the definitions, and the prompt
 * list under the skip and force markers. setUp writes four files under dlc/required in a temporary
 * game folder. Three of them become entries a, b and c, and one is a notice. The last test covers
 * DlcRequiredRuntimeState, whose pending flag compares an override with the first recorded
 * baseline.
 */
package com.selladex.dlc_manager.client.required;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Required entries loaded from a definition tree, and the prompt subset under skip and force markers. */
class DlcRequiredRuntimeTest {
    @TempDir
    Path game;
    private String previousGameDir;

    @BeforeEach
    void tree() throws IOException {
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", game.toString());
        DlcPathConfig.load();
        // a sits under required/mods, has a URL with a query string, depends on b and puts
        // directUrl first.
        write("dlc/required/mods/a.json5", "{identifier: 'a', directUrl: 'http://127.0.0.1:9/dl/a-1.0.jar?x=1',"
                + " dependencies: ['b'], priority: ['directUrl', 'modrinth']}");
        // b is plain JSON without an identifier, so it is keyed by its file name; one target is a
        // folder and the other a file path.
        write("dlc/required/b.json", "{\"fileName\": \"b-2.jar\", \"targets\": [\"mods\", \"extra/b.jar\"]}");
        // c stays out of the list, depends on a and has no targets.
        write("dlc/required/c.json5", "{identifier: 'c', inList: false, dependencies: ['a'], targets: []}");
        // The leading underscore makes this the notice file rather than an entry.
        write("dlc/required/_notice.json5", "{downloadDesc: {en_us: 'Get these'}}");
    }

    @AfterEach
    void restore() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
        DlcPathConfig.load();
    }

    @Test
    void definitionsBecomeEntriesWithDependenciesTargetsAndFiles() throws IOException {
        List<DlcRequiredEntry> all = DlcRequiredRuntime.loadAllEntries();
        Map<String, DlcRequiredEntry> index = DlcRequiredRuntime.buildIndex(all);
        assertEquals(Set.of("a", "b", "c"), index.keySet());
        DlcRequiredEntry a = index.get("a");
        DlcRequiredEntry b = index.get("b");
        assertEquals(game.resolve("dlc/required/mods"), a.getRequiredDir());
        assertTrue(a.isDirectUrlPriority());
        assertTrue(b.isCurseForgePriority());
        // a has no targets of its own and applies to the game's mods folder.
        assertEquals(List.of(game.resolve("mods")), a.resolveAppliedTargets());
        assertNull(a.resolveRequiredPath("../escape.jar"));
        // Maps each dependency to the entries that need it: b is needed by a, and a by c.
        assertEquals(Map.of("b", Set.of("a"), "a", Set.of("c")), DlcRequiredRuntime.buildDependents(all));
        // Dependencies follow the entry they were collected from.
        assertEquals(List.of("a", "b"), ids(DlcRequiredRuntime.collectDependencies(List.of(a))));
        // loadEntries leaves out c, whose inList is false, while loadAllEntries keeps it.
        assertEquals(2, DlcRequiredRuntime.loadEntries().size());
        assertEquals("Get these", DlcRequiredNotice.load().resolveDownloadDesc());
        assertNull(DlcRequiredNotice.load().resolveManageDesc());

        // The guessed name is the last URL path segment without its query string.
        assertEquals("a-1.0.jar", DlcRequiredRuntime.guessFileName(a));
        // Missing downloads list dependencies first, so b comes before a; c is not listed.
        assertEquals(List.of("b", "a"), ids(DlcRequiredRuntime.collectMissingDownloads()));
        write("dlc/required/b-2.jar", "bee");
        // a is not downloaded yet, so there is nothing to apply; b is downloaded but its targets
        // lack it.
        assertFalse(DlcRequiredRuntime.entryNeedsApply(a));
        assertTrue(DlcRequiredRuntime.entryNeedsApply(b));
        write("mods/b-2.jar", "bee");
        // A copy in mods alone is not enough: b needs applying until every target has its file.
        assertTrue(DlcRequiredRuntime.entryNeedsApply(b));
        write("extra/b.jar", "bee");
        assertFalse(DlcRequiredRuntime.entryNeedsApply(b));

        write("dlc/required/mods/a.part", "partial");
        // A .part file does not count as downloaded, so a stays missing while b is now present.
        assertEquals(List.of("a"), ids(DlcRequiredRuntime.collectMissingDownloads()));
        // A file with a's base name counts, even though the guessed name is a-1.0.jar.
        write("dlc/required/mods/a.jar", "found by base name");
        assertTrue(DlcRequiredRuntime.collectMissingDownloads().isEmpty());
        DlcRequiredRuntime.ensureFileNameKey(a, "a.jar");
        // ensureFileNameKey writes only when no name is recorded, so this second call changes
        // nothing; updateFileNameKey replaces b's existing name.
        DlcRequiredRuntime.ensureFileNameKey(a, "ignored.jar");
        DlcRequiredRuntime.updateFileNameKey(b, "b-3.jar");
        // Reloading from disk shows both names were written into the definition files.
        Map<String, DlcRequiredEntry> reloaded = DlcRequiredRuntime.buildIndex(DlcRequiredRuntime.loadAllEntries());
        assertEquals("a.jar", reloaded.get("a").getRequiredFileName());
        assertEquals("b-3.jar", reloaded.get("b").getRequiredFileName());
    }

    @Test
    void promptSubsetHonoursSkipForceAndUserRemoved() throws IOException {
        assertEquals(List.of("b", "a"), ids(DlcRequiredRuntime.collectMissingDownloadsForPrompt()));
        assertEquals(2, DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt().size());
        // The title prompt poll hands out the list once; the second call is empty.
        assertTrue(DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt().isEmpty());
        assertFalse(DlcRequiredRuntime.hasSkipMarker());

        DlcRequiredRuntime.markSkipped();
        assertTrue(DlcRequiredRuntime.hasSkipMarker());
        assertTrue(DlcRequiredRuntime.collectMissingDownloadsForPrompt().isEmpty());
        // Skipping hides entries from the prompt only; the full missing list is unchanged.
        assertEquals(2, DlcRequiredRuntime.collectMissingDownloads().size());
        write("dlc/required/d.json5", "{identifier: 'd'}");
        // An entry added after the skip is still prompted, so the skip covers only the entries
        // that existed when it was marked.
        assertEquals(List.of("d"), ids(DlcRequiredRuntime.collectMissingDownloadsForPrompt()));

        assertFalse(DlcRequiredRuntime.hasForceMarker());
        write("dlc/required/_force", "");
        assertTrue(DlcRequiredRuntime.hasForceMarker());
        assertFalse(DlcRequiredRuntime.hasSkipMarker());
        // The _force marker overrides the skip, so all three missing entries are prompted, with d
        // between b and a.
        assertEquals(List.of("b", "d", "a"), ids(DlcRequiredRuntime.collectMissingDownloadsForPrompt()));

        DlcRequiredEntry a = DlcRequiredRuntime.buildIndex(DlcRequiredRuntime.loadEntries()).get("a");
        DlcRequiredRuntime.updateUserRemoved(a, true);
        // A user-removed entry leaves the prompt, and the flag is written into its definition
        // file.
        assertEquals(List.of("b", "d"), ids(DlcRequiredRuntime.collectMissingDownloadsForPrompt()));
        assertTrue(Files.readString(a.getConfigPath()).contains("userRemoved"));
        assertFalse(DlcRequiredRuntime.hasForceRestartMarker());
    }

    @Test
    void pendingStateComparesOverrideWithFirstBaseline() {
        // The first baseline recorded for an id sticks; a later call passing false still returns
        // true.
        assertTrue(DlcRequiredRuntimeState.getBaseline("req-x", true));
        assertTrue(DlcRequiredRuntimeState.getBaseline("req-x", false));
        assertFalse(DlcRequiredRuntimeState.isPending("req-x", true));
        DlcRequiredRuntimeState.setOverride("req-x", false);
        // A null id does not throw and does not disturb req-x.
        DlcRequiredRuntimeState.setOverride(null, false);
        assertTrue(DlcRequiredRuntimeState.isPending("req-x", true));
        assertTrue(DlcRequiredRuntimeState.hasPendingChanges());
        // The desired value is the override when one is set.
        assertFalse(DlcRequiredRuntimeState.getDesired("req-x", true));
        DlcRequiredRuntimeState.setOverride("req-x", true);
        // Setting the override back to the baseline clears the pending state.
        assertFalse(DlcRequiredRuntimeState.isPending("req-x", true));
    }

    private static List<String> ids(List<DlcRequiredEntry> entries) {
        return entries.stream().map(DlcRequiredEntry::getIdentifier).toList();
    }

    private void write(String relative, String text) throws IOException {
        Path file = game.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
