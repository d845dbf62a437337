/*
 * Builds update packages as zip files in root/update. Each holds a dlc_update.json naming the base
 * and DLC versions it starts from and leads to, a changelog, a remove list, and files under
 * files/. The tests drive DlcUpdateService through update checks, chain resolution to a target,
 * changelog text, applying and rolling back. They check file contents, the version
 * DlcUpdateVersion records, and the rows DlcUpdateRowPlanner builds from a DlcUpdateRuntime
 * snapshot. Applying a chain checks first that every path named for removal exists and applies
 * nothing if one is missing. A rollback restores files and version and suppresses update prompts
 * until the undone step is applied again.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlcUpdateServiceTest {
    @TempDir
    Path root;

    /** Writes update/<name> making the step (base, dlcOld) -> (baseNew, dlcNew). */
    private void pkg(String name, String base, String dlcOld, String baseNew, String dlcNew, Map<String, String> files, String... remove)
            throws IOException {
        Files.createDirectories(root.resolve("update"));
        try (OutputStream out = Files.newOutputStream(root.resolve("update").resolve(name)); ZipOutputStream zip = new ZipOutputStream(out)) {
            // An empty varargs array gives an empty JSON list; otherwise names are quoted and
            // comma-joined, so "gone.txt" becomes ["gone.txt"].
            String removeJson = remove.length == 0 ? "[]" : "[\"" + String.join("\",\"", remove) + "\"]";
            zip.putNextEntry(new ZipEntry("dlc_update.json"));
            // The metadata uses unquoted keys and single quotes, so the reader must accept
            // JSON5-style text; an empty version is written as ''.
            zip.write(("{version:{base:'" + base + "',dlcOld:'" + dlcOld + "',baseNew:'" + baseNew + "',dlcNew:'" + dlcNew
                    + "'},changelog:{en_us:'log " + name + "'},remove:" + removeJson + "}").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry("files/" + file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static List<String> names(List<DlcUpdatePackage> chain) {
        // Chains are compared by the zip file names of their packages.
        return chain.stream().map(p -> p.getZip().getFileName().toString()).toList();
    }

    @Test
    void chainsAreResolvedFromThePackages() throws IOException {
        // Steps: a moves the DLC 1.0.0→1.1.0, b 1.1.0→1.2.0, c jumps 1.0.0→1.2.0, d raises the
        // base to 2.0.0, and same.zip starts at 2.0.0+1.2.0 with both new versions empty; an empty
        // new version keeps the current one.
        pkg("a.zip", "1.0.0", "1.0.0", "", "1.1.0", Map.of());
        pkg("b.zip", "1.0.0", "1.1.0", "", "1.2.0", Map.of());
        pkg("c.zip", "1.0.0", "1.0.0", "", "1.2.0", Map.of());
        pkg("d.zip", "1.0.0", "1.2.0", "2.0.0", "", Map.of());
        pkg("same.zip", "2.0.0", "1.2.0", "", "", Map.of());

        // c.zip is chosen over a.zip then b.zip because it reaches further in one step, and
        // same.zip, which changes no version, appears once.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(root, false);
        assertEquals(List.of("c.zip", "d.zip", "same.zip"), names(check.getUpdates()), "furthest step first, same-version step once");
        // Arguments are the current base and DLC, then the target base and DLC; from DLC 1.1.0 to
        // 1.2.0 only b applies.
        assertEquals(List.of("b.zip"), names(DlcUpdateService.resolveUpdateChainTo(root, "", "1.1.0", null, "1.2.0", true)));
        assertEquals(List.of("c.zip", "d.zip"), names(DlcUpdateService.resolveUpdateChainTo(root, "1.0.0", "1.0.0", "2.0.0", "1.2.0", true)));
        assertEquals(List.of("same.zip"), names(DlcUpdateService.resolveUpdateChainTo(root, "2.0.0", "1.2.0", "", "", true)));
        // Only the last flag differs from the line above, and with false same.zip is not returned.
        assertTrue(DlcUpdateService.resolveUpdateChainTo(root, "2.0.0", "1.2.0", "", "", false).isEmpty());
        // Packages only move forward, so no chain leads from 1.0.0+1.2.0 back to 1.0.0+1.0.0.
        assertTrue(DlcUpdateService.resolveUpdateChainTo(root, "1.0.0", "1.2.0", "1.0.0", "1.0.0", true).isEmpty(), "no way back");
        // Each step becomes a "from -> to" header of base+dlc pairs followed by its en_us
        // changelog, with a blank line between steps.
        assertEquals("1.0.0+1.0.0 -> 1.0.0+1.2.0\nlog c.zip\n\n1.0.0+1.2.0 -> 2.0.0+1.2.0\nlog d.zip",
                DlcUpdateService.buildChangelogText(DlcUpdateService.resolveUpdateChainTo(root, "1.0.0", "1.0.0", "2.0.0", "1.2.0", true), "en_us"));

        pkg("e.zip", "2.0.0", "1.2.0", "", "1.3.0", Map.of("added/x.txt", "x"));
        pkg("f.zip", "2.0.0", "1.3.0", "", "1.4.0", Map.of(), "added");
        // f removes the folder that e adds earlier in the same chain, so the missing-path check
        // must count paths that earlier steps create.
        assertTrue(DlcUpdateService.applyUpdates(root, DlcUpdateService.resolveUpdateChainTo(root, "", "", "2.0.0", "1.4.0", true), false)
                .isSuccess(), "a folder added earlier in the list is not missing");
        assertFalse(Files.exists(root.resolve("added")));
    }

    @Test
    void applyThenRollbackRestoresFilesAndVersion() throws IOException {
        Files.writeString(root.resolve("a.txt"), "old");
        Files.writeString(root.resolve("gone.txt"), "bye");
        // added.txt is named with backslashes, as Windows tools write zip entries
        pkg("step1.zip", "", "", "", "1.1.0", Map.of("a.txt", "new", "sub\\dir\\added.txt", "hi"), "gone.txt");
        // step2 removes absent.txt, which never exists, so applying both steps fails the
        // missing-path check.
        pkg("step2.zip", "1.0.0", "1.1.0", "", "1.2.0", Map.of("b.txt", "b"), "absent.txt");

        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(root, false);
        DlcUpdateService.UpdateApplyResult missing = DlcUpdateService.applyUpdates(root, check.getUpdates(), false);
        assertTrue(missing.isMissing());
        assertEquals(List.of("absent.txt"), missing.getMissingPaths());
        // The check covers the whole list before any step runs, so step1's change to a.txt has not
        // happened.
        assertEquals("old", Files.readString(root.resolve("a.txt")), "nothing applied while paths are missing");

        // Only step1 is applied this time.
        assertTrue(DlcUpdateService.applyUpdates(root, check.getUpdates().subList(0, 1), false).isSuccess());
        assertEquals("new", Files.readString(root.resolve("a.txt")));
        assertEquals("hi", Files.readString(root.resolve("sub/dir/added.txt")));
        assertFalse(Files.exists(root.resolve("gone.txt")));
        assertEquals("1.1.0", DlcUpdateVersion.load(root).getDlc());
        assertFalse(DlcUpdateService.applyUpdates(root, check.getUpdates().subList(0, 1), false).isSuccess(), "must start at 1.1.0");

        DlcUpdateRuntime.ClientUpdateSnapshot applied = DlcUpdateRuntime.loadClientSnapshot(root);
        // Expected: two rows, step2 pending as UPDATE and step1 as ROLLBACK, whose target
        // 1.0.0+1.0.0 is the state before step1.
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(applied.history, null, applied.updateCheck,
                applied.rolledBackMode, applied.baseVersion, applied.currentVersion);
        assertTrue(plan.hasVisibleUpdates);
        assertEquals(2, plan.rows.size());
        DlcUpdateRowPlanner.UpdateRow pending = plan.rows.get(0);
        assertEquals(DlcUpdateRowPlanner.Action.UPDATE, pending.action);
        assertEquals("1.1.0", pending.meta.getDlcOld());
        assertEquals("1.2.0", pending.displayNewVersion);
        DlcUpdateRowPlanner.UpdateRow done = plan.rows.get(1);
        assertEquals(DlcUpdateRowPlanner.Action.ROLLBACK, done.action);
        assertEquals("1.0.0+1.0.0", done.rollbackTarget);
        assertEquals("1.0.0", done.displayOldVersion);

        // Rolling back restores the modified file and the removed file, and deletes the added
        // folder.
        assertTrue(DlcUpdateService.rollbackTo(root, done.rollbackTarget).isSuccess());
        assertEquals("old", Files.readString(root.resolve("a.txt")));
        assertEquals("bye", Files.readString(root.resolve("gone.txt")));
        assertFalse(Files.exists(root.resolve("sub")));
        assertEquals("1.0.0", DlcUpdateVersion.load(root).getDlc());
        DlcUpdateRuntime.ClientUpdateSnapshot rolled = DlcUpdateRuntime.loadClientSnapshot(root);
        assertTrue(rolled.rolledBackMode);
        // rollbackFrom names the state that was undone, 1.0.0+1.1.0.
        assertEquals("1.0.0+1.1.0", rolled.rollbackFrom);
        assertFalse(DlcUpdateService.checkForUpdates(root, false).hasUpdates(), "no prompt after a rollback");
        // In rolled-back mode the undone step shows as REUPDATE and does not count as a visible
        // update.
        plan = DlcUpdateRowPlanner.planServerRows(rolled.history, List.of(), true, rolled.baseVersion, rolled.currentVersion);
        assertEquals(DlcUpdateRowPlanner.Action.REUPDATE, plan.rows.get(0).action);
        assertFalse(plan.hasVisibleUpdates);

        // The undone step is redone by asking for a chain from DLC 1.0.0 to 1.1.0.
        assertTrue(DlcUpdateService.applyUpdates(root, DlcUpdateService.resolveUpdateChainTo(root, "", "1.0.0", "", "1.1.0", true), false).isSuccess());
        assertFalse(DlcUpdateRuntime.loadClientSnapshot(root).rolledBackMode, "redoing the undone step clears the marker");
    }
}
