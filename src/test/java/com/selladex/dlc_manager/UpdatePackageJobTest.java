/*
 * Walks an update package through changelog, apply, rollback, reapply and URL import. The pack
 * starts at 1.0.0+1.1.0 with an unseen changelog in its history, and b.zip in update moves it from
 * 1.1.0 to 1.2.0, replacing old.jar with new.jar. c.zip, fetched from WebStandIn, moves it on to
 * 1.3.0 but lists mods/gone.jar for removal, which does not exist. That stops the apply until
 * Force is clicked. Each step is checked on files in the DLC root and on dlc_version.json.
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

/**
 * The native file picker has no dialog in the headless host, so the first package is imported the
 * way a user without one does: the zip lies in {@code <dlcRoot>/update} at start; the second comes
 * from a URL on the web stand-in.
 */
class UpdatePackageJobTest {
    @TempDir
    Path dir;

    @Test
    void changelogPromptRollbackReupdateAndUrlImportWithMissingPaths() throws Exception {
        Path root = dir.resolve("game/dlc");
        Files.createDirectories(root.resolve("mods"));
        Files.createDirectories(root.resolve(".dlc_update"));
        Files.writeString(root.resolve("mods/old.jar"), "old");
        // a pack shipped at 1.0.0 whose earlier session applied 1.0.0 -> 1.1.0, changelog not yet seen
        Files.writeString(root.resolve("dlc_version.json"), "{base:'1.0.0',dlc:'1.1.0',changelogShown:'1.0.0+1.0.0'}");
        Files.writeString(root.resolve(".dlc_update/state.json"),
                "{history:[{baseOld:'1.0.0',dlcOld:'1.0.0',dlcNew:'1.1.0',changelog:{en_us:'Earlier step'}}]}");
        zip(root.resolve("update/b.zip"), "1.1.0", "1.2.0", "Adds new", "mods/old.jar", "mods/new.jar");
        zip(dir.resolve("web/c.zip"), "1.2.0", "1.3.0", "Third", "mods/gone.jar", "mods/c.jar");
        WebStandIn web = WebStandIn.start(dir.resolve("web"), 0);
        try {
            ModHost host = new ModHost(dir.resolve("game"));
            host.waitFor("Earlier step");
            host.run("click dlc_manager.update.changelog_button");
            // Closing the changelog records 1.0.0+1.1.0 as shown.
            assertTrue(Files.readString(root.resolve("dlc_version.json")).contains("1.0.0+1.1.0"));
            // Next, b.zip found in the update folder is offered with its changelog "Adds new".
            host.waitFor("Adds new");
            host.run("click dlc_manager.update.apply");
            assertFalse(host.run("click dlc_manager.confirm_yes").contains("dlc_manager.confirm_yes"));
            host.waitFor("Update applied");
            // b.zip removes mods/old.jar and adds mods/new.jar.
            assertTrue(Files.exists(root.resolve("mods/new.jar")) && !Files.exists(root.resolve("mods/old.jar")));

            host.run("click dlc_manager.restart_later", "/dlcmanager updatemanager", "click dlc_manager.update.rollback");
            // Yes closes the dialog at once, so it cannot be accepted again while the worker runs
            assertFalse(host.run("click dlc_manager.confirm_yes").contains("dlc_manager.confirm_yes"));
            host.waitFor("Rollback done");
            assertTrue(Files.exists(root.resolve("mods/old.jar")) && !Files.exists(root.resolve("mods/new.jar")));
            host.run("click dlc_manager.restart_later", "click dlc_manager.update.reapply");
            assertFalse(host.run("click dlc_manager.confirm_yes").contains("dlc_manager.confirm_yes"));
            host.waitFor("Update applied");
            assertTrue(Files.exists(root.resolve("mods/new.jar")) && !Files.exists(root.resolve("mods/old.jar")));

            host.run("click dlc_manager.restart_later", "click dlc_manager.update.import_url",
                    "type http://127.0.0.1:" + web.port() + "/files/c.zip", "click dlc_manager.update.url_download");
            host.waitFor("Third");
            host.run("click dlc_manager.confirm_yes");
            // gone.jar is missing, so the apply stops and lists it; c.jar is not written yet.
            host.waitFor("- mods/gone.jar");
            assertFalse(Files.exists(root.resolve("mods/c.jar")));
            host.run("click dlc_manager.update.force");
            host.waitFor("Update applied");
            // Force applies c.zip anyway, keeps the downloaded zip in the update folder and sets
            // the dlc version to 1.3.0.
            assertTrue(Files.exists(root.resolve("mods/c.jar")) && Files.exists(root.resolve("update/c.zip")));
            assertTrue(Files.readString(root.resolve("dlc_version.json")).contains("\"1.3.0\""));
        } finally {
            web.close();
        }
    }

    /**
     * Builds a package with a manifest of from and to versions, changelog text and one path to
     * remove, plus one file under files/ whose content is its own path. For example,
     * "mods/new.jar" gives files/mods/new.jar holding "mods/new.jar".
     */
    private static void zip(Path file, String from, String to, String log, String remove, String add) throws Exception {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            put(out, "dlc_update.json", "{version:{base:'1.0.0',dlcOld:'" + from + "',dlcNew:'" + to
                    + "'},changelog:'" + log + "',remove:['" + remove + "']}");
            put(out, "files/" + add, add);
        }
    }

    /**
     * Writes one UTF-8 text entry and closes it before the next one starts.
     */
    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
