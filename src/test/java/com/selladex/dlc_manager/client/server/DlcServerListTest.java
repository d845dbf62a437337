/*
 * Checks that DlcServerList saves its entries and last selected key under the temporary game
 * directory and reads them back through load. Entries are matched by getKey, which lowercases and
 * trims the host, so a later entry with the same key takes the earlier one's place instead of
 * being appended. A file that is not valid JSON loads as an empty list and clears the selected
 * key.
 */
package com.selladex.dlc_manager.client.server;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selladex.dlc_manager.ModHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerListTest {
    @TempDir
    Path dir;
    private String previousGameDir;

    @BeforeEach
    void useTempGameDir() {
        // Saved so the AfterEach step can restore whatever was set before this test.
        previousGameDir = System.getProperty("dlc.gameDir");
        System.setProperty("dlc.gameDir", dir.toString());
    }

    @AfterEach
    void restore() {
        ModHost.setProperty("dlc.gameDir", previousGameDir);
    }

    private static DlcServerEntry entry(String name, String host, int port, String password) {
        DlcServerEntry entry = new DlcServerEntry();
        entry.name = name;
        entry.host = host;
        entry.port = port;
        entry.password = password;
        return entry;
    }

    @Test
    void savedListReloadsAndAnEntryWithTheSameKeyReplacesTheOldOneInPlace() {
        DlcServerEntry alpha = entry("Alpha", "Play.Example.org", 25580, "one");
        alpha.rconPort = 25575;
        alpha.rconPassword = "rcon";
        DlcServerList.setEntries(List.of(alpha, entry("Beta", "10.0.0.2", 25581, "two")));
        DlcServerList.setLastSelectedKey("10.0.0.2");
        DlcServerList.save();
        // Clearing the list before loading proves the entries come from the saved file and not
        // from memory.
        DlcServerList.setEntries(List.of());
        DlcServerList.load();
        List<DlcServerEntry> loaded = DlcServerList.getEntries();
        assertEquals(2, loaded.size());
        // The host was given as Play.Example.org; the key is its lowercase form.
        assertEquals("play.example.org", loaded.get(0).getKey());
        assertEquals("rcon", loaded.get(0).rconPassword);
        assertEquals(25575, loaded.get(0).rconPort);
        assertEquals("10.0.0.2", DlcServerList.getLastSelectedKey());

        List<DlcServerEntry> edited = new ArrayList<>(loaded);
        // This host differs from Alpha's only in case and surrounding spaces, so it has the same
        // key; with an empty name, the display name falls back to the normalized host.
        edited.add(entry("", " play.example.ORG ", 26000, "three"));
        DlcServerList.setEntries(edited);
        DlcServerList.save();
        DlcServerList.load();
        loaded = DlcServerList.getEntries();
        // Still two entries: the new one took Alpha's first slot, with port 26000 and password
        // three, and Beta stays second.
        assertEquals(2, loaded.size());
        assertEquals(26000, loaded.get(0).port);
        assertEquals("three", loaded.get(0).password);
        assertEquals("play.example.org", loaded.get(0).getDisplayName());
        assertEquals("Beta", loaded.get(1).getDisplayName());
    }

    @Test
    void unreadableFileLoadsAsEmpty() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dlc_manager_servers.json"), "{not json");
        // A selected key is set first so the test can see that loading the broken file resets it
        // to null.
        DlcServerList.setLastSelectedKey("x");
        DlcServerList.load();
        assertTrue(DlcServerList.getEntries().isEmpty());
        assertNull(DlcServerList.getLastSelectedKey());
    }
}
