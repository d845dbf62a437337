/*
 * Tests the remote file browser against a DlcServerStandIn whose root holds docs with two notes
 * and big with a thousand files. It opens big and presses Up while big is still loading, then
 * checks that the shown path and rows come from one folder. It reaches docs through the typed path
 * field and deletes note.txt through two confirmations while keep.txt stays. A listing attempted
 * after the server closed must show the connect error and no old rows.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DlcServerStandIn;

/** Upload and Download take their local file from a native dialog only, which the headless host cannot show. */
class ServerFilesJobTest {
    @TempDir
    Path dir;

    @Test
    void listOpenAFolderAndDelete() throws Exception {
        Path srv = dir.resolve("srv");
        Files.createDirectories(srv.resolve("docs"));
        Files.writeString(srv.resolve("docs/note.txt"), "note");
        Files.writeString(srv.resolve("docs/keep.txt"), "keep");
        Files.createDirectories(srv.resolve("big"));
        // A thousand entries give big a long listing, so Up can land before it completes.
        for (int i = 0; i < 1000; i++) {
            Files.writeString(srv.resolve("big/f" + i + ".txt"), "f");
        }
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        try {
            ModHost host = ModHost.connectFromTitle(dir.resolve("game"), server.port());
            host.waitFor("Servers");
            host.run("click Servers", "click dlc_manager.server.files");
            host.waitFor("docs/");
            // Up while the opened folder big is still listing: the path and the rows must agree.
            String shown = host.run("click 40 95", "click 40 95", "click dlc_manager.server.files_up");
            for (int i = 0; i < 200 && shown.contains("Loading..."); i++) {
                shown = host.run("wait 50");
            }
            // Either the screen still shows big as the path together with its files, or neither; a
            // path and rows from different folders fail this.
            assertEquals(shown.contains("text=\"big\""), shown.contains("f1.txt"), shown);
            host.run("click dlc_manager.server.files_up");
            host.waitFor("docs/");
            // Typing /docs into the path field and pressing Refresh jumps straight to that folder.
            host.run("click dlc_manager.server.files_path", "type /docs", "click dlc_manager.server.files_refresh");
            assertTrue(host.waitFor("note.txt").contains("keep.txt"));

            // The row at 40,113 is note.txt; Delete asks twice, "Delete" and then "Really delete",
            // before anything is removed.
            host.run("click 40 113", "click dlc_manager.server.files_delete");
            host.waitFor("Delete note.txt?");
            host.run("click Yes");
            host.waitFor("Really delete note.txt?");
            shown = host.run("click Yes");
            // The rows update only after the delete completes, so this polls for up to about ten
            // seconds until note.txt is gone.
            for (int i = 0; i < 200 && shown.contains("note.txt"); i++) {
                shown = host.run("wait 50");
            }
            assertTrue(shown.contains("keep.txt") && !shown.contains("note.txt"), shown);
            assertFalse(Files.exists(srv.resolve("docs/note.txt")));
            assertTrue(Files.exists(srv.resolve("docs/keep.txt")));

            // A listing that fails says so and leaves no rows of the folder before.
            server.close();
            host.run("click dlc_manager.server.files_up");
            assertFalse(host.waitFor("Could not connect to the DLC server.").contains("keep.txt"));
        } finally {
            server.close();
        }
    }
}
