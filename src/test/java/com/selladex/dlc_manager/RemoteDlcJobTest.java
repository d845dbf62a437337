/*
 * Serves Modrinth, CurseForge and direct-URL downloads from one WebStandIn, with the two API bases
 * redirected by system properties. The remote download screen must fetch every missing DLC into
 * dlc/mods, including a dependency that the Modrinth jar declares, and reject a file whose hash no
 * longer matches. It must also write the resolved file name back into the definition and then open
 * the redirect entry's URL.
 */
package com.selladex.dlc_manager;

import static com.selladex.dlc_manager.ModHost.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

class RemoteDlcJobTest {
    @Test
    void downloadsMissingRemoteDlcCheckingHashesAndOpensRedirects(@TempDir Path dir) throws Exception {
        Path web = dir.resolve("web");
        Path game = dir.resolve("game");
        Path defs = game.resolve("dlc/remote/mods");
        // The Modrinth version's jar requires the project "cloth", which the definitions do not name.
        Path modrinthJar = write(web.resolve("modrinth/fabric-api/0.92.0/fabric-api-0.92.0.jar"), "");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(modrinthJar))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The depends map names cloth, so the downloader also has to fetch cloth from the
            // Modrinth path below.
            zip.write("{\"depends\": {\"cloth\": \"*\"}}".getBytes());
        }
        write(web.resolve("modrinth/cloth/1.0/cloth-1.0.jar"), "cloth jar");
        write(web.resolve("curseforge/238222/4711/jei-1.0.jar"), "curse jar");
        write(web.resolve("direct/extra-2.jar"), "direct jar");
        Path bad = write(web.resolve("direct/bad.jar"), "good jar");
        WebStandIn server = WebStandIn.start(web, 0);
        String base = "http://127.0.0.1:" + server.port();
        System.setProperty("dlc_manager.modrinthApi", base + "/modrinth/v2");
        System.setProperty("dlc_manager.curseforgeApi", base + "/curseforge/v1");
        try {
            // The server hashes bad.jar once; then its bytes change under the same size and time, as a corrupted transfer.
            FileTime time = Files.getLastModifiedTime(bad);
            new URL(base + "/files/direct/bad.jar").openStream().close();
            // The same length and a restored modification time leave only a content hash able to
            // tell the new bytes from the old.
            Files.writeString(bad, "evil jar");
            Files.setLastModifiedTime(bad, time);
            write(defs.resolve("a.json5"), "{name: 'Fabric API', modrinthProjectId: 'fabric-api', modrinthVersionId: '0.92.0'}");
            write(defs.resolve("b.json5"), "{name: 'JEI', curseforgeProjectId: '238222', curseforgeFileId: '4711'}");
            write(defs.resolve("c.json5"), "{name: 'Extra', directUrl: '" + base + "/files/direct/extra-2.jar'}");
            write(defs.resolve("d.json5"), "{name: 'Bad', directUrl: '" + base + "/files/direct/bad.jar'}");
            write(game.resolve("dlc/redirect/wiki.json5"), "{name: 'Wiki', url: 'https://example.org/wiki'}");
            ModHost host = new ModHost(game);

            assertTrue(host.run("click dlc_manager.title").contains("DlcRemoteDownloadScreen"));
            host.waitFor("  Download\n");
            host.run("click dlc_manager.remote.download");
            // Only the file from d.json5 fails the check; the other three downloads go through.
            host.waitFor("Download failed: hash mismatch");
            // The failed entry is tried once more; Skip comes back when the button reads Download again
            host.waitFor("  Download\n");
            Path mods = game.resolve("dlc/mods");
            // Sizes are compared because this jar is the zip written above, not text.
            assertEquals(Files.size(modrinthJar), Files.size(mods.resolve("fabric-api-0.92.0.jar")));
            assertEquals("cloth jar", Files.readString(mods.resolve("cloth-1.0.jar")));
            assertEquals("curse jar", Files.readString(mods.resolve("jei-1.0.jar")));
            assertEquals("direct jar", Files.readString(mods.resolve("extra-2.jar")));
            assertFalse(Files.exists(mods.resolve("bad.jar")));
            // A definition file with the jar's base name is written beside the downloaded
            // CurseForge jar.
            assertTrue(Files.exists(mods.resolve("jei-1.0.json5")));
            // b.json5 records in fileName the name taken from the download.
            assertTrue(Files.readString(defs.resolve("b.json5")).contains("\"fileName\": \"jei-1.0.jar\""));

            // Skip leaves the download screen, and Open on the redirect entry opens the URL from
            // wiki.json5, which the host prints.
            String out = host.run("click dlc_manager.remote.skip", "click Open", "click dlc_manager.redirect.open");
            assertTrue(out.contains("opened url: https://example.org/wiki"), out);
        } finally {
            server.close();
            System.clearProperty("dlc_manager.modrinthApi");
            System.clearProperty("dlc_manager.curseforgeApi");
        }
    }
}
