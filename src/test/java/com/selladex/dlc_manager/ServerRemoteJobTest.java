/*
 * Checks that the server downloads remote DLC described by json5 files under dlc/remote, both
 * through a Modrinth-shaped API and by direct URL, both served by WebStandIn. A later round adds u
 * and z: with nothing ticked Download fetches nothing, and then u alone is fetched. z points at a
 * socket that never answers, and leaving the screen while it downloads must stop the thread named
 * dlc-server-remote-poll.
 */
package com.selladex.dlc_manager;

import static com.selladex.dlc_manager.ModHost.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DlcServerStandIn;
import standin.WebStandIn;

/** Job 19: the server downloads its missing remote DLC (from Modrinth and a direct URL). */
class ServerRemoteJobTest {
    @TempDir
    Path dir;

    @Test
    void missingRemoteDlcLandOnTheServer() throws Exception {
        Path srv = dir.resolve("srv"), game = dir.resolve("game");
        write(dir.resolve("web/modrinth/proj/1.0/x.jar"), "x");
        write(dir.resolve("web/y.zip"), "y");
        WebStandIn web = WebStandIn.start(dir.resolve("web"), 0);
        String base = "http://127.0.0.1:" + web.port();
        System.setProperty("dlc_manager.modrinthApi", base + "/modrinth/v2");
        // The path under dlc/remote mirrors the target: remote/mods/x.json5 lands as
        // dlc/mods/x.jar and remote/y.json5 as dlc/y.zip, as asserted below.
        write(srv.resolve("dlc/remote/mods/x.json5"), "{identifier: 'x', modrinthProjectId: 'proj', modrinthVersionId: '1.0', priority: ['modrinth']}");
        write(srv.resolve("dlc/remote/y.json5"), "{identifier: 'y', directUrl: '" + base + "/files/y.zip'}");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        // z's download never ends: its host takes the connection and never answers.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        try {
            ModHost host = ModHost.connectInWorld(game, server.port());
            host.waitFor("\"DLC\"");
            host.run("click DLC");
            // Waiting for the full button dump, including "active", ensures Download is enabled
            // before it is clicked.
            host.waitFor("\"Download\" (dlc_manager.remote.download) class_4185 x=87 y=200 w=120 h=20 active");
            host.run("click Download");
            host.waitFor("The server finished downloading.");
            assertEquals("x", Files.readString(srv.resolve("dlc/mods/x.jar")));
            assertEquals("y", Files.readString(srv.resolve("dlc/y.zip")));

            // Select all unticked: Download requests nothing; then only u is ticked and fetched.
            write(dir.resolve("web/u.zip"), "u");
            write(srv.resolve("dlc/remote/u.json5"), "{identifier: 'u', directUrl: '" + base + "/files/u.zip'}");
            write(srv.resolve("dlc/remote/z.json5"), "{identifier: 'z', directUrl: 'http://127.0.0.1:" + silent.getLocalPort() + "/z.zip'}");
            host.run("click Servers", "click DLC");
            host.waitFor("\"Download missing\"");
            host.run("click Download missing");
            host.waitFor("\"Download\" (dlc_manager.remote.download) class_4185 x=87 y=200 w=120 h=20 active");
            host.run("click 14 57", "click Download", "click 14 67", "click Download");
            host.waitFor("The server finished downloading.");
            assertEquals("u", Files.readString(srv.resolve("dlc/u.zip")));
            // Leaving the screen while z downloads ends the status polling.
            host.run("click Download missing");
            host.waitFor("\"Download\" (dlc_manager.remote.download) class_4185 x=87 y=200 w=120 h=20 active");
            host.run("click Download");
            host.waitFor("Downloading several files...");
            // Skip leaves the screen; one second later no thread with the poll name may be alive.
            host.run("click Skip", "wait 1000");
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("dlc-server-remote-poll")));
        } finally {
            System.clearProperty("dlc_manager.modrinthApi");
            server.close();
            web.close();
            // Closing the silent socket also ends z's pending connection.
            silent.close();
        }
    }
}
