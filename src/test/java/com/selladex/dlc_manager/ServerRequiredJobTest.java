/*
 * Downloads the server's required DLC into its mods folder and uninstalls it again, from an
 * in-world client. The json5 under dlc/required/mods gives a direct URL to a jar served by
 * WebStandIn. After Download, a-1.jar must sit in srv/mods and Back must be enabled. The Uninstall
 * button must still be there after visiting the Servers tab, and clicking it removes the jar and
 * offers Download again.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DlcServerStandIn;
import standin.WebStandIn;

/** Job 18: the server's required DLC, downloaded into its mods folder and uninstalled again. */
class ServerRequiredJobTest {
    @TempDir
    Path dir;

    @Test
    void downloadAndUninstallOnTheServer() throws Exception {
        Path srv = dir.resolve("srv"), game = dir.resolve("game"), jar = srv.resolve("mods/a-1.jar");
        Files.createDirectories(dir.resolve("web"));
        Files.writeString(dir.resolve("web/a-1.jar"), "jar");
        WebStandIn web = WebStandIn.start(dir.resolve("web"), 0);
        Files.createDirectories(srv.resolve("dlc/required/mods"));
        Files.writeString(srv.resolve("dlc/required/mods/a.json5"),
                "{identifier: 'a', directUrl: 'http://127.0.0.1:" + web.port() + "/files/a-1.jar'}");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        try {
            ModHost host = ModHost.connectInWorld(game, server.port());
            host.waitFor("\"DLC\"");
            host.run("click DLC");
            host.waitFor("Manage required DLC");
            host.run("click Manage required DLC");
            host.waitFor("\"Download\"");
            host.run("click Download");
            host.waitFor("\"Uninstall\"");
            assertEquals("jar", Files.readString(jar));
            // Nothing is missing now: Back is free again, and the button stays through the Servers tab.
            host.run("click dlc_manager.back");
            // Back shows as active at its exact position, which this screen allows only when no
            // required DLC is missing.
            host.waitFor("\"gui.back\" ButtonGeneric x=342 y=212 w=79 h=20 active");
            host.run("click Servers", "click DLC", "click Manage required DLC");
            host.waitFor("\"Uninstall\"");
            host.run("click Uninstall");
            host.waitFor("\"Download\"");
            // Uninstall deletes the jar from the server's mods folder.
            assertFalse(Files.exists(jar));
        } finally {
            server.close();
            web.close();
        }
    }
}
