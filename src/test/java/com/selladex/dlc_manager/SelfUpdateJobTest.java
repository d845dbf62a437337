/*
 * Exercises self-update end to end. The mods folder holds a 1.0.0 jar, and a Modrinth-shaped tree
 * under web, served by WebStandIn, offers a 1.2.0 jar. The dlc_manager.modrinthApi system property
 * points the mod at that server. The test checks the version screen, downloads the new jar in
 * place of the old one, then rolls back through the update manager and expects the 1.0.0 jar back.
 * The property is cleared and the server closed in finally, so later tests in the same JVM do not
 * read a dead address.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebStandIn;

class SelfUpdateJobTest {
    @TempDir
    Path dir;

    @Test
    void checkDownloadAndRollBack() throws Exception {
        Path mods = dir.resolve("game/mods");
        jar(mods.resolve("dlc_manager-1.0.0.jar"), "1.0.0");
        jar(dir.resolve("web/modrinth/dlc_manager/1.2.0/dlc_manager-1.2.0.jar"), "1.2.0");
        WebStandIn web = WebStandIn.start(dir.resolve("web"), 0);
        // The server is started on port 0, so the real port is read back from web.port() to build
        // the API base URL.
        System.setProperty("dlc_manager.modrinthApi", "http://127.0.0.1:" + web.port() + "/modrinth/v2");
        try {
            ModHost host = new ModHost(dir.resolve("game"));
            host.run("/dlcmanager selfupdate");
            // waitFor returns the screen text, so one wait checks both the latest and the
            // installed version.
            assertTrue(host.waitFor("Latest version: 1.2.0").contains("Installed version: 1.0.0"));
            host.run("click dlc_manager.self_update.download");
            host.waitFor("dlc_manager.restart_later");
            assertTrue(Files.exists(mods.resolve("dlc_manager-1.2.0.jar")));
            assertFalse(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));

            // The update manager lists the self-update as "1.0.0 -> 1.2.0"; a rollback needs the
            // confirm dialog's yes before it runs.
            host.run("click dlc_manager.restart_later", "/dlcmanager updatemanager");
            host.waitFor("1.0.0 -> 1.2.0");
            host.run("click dlc_manager.update.rollback", "click dlc_manager.confirm_yes");
            host.waitFor("Rollback done");
            assertTrue(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
            assertFalse(Files.exists(mods.resolve("dlc_manager-1.2.0.jar")));
        } finally {
            System.clearProperty("dlc_manager.modrinthApi");
            web.close();
        }
    }

    /**
     * Writes a jar whose only entry is fabric.mod.json with id dlc_manager and the given version,
     * e.g. "1.2.0" gives {"id":"dlc_manager","version":"1.2.0"}.
     */
    private static void jar(Path file, String version) throws Exception {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new ZipEntry("fabric.mod.json"));
            out.write(("{\"id\":\"dlc_manager\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }
}
