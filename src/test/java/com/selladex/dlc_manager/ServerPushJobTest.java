/*
 * Pushes a folder ticked on the client to the server. The game's 0pack has a changed a.txt and a
 * new sub/b.txt. After two confirmations, the server's copy must hold both files with the client's
 * content. The client's own server list file must not appear in the server's config folder.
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

class ServerPushJobTest {
    @TempDir
    Path dir;

    @Test
    void pushATickedFolder() throws Exception {
        Path srv = dir.resolve("srv");
        Path game = dir.resolve("game");
        Files.createDirectories(srv.resolve("0pack"));
        Files.writeString(srv.resolve("0pack/a.txt"), "old");
        Files.createDirectories(game.resolve("0pack/sub"));
        Files.writeString(game.resolve("0pack/a.txt"), "new");
        Files.writeString(game.resolve("0pack/sub/b.txt"), "b");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        try {
            ModHost host = ModHost.connectFromTitle(game, server.port());
            host.waitFor("Servers");
            host.run("click Servers", "click dlc_manager.server.push");
            // The row at 18,85 ticks 0pack, whose two files give "Selected: 2".
            assertTrue(host.run("click 18 85").contains("Selected: 2"));
            host.run("click dlc_manager.server.push_start", "click Yes", "click Yes");
            assertTrue(host.waitFor("Push done.").contains("DlcServerPushScreen"));

            assertEquals("new", Files.readString(srv.resolve("0pack/a.txt")));
            assertEquals("b", Files.readString(srv.resolve("0pack/sub/b.txt")));
            // Only the ticked folder is sent; the client's server list does not travel with it.
            assertFalse(Files.exists(srv.resolve("config/dlc_manager_servers.json")));
        } finally {
            server.close();
        }
    }
}
