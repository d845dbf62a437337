/*
 * Runs the server's update manager from an in-world client over a chain of packages that each
 * write a.txt = "new". 1.0.0 to 1.1.0 waits in the server's update folder, 1.1.0 to 1.2.0 is
 * imported from a URL, and 1.3.0 to 1.4.0 is pushed from the client. 1.2.0 to 1.3.0 is a GitHub
 * pack release, reached through the dlc_manager.githubApi property. Apply and roll back are
 * checked through a.txt, and each one asks to restart, which is deferred with Later. The imported,
 * pushed and released packages are checked as files in srv/dlc/update.
 */
package com.selladex.dlc_manager;

import static com.selladex.dlc_manager.ModHost.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DlcServerStandIn;
import standin.WebStandIn;

/** Job 17: the server's update manager (apply, roll back, import from a URL, push, pack release). */
class ServerUpdatesJobTest {
    @TempDir
    Path dir;

    @Test
    void updatesOnTheServer() throws Exception {
        Path srv = dir.resolve("srv"), game = dir.resolve("game"), web = dir.resolve("web");
        write(srv.resolve("dlc/a.txt"), "old");
        pkg(srv.resolve("dlc/update/u1.zip"), "1.0.0", "1.1.0");
        pkg(web.resolve("u2.zip"), "1.1.0", "1.2.0");
        // The pack release for repository o/r lies under web/github, the base given as
        // dlc_manager.githubApi below.
        pkg(web.resolve("github/o/r/v1.0.0+1.3.0/pack-server.zip"), "1.2.0", "1.3.0");
        pkg(game.resolve("dlc/update/c.zip"), "1.3.0", "1.4.0");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        WebStandIn webServer = WebStandIn.start(web, 0);
        String base = "http://127.0.0.1:" + webServer.port();
        System.setProperty("dlc_manager.githubApi", base + "/github");
        try {
            ModHost host = ModHost.connectInWorld(game, server.port());
            host.waitFor("\"Updates\"");
            host.run("click Updates");
            host.waitFor("1.0.0 -> 1.1.0");
            // Yes closes the confirm at once, so the returned screen no longer asks "Apply this
            // update?".
            assertFalse(host.run("click Update", "click Yes").contains("Apply this update?"));
            host.waitFor("Restart the server now?");
            assertEquals("new", Files.readString(srv.resolve("dlc/a.txt")));
            host.run("click Later");
            host.waitFor("\"Roll back\"");
            assertFalse(host.run("click Roll back", "click Yes").contains("Roll back to version"));
            host.waitFor("Restart the server now?");
            assertEquals("old", Files.readString(srv.resolve("dlc/a.txt")));
            host.run("click Later");
            host.waitFor("\"Update again\"");

            host.run("click Import from URL", "type " + base + "/files/u2.zip", "click Download");
            waitForFile(host, srv.resolve("dlc/update/u2.zip"));
            // After the import the first package still shows "(rolled back)", and Update again
            // reapplies it.
            host.waitFor("(rolled back)");
            assertFalse(host.run("click Update again", "click Yes").contains("Update again from"));
            host.waitFor("Restart the server now?");
            host.run("click Later");
            host.waitFor("\"Update\"");
            // The repository is written into the server config while the screen is open, before
            // the pack release check reads it.
            write(srv.resolve("config/dlc_manager.json"), "{ui: {updateGithubRepoUrl: 'o/r'}}");
            host.run("click Push updates");
            host.waitFor("check_button) class_4185 x=258 y=200 w=74 h=20 active");
            // Push copied the client's c.zip into the server's update folder.
            assertTrue(Files.isRegularFile(srv.resolve("dlc/update/c.zip")));
            host.run("click Check for pack release");
            host.waitFor("Pack update available");
            host.run("click Download");
            waitForFile(host, srv.resolve("dlc/update/pack-server.zip"));
        } finally {
            System.clearProperty("dlc_manager.githubApi");
            webServer.close();
            server.close();
        }
    }

    /** An update package from 1.0.0+dlcOld to dlcNew that writes a.txt = "new". */
    private static void pkg(Path zip, String dlcOld, String dlcNew) throws IOException {
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dlc_update.json"));
            // baseNew is empty, e.g. pkg(zip, "1.1.0", "1.2.0") writes {version: {base: '1.0.0',
            // dlcOld: '1.1.0', baseNew: '', dlcNew: '1.2.0'}}.
            out.write(("{version: {base: '1.0.0', dlcOld: '" + dlcOld + "', baseNew: '', dlcNew: '" + dlcNew + "'}}").getBytes());
            out.putNextEntry(new ZipEntry("files/a.txt"));
            out.write("new".getBytes());
        }
    }

    /**
     * Polls every 50 ms up to 200 times, about ten seconds, then fails with the path if the file
     * is not a regular file.
     */
    private static void waitForFile(ModHost host, Path file) {
        for (int i = 0; i < 200 && !Files.exists(file); i++) {
            host.run("wait 50");
        }
        assertTrue(Files.isRegularFile(file), file.toString());
    }
}
