/*
 * Lays out a release under a GitHub-shaped path served by WebStandIn and points
 * dlc_manager.githubApi at it. A pack configured with the matching repo URL must prompt at startup
 * with the release notes and the DLC version change. Download must then fetch only the client zip
 * into dlc/update, byte for byte.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

class PackReleaseJobTest {
    @TempDir
    Path dir;

    @Test
    void startupCheckPromptsAndDownloadsTheClientPackages() throws Exception {
        Path release = dir.resolve("web/github/owner/pack/v1.0.0+1.1.0");
        Files.createDirectories(release);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(release.resolve("pack-client.zip")))) {
            out.putNextEntry(new ZipEntry("dlc_update.json"));
            // dlcOld 1.0.0 and dlcNew 1.1.0 are what the prompt shows as "DLC: 1.0.0 -> 1.1.0".
            out.write("{version:{base:'1.0.0',dlcOld:'1.0.0',dlcNew:'1.1.0'}}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("files/mods/p.jar"));
        }
        // The server zip only has to exist, because the test checks that it is not downloaded.
        Files.writeString(release.resolve("pack-server.zip"), "server side only");
        Files.writeString(release.resolve("release-notes.md"), "Pack notes");
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dlc_manager.json"),
                "{\"ui\":{\"updateGithubRepoUrl\":\"https://github.com/owner/pack\"}}");
        WebStandIn web = WebStandIn.start(dir.resolve("web"), 0);
        // The API base is redirected to the local server for this test and cleared again in
        // finally.
        System.setProperty("dlc_manager.githubApi", "http://127.0.0.1:" + web.port() + "/github");
        try {
            ModHost host = new ModHost(game);
            assertTrue(host.waitFor("Pack notes").contains("DLC: 1.0.0 -> 1.1.0"));
            host.run("click dlc_manager.pack_update.download");
            // Waiting for the version line after download means the transfer has finished before
            // the files are compared.
            host.waitFor("- 1.0.0 -> 1.1.0");
            Path update = game.resolve("dlc/update");
            assertArrayEquals(Files.readAllBytes(release.resolve("pack-client.zip")),
                    Files.readAllBytes(update.resolve("pack-client.zip")));
            assertFalse(Files.exists(update.resolve("pack-server.zip")));
        } finally {
            System.clearProperty("dlc_manager.githubApi");
            web.close();
        }
    }
}
