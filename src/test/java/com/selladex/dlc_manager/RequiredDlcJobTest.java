/*
 * Places one required definition pointing at a jar on a WebStandIn and checks the whole install
 * cycle. Startup must prompt for it, and Download must save it beside the definition, apply it to
 * mods and add its fileName to the definition. Uninstall in the required manager must remove the
 * applied jar and mark the definition userRemoved, and apply all must bring the jar back and drop
 * that mark.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

class RequiredDlcJobTest {
    @Test
    void startupPromptDownloadsAndAppliesThenManagerUninstallsAndReinstalls(@TempDir Path dir) throws Exception {
        Path web = dir.resolve("web");
        Path game = dir.resolve("game");
        Files.createDirectories(web);
        Files.writeString(web.resolve("corelib-1.0.jar"), "lib jar");
        WebStandIn server = WebStandIn.start(web, 0);
        try {
            Path def = game.resolve("dlc/required/corelib.json5");
            Files.createDirectories(def.getParent());
            Files.writeString(def, "{name: 'Core Lib', directUrl: 'http://127.0.0.1:" + server.port() + "/files/corelib-1.0.jar'}");
            Path applied = game.resolve("mods/corelib-1.0.jar");
            ModHost host = new ModHost(game);

            // The startup prompt lists each required DLC by the name in its definition.
            assertTrue(host.waitFor("  Download\n").contains("- Core Lib"));
            host.run("click dlc_manager.required.download");
            host.waitFor("dlc_manager.restart_later");
            assertEquals("lib jar", Files.readString(applied));
            // The download is kept in dlc/required next to the definition as well as copied into
            // mods.
            assertTrue(Files.exists(def.resolveSibling("corelib-1.0.jar")));
            assertTrue(Files.readString(def).contains("\"fileName\": \"corelib-1.0.jar\""));

            String out = host.run("click dlc_manager.restart_later", "click dlc_manager.title", "click Required DLC", "click Uninstall");
            assertTrue(out.contains("DlcRequiredManagerScreen"), out);
            assertFalse(Files.exists(applied));
            assertTrue(Files.readString(def).contains("\"userRemoved\": true"));

            host.run("click dlc_manager.required.apply_all");
            host.waitFor("dlc_manager.restart_later");
            assertEquals("lib jar", Files.readString(applied));
            // Reinstalling removes the userRemoved key entirely instead of setting it to false.
            assertFalse(Files.readString(def).contains("userRemoved"));
        } finally {
            server.close();
        }
    }
}
