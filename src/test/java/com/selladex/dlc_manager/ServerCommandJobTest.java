/*
 * Checks the dlcmanager server subcommands on the dedicated server. A player at permission level 0
 * is refused all four forms, while the host's server console may run them. Setup gives one DLC
 * file, dlc/a.txt holding "old", and a pending package u1.zip that moves the DLC version from
 * 1.0.0 to 1.1.0 and writes "new" into a.txt. A 9.0.0 jar is reachable through the Modrinth API
 * property. The console run lists items, shows the pending package, applies it, shows it as
 * applied, then downloads the newer jar into mods.
 */
package com.selladex.dlc_manager;

import static com.selladex.dlc_manager.ModHost.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebStandIn;

/** Job 21: /dlcmanager server [update|updatemanager|selfupdate] on the dedicated server, with and without level 2. */
class ServerCommandJobTest {
    @TempDir
    Path dir;

    @Test
    void serverCommandsNeedLevelTwo() throws Exception {
        Path game = dir.resolve("game");
        write(game.resolve("dlc/a.txt"), "old");
        write(dir.resolve("web/modrinth/dlc_manager/9.0.0/dlc_manager-9.0.0.jar"), "jar");
        Files.createDirectories(game.resolve("dlc/update"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(game.resolve("dlc/update/u1.zip")))) {
            zip.putNextEntry(new ZipEntry("dlc_update.json"));
            // The manifest is lenient JSON with single quotes and bare keys; with base 1.0.0 and
            // dlcNew 1.1.0 the package reads 1.0.0+1.0.0 -> 1.0.0+1.1.0, as asserted below.
            zip.write("{version: {base: '1.0.0', dlcOld: '1.0.0', baseNew: '', dlcNew: '1.1.0'}}".getBytes());
            zip.putNextEntry(new ZipEntry("files/a.txt"));
            zip.write("new".getBytes());
        }
        WebStandIn web = WebStandIn.start(dir.resolve("web"), 0);
        System.setProperty("dlc_manager.modrinthApi", "http://127.0.0.1:" + web.port() + "/modrinth/v2");
        try {
            ModHost host = new ModHost(game);
            // The server's dispatcher as the host builds it, run by a player without permission level 2.
            CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
            // Invoking the Fabric registration callback fills this fresh dispatcher with the
            // commands every registered listener adds; the two nulls stand for the registry access
            // and environment arguments.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
            // Level 0 is below the required level 2, so Brigadier rejects each command with a
            // CommandSyntaxException instead of running it.
            class_2168 player = new class_2168("Player", 0);
            for (String command : new String[]{"server", "server update", "server updatemanager", "server selfupdate"}) {
                assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("dlcmanager " + command, player));
            }
            // No feedback reached the player and a.txt still holds "old", so none of the refused
            // commands ran even partly.
            assertTrue(player.feedback().isEmpty());
            assertEquals("old", Files.readString(game.resolve("dlc/a.txt")));

            // The "server " prefix makes host.run execute the rest as a server console command and
            // return its feedback; a is listed as off because nothing enabled it.
            assertTrue(host.run("server dlcmanager server").contains("server feedback: DLC items (1):\n  [off] a ("));
            assertTrue(host.run("server dlcmanager server updatemanager").contains("Pending packages:\n  1.0.0+1.0.0 -> 1.0.0+1.1.0"));
            assertTrue(host.run("server dlcmanager server update").contains("now at 1.0.0+1.1.0"));
            assertEquals("new", Files.readString(game.resolve("dlc/a.txt")));
            assertTrue(host.run("server dlcmanager server updatemanager").contains("Applied updates:\n  1.0.0+1.0.0 -> 1.0.0+1.1.0"));
            host.run("server dlcmanager server selfupdate");
            // The download finishes after run returns, so the test waits for its message before
            // reading the jar.
            host.waitFor("DLC Manager 9.0.0 downloaded; restart the server to use it");
            assertEquals("jar", Files.readString(game.resolve("mods/dlc_manager-9.0.0.jar")));
        } finally {
            System.clearProperty("dlc_manager.modrinthApi");
            web.close();
        }
    }
}
