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
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", client.toString());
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

    @Test
    void wrongPasswordIsRefusedWithItsMessage() throws IOException {
        Files.writeString(server.resolve("keep.txt"), "x");
        IOException refused = assertThrows(IOException.class, () -> DlcServerConnection.fetchServerInfo(entry("nope"), 5000));
        assertEquals("Wrong password", refused.getMessage());
        assertThrows(IOException.class, () -> DlcServerConnection.deleteFile(entry(null), 5000, "keep.txt"));
        assertTrue(Files.exists(server.resolve("keep.txt")));
    }

    @Test
    void infoShowsServerItemsAndApplySwitchesThem() throws IOException {
        Files.createDirectories(server.resolve("dlc/mods"));
        Files.writeString(server.resolve("dlc/mods/extra.jar"), "jar");
        DlcServerInfo info = DlcServerConnection.fetchServerInfo(entry("secret"), 5000, "Steve", "uuid-1");
        assertEquals(1, info.items.size());
        DlcServerItem item = info.items.get(0);
        assertEquals("MOD", item.type);
        assertEquals("mods", item.path);
        assertFalse(item.enabled);

        DlcServerItem change = new DlcServerItem();
        change.id = item.id;
        change.enabled = true;
        DlcServerConnection.ApplyResponse response = DlcServerConnection.applyChangesWithResponse(entry("secret"), 5000, List.of(change));
        assertTrue(response.ok);
        assertTrue(response.requiresRestart);
        assertTrue(Files.exists(server.resolve("mods/extra.jar")));
        assertTrue(DlcServerConnection.fetchServerInfo(entry("secret"), 5000).items.get(0).enabled);

        change.id = "missing.jar";
        IOException unknown = assertThrows(IOException.class,
                () -> DlcServerConnection.applyChangesWithResponse(entry("secret"), 5000, List.of(change)));
        assertEquals("Unknown DLC item: missing.jar", unknown.getMessage());
    }

    @Test
    void filesRoundTripAndStayInsideTheServerFolder() throws IOException {
        Path local = Files.writeString(client.resolve("note.txt"), "hello");
        assertTrue(DlcServerConnection.uploadFile(entry("secret"), 5000, "docs/sub/note.txt", local));
        List<DlcServerFileEntry> top = DlcServerConnection.listFiles(entry("secret"), 5000, "docs");
        assertEquals("sub", top.get(0).name);
        assertTrue(top.get(0).dir);
        DlcServerFileEntry file = DlcServerConnection.listFiles(entry("secret"), 5000, "docs/sub").get(0);
        assertEquals("note.txt", file.name);
        assertEquals(5, file.size);

        assertTrue(DlcServerConnection.downloadFile(entry("secret"), 5000, "docs/sub/note.txt", client.resolve("got/note.txt")));
        assertEquals("hello", Files.readString(client.resolve("got/note.txt")));
        assertTrue(DlcServerConnection.downloadFile(entry("secret"), 5000, "docs", client.resolve("docs.zip")));
        try (ZipFile zip = new ZipFile(client.resolve("docs.zip").toFile())) {
            assertNotNull(zip.getEntry("sub/note.txt"));
        }

        assertThrows(IOException.class, () -> DlcServerConnection.uploadFile(entry("secret"), 5000, "../escape.txt", local));
        assertFalse(Files.exists(server.resolveSibling("escape.txt")));
        assertTrue(DlcServerConnection.deleteFile(entry("secret"), 5000, "docs"));
        assertFalse(Files.exists(server.resolve("docs")));
    }

    @Test
    void pushSendsAFolderAndDiffSendsOnlyChangedFiles() throws IOException {
        Files.createDirectories(client.resolve("pack/sub"));
        Files.writeString(client.resolve("pack/a.txt"), "A");
        Files.writeString(client.resolve("pack/sub/b.txt"), "B");
        assertTrue(DlcServerConnection.push(entry("secret"), 5000, List.of(), List.of("pack"), "overwrite", "Steve", "uuid-1"));
        assertEquals("A", Files.readString(server.resolve("pack/a.txt")));
        assertEquals("B", Files.readString(server.resolve("pack/sub/b.txt")));

        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(server.resolve("pack/sub/b.txt"), old);
        Files.writeString(client.resolve("pack/a.txt"), "A2");
        assertTrue(DlcServerConnection.push(entry("secret"), 5000, List.of(), List.of("pack"), "diff"));
        assertEquals("A2", Files.readString(server.resolve("pack/a.txt")));
        assertEquals(old, Files.getLastModifiedTime(server.resolve("pack/sub/b.txt")));

        assertThrows(IOException.class, () -> DlcServerConnection.push(entry("secret"), 5000, List.of(), List.of("../x"), "overwrite"));
    }
}
