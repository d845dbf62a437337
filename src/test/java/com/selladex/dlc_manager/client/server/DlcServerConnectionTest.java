/*
 * Exercises DlcServerConnection against a local DlcServerStandIn that serves the server temp
 * folder on a free port with the password "secret", while the dlc.gameDir property points at the
 * client temp folder. Each test builds a DlcServerEntry for the loopback address and that port,
 * then checks what uploads, downloads and pushes leave on disk in both folders. Setup must run
 * before any entry is built, because entry reads the port from standIn. Teardown closes the server
 * and puts the previous game-directory property back.
 */
package com.selladex.dlc_manager.client.server;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DlcServerStandIn;

import com.selladex.dlc_manager.ModHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerConnectionTest {
    @TempDir
    Path server;
    @TempDir
    Path client;
    private DlcServerStandIn standIn;
    private String previousGameDir;

    @BeforeEach
    void start() throws IOException {
        // The previous value is kept so teardown can hand it back; it is null when the property
        // was never set.
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", client.toString());
        // Port 0 lets the system choose a free port, which entry later reads back through port().
        standIn = DlcServerStandIn.start(server, 0, "secret");
    }

    @AfterEach
    void stop() {
        standIn.close();
        ModHost.setProperty("dlc.gameDir", previousGameDir);
    }

    private DlcServerEntry entry(String password) {
        DlcServerEntry entry = new DlcServerEntry();
        entry.host = "127.0.0.1";
        entry.port = standIn.port();
        entry.password = password;
        return entry;
    }

    /** The headless host cannot pick the local file, so the file manager's Upload and Download are driven here. */
    @Test
    void uploadedFileDownloadsIntoANewFolder() throws IOException {
        Path local = Files.writeString(client.resolve("note.txt"), "hello");
        // The server folder is empty at this point, so the docs folder for the remote path does
        // not exist yet.
        assertTrue(DlcServerConnection.uploadFile(entry("secret"), 5000, "docs/note.txt", local));
        // The local folder got does not exist beforehand, so the download has to create it.
        assertTrue(DlcServerConnection.downloadFile(entry("secret"), 5000, "docs/note.txt", client.resolve("got/note.txt")));
        assertEquals("hello", Files.readString(client.resolve("got/note.txt")));
    }

    @Test
    void diffPushSendsOnlyChangedFilesAndNothingOutsideTheGameFolder() throws IOException {
        Files.createDirectories(client.resolve("pack/sub"));
        Files.writeString(client.resolve("pack/a.txt"), "A");
        Files.writeString(client.resolve("pack/sub/b.txt"), "B");
        // The first push, in overwrite mode and with two extra arguments, places the whole pack
        // folder on the server as the baseline the diff push compares against.
        DlcServerConnection.push(entry("secret"), 5000, List.of(), List.of("pack"), "overwrite", "Steve", "uuid-1");

        // A fixed past time of 1_000_000_000_000 ms; if the diff push rewrote b.txt, its
        // modification time would no longer equal this value.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(server.resolve("pack/sub/b.txt"), old);
        Files.writeString(client.resolve("pack/a.txt"), "A2");
        assertTrue(DlcServerConnection.push(entry("secret"), 5000, List.of(), List.of("pack"), "diff"));
        assertEquals("A2", Files.readString(server.resolve("pack/a.txt")));
        assertEquals(old, Files.getLastModifiedTime(server.resolve("pack/sub/b.txt")));

        // A relative folder that climbs out through .. must be rejected with an IOException.
        assertThrows(IOException.class, () -> DlcServerConnection.push(entry("secret"), 5000, List.of(), List.of("../x"), "overwrite"));
    }
}
