package com.selladex.dlc_manager.client.selfupdate;

import static org.junit.jupiter.api.Assertions.*;

import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebStandIn;

class DlcSelfUpdateServiceTest {
    @TempDir
    Path temp;

    @Test
    void checkComparesTheNewestVersionWithTheRunningOne() throws IOException {
        // Listed newest published first: 2.0.0 (made for another game version), 1.9.3, 1.2.0, 1.10.0.
        String[] versions = {"1.10.0", "1.2.0", "1.9.3", "2.0.0"};
        for (int i = 0; i < versions.length; i++) {
            Path dir = Files.createDirectories(temp.resolve("modrinth/dlc_manager").resolve(versions[i]));
            try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(dir.resolve("dlc_manager-" + versions[i] + ".jar")))) {
                jar.putNextEntry(new ZipEntry("fabric.mod.json"));
                // Only 2.0.0 (i == 3) declares 1.20.1, so it is filtered out for a 1.21.1 game,
                // and the others accept 1.21.1.
                jar.write(("{\"depends\": {\"minecraft\": \"" + (i == 3 ? "1.20.1" : "~1.21.1") + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
            // Modification times rise with i from a fixed base, giving the publish order in the
            // comment above.
            Files.setLastModifiedTime(dir, FileTime.fromMillis(1_000_000_000_000L + i * 1000L));
        }
        String previous = System.getProperty("dlc_manager.modrinthApi");
        WebStandIn web = WebStandIn.start(temp, 0);
        try {
            System.setProperty("dlc_manager.modrinthApi", "http://127.0.0.1:" + web.port() + "/modrinth/v2");
            DlcSelfUpdateService.SelfUpdateResult older = DlcSelfUpdateService.checkForUpdate("1.9.3", "fabric", "1.21.1");
            assertTrue(older.hasUpdate);
            assertEquals("1.9.3", older.currentVersion);
            assertEquals("1.10.0", older.latestVersion, "numeric order, not the list's or the text's");
            assertEquals("dlc_manager-1.10.0.jar", older.fileName);
            // The reported hash is the SHA-512 of the served jar itself.
            assertEquals(DlcDownloadUtil.computeHashHex(temp.resolve("modrinth/dlc_manager/1.10.0/dlc_manager-1.10.0.jar"), "SHA-512"),
                    older.sha512);

            assertFalse(DlcSelfUpdateService.checkForUpdate("1.10.0", "fabric", "1.21.1").hasUpdate);
            // A current version written with a leading v, above every compatible release, reports
            // no update.
            assertFalse(DlcSelfUpdateService.checkForUpdate("v2.0.0", "fabric", "1.21.1").hasUpdate);

            System.setProperty("dlc_manager.modrinthApi", "http://127.0.0.1:" + web.port() + "/nothing");
            // An API base with nothing behind it makes the check return null rather than a
            // no-update result.
            assertNull(DlcSelfUpdateService.checkForUpdate("1.0.0", "fabric", "1.21.1"));
        } finally {
            web.close();
            ModHost.setProperty("dlc_manager.modrinthApi", previous);
        }
    }
}
