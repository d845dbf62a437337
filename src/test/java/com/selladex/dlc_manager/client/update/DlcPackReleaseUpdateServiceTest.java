/*
 * Serves GitHub release data from folders under temp through a local WebStandIn and points
 * DlcPackReleaseUpdateService at it through the dlc_manager.githubApi property. Each release
 * folder is named by its tag, which joins a base version and a DLC version with a plus sign, and
 * holds assets and an optional release-notes.md. checkForUpdates is then called for the client and
 * server sides with different current versions. The test compares the target versions, package
 * lists, combined changelogs and modpack URL with what those releases imply. The property is
 * restored in finally so the redirection cannot leak into other tests.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.*;

import com.selladex.dlc_manager.ModHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebStandIn;

class DlcPackReleaseUpdateServiceTest {
    @TempDir
    Path temp;

    private void release(String tag, String notes, String... assets) throws IOException {
        // Folders are laid out as github/acme/pack/<tag> under the served root.
        Path dir = Files.createDirectories(temp.resolve("github/acme/pack").resolve(tag));
        for (String asset : assets) {
            // Each asset's content is its tag plus its name, so files with the same name in
            // different releases differ.
            Files.writeString(dir.resolve(asset), tag + asset);
        }
        if (notes != null) {
            Files.writeString(dir.resolve("release-notes.md"), notes);
        }
    }

    @Test
    void picksTheNewestReleaseAndItsSidePackages() throws IOException {
        // The notes carry a zh_cn section after a language marker comment, which
        // resolveCombinedChangelog selects for that language.
        release("v1.0.0+1.1.0", "dlc fix\n<!-- lang: zh_cn -->\n\u4fee\u590d", "step-client.zip", "step-server.zip", "readme.txt");
        release("v1.2.0+1.0.0", "big base", "pack.zip");
        release("1.1.0+2.0.0", null, "step-client.zip");
        // v0.9.0 has no plus part and is older than every current version used below, so it
        // contributes nothing.
        release("v0.9.0", "old", "old-client.zip");
        String previous = System.getProperty("dlc_manager.githubApi");
        WebStandIn server = WebStandIn.start(temp, 0);
        try {
            System.setProperty("dlc_manager.githubApi", "http://127.0.0.1:" + server.port() + "/github/");
            DlcPackReleaseUpdateService.CheckResult client = DlcPackReleaseUpdateService.checkForUpdates(
                    "", "https://github.com/acme/pack.git", "1.0.0", "", DlcPackReleaseUpdateService.Side.CLIENT);
            assertNull(client.error);
            assertTrue(client.hasUpdate());
            // From base 1.0.0 with an empty DLC version, the newest release, v1.2.0+1.0.0, sets
            // both targets.
            assertEquals("1.2.0", client.targetBase);
            assertEquals("1.0.0", client.targetDlc);
            assertTrue(client.canDownload());
            // The client gets the client step zips, each prefixed with its tag to keep same-named
            // assets apart, then pack.zip of the newest release; step-server.zip, readme.txt and
            // v0.9.0's old-client.zip are left out.
            assertEquals(List.of("v1.0.0+1.1.0-step-client.zip", "1.1.0+2.0.0-step-client.zip", "pack.zip"),
                    client.packages.stream().map(a -> a.fileName).toList());
            // The release without notes adds no section, and the English text stops before the
            // language marker.
            assertEquals("v1.0.0+1.1.0\ndlc fix\n\nv1.2.0+1.0.0\nbig base", client.resolveCombinedChangelog("en_us"));
            assertTrue(client.resolveCombinedChangelog("zh_cn").startsWith("v1.0.0+1.1.0\n\u4fee\u590d"));
            assertTrue(client.modpackUrl.contains("/v1.2.0"), "release page when no modpack url is set");

            // The repository may be given as owner/name instead of a git URL, and an explicit
            // modpack URL is passed through unchanged.
            DlcPackReleaseUpdateService.CheckResult serverSide = DlcPackReleaseUpdateService.checkForUpdates(
                    "https://example.invalid/pack", "acme/pack", "1.1.0", "2.0.0", DlcPackReleaseUpdateService.Side.SERVER);
            // The server side at 1.1.0+2.0.0 gets only pack.zip; here it is compared by asset
            // name, not by file name.
            assertEquals(List.of("pack.zip"), serverSide.packages.stream().map(a -> a.name).toList());
            assertEquals("https://example.invalid/pack", serverSide.modpackUrl);

            DlcPackReleaseUpdateService.CheckResult latest = DlcPackReleaseUpdateService.checkForUpdates(
                    "", "acme/pack", "1.2.0", "1.0.0", DlcPackReleaseUpdateService.Side.CLIENT);
            // Already at the newest base and DLC versions, so nothing is offered or downloadable.
            assertFalse(latest.hasUpdate());
            assertFalse(latest.canDownload());

            DlcPackReleaseUpdateService.CheckResult missing = DlcPackReleaseUpdateService.checkForUpdates(
                    "", "acme/none", "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.CLIENT);
            assertFalse(missing.hasUpdate());
            // An unknown repository yields an error message instead of an update.
            assertNotNull(missing.error);
        } finally {
            server.close();
            ModHost.setProperty("dlc_manager.githubApi", previous);
        }
    }
}
