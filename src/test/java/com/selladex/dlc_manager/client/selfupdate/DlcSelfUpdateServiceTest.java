package com.selladex.dlc_manager.client.selfupdate;

import static org.junit.jupiter.api.Assertions.*;

import com.selladex.dlc_manager.ModHost;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebStandIn;

class DlcSelfUpdateServiceTest {
    @TempDir
    Path temp;

    @Test
    void checkComparesTheNewestVersionWithTheRunningOne() throws IOException {
        for (String version : new String[] {"1.2.0", "1.10.0", "1.9.3"}) {
            Path dir = Files.createDirectories(temp.resolve("modrinth/dlc_manager").resolve(version));
            Files.writeString(dir.resolve("dlc_manager-" + version + ".jar"), "jar " + version);
            Files.writeString(dir.resolve("sources.txt"), "not a jar");
        }
        String previous = System.getProperty("dlc_manager.modrinthApi");
        WebStandIn web = WebStandIn.start(temp, 0);
        try {
            System.setProperty("dlc_manager.modrinthApi", "http://127.0.0.1:" + web.port() + "/modrinth/v2");
            DlcSelfUpdateService.SelfUpdateResult older = DlcSelfUpdateService.checkForUpdate("1.9.3", "fabric", "1.21.1");
            assertTrue(older.hasUpdate);
            assertEquals("1.9.3", older.currentVersion);
            assertEquals("1.10.0", older.latestVersion, "numeric, not text, order");
            assertEquals("dlc_manager-1.10.0.jar", older.fileName);
            assertEquals(DlcDownloadUtil.computeHashHex(temp.resolve("modrinth/dlc_manager/1.10.0/dlc_manager-1.10.0.jar"), "SHA-512"),
                    older.sha512);

            assertFalse(DlcSelfUpdateService.checkForUpdate("1.10.0", "fabric", "1.21.1").hasUpdate);
            assertFalse(DlcSelfUpdateService.checkForUpdate("v2.0.0", "fabric", "1.21.1").hasUpdate);

            System.setProperty("dlc_manager.modrinthApi", "http://127.0.0.1:" + web.port() + "/nothing");
            assertNull(DlcSelfUpdateService.checkForUpdate("1.0.0", "fabric", "1.21.1"));
        } finally {
            web.close();
            ModHost.setProperty("dlc_manager.modrinthApi", previous);
        }
    }
}
