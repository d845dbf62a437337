package com.selladex.dlc_manager;

import static com.selladex.dlc_manager.ModHost.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
        write(srv.resolve("dlc/remote/mods/x.json5"), "{identifier: 'x', modrinthProjectId: 'proj', modrinthVersionId: '1.0', priority: ['modrinth']}");
        write(srv.resolve("dlc/remote/y.json5"), "{identifier: 'y', directUrl: '" + base + "/files/y.zip'}");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        try {
            ModHost host = ModHost.connectInWorld(game, server.port());
            host.waitFor("\"DLC\"");
            host.run("click DLC");
            host.waitFor("\"Download\" (dlc_manager.remote.download) class_4185 x=87 y=200 w=120 h=20 active");
            host.run("click Download");
            host.waitFor("The server finished downloading.");
            assertEquals("x", Files.readString(srv.resolve("dlc/mods/x.jar")));
            assertEquals("y", Files.readString(srv.resolve("dlc/y.zip")));
        } finally {
            System.clearProperty("dlc_manager.modrinthApi");
            server.close();
            web.close();
        }
    }
}
