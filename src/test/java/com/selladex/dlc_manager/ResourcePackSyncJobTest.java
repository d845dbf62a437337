/*
 * Checks that a resource pack marked enabled in config/dlc_manager_state.json is copied from
 * dlc/resourcepacks into resourcepacks and added to options.txt once the player is in a world. The
 * test builds a minimal pack zip and writes the state file. It then ticks on the title screen and
 * asserts nothing was copied. Finally it joins a server address, ticks again and checks both the
 * copy and options.txt.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackSyncJobTest {
    @TempDir
    Path dir;

    @Test
    void enabledPackIsCopiedAndSelectedOnTheFirstTickInAWorld() throws Exception {
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("dlc/resourcepacks"));
        // The zip holds only pack.mcmeta, which is enough for it to count as a pack; the state key
        // is its path relative to the game directory.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(game.resolve("dlc/resourcepacks/art.zip")))) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write("{\"pack\":{\"pack_format\":34,\"description\":\"art\"}}".getBytes());
        }
        // switched on and applied in an earlier session; resource packs are only recorded on apply
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dlc_manager_state.json"),
                "{\"items\":{\"dlc/resourcepacks/art.zip\":{\"enabled\":true}}}");
        ModHost host = new ModHost(game);
        // Two ticks outside a world must not copy the pack yet.
        host.run("tick", "tick");
        assertFalse(Files.exists(game.resolve("resourcepacks/art.zip")));

        host.run("join 127.0.0.1:25565", "tick", "tick");
        assertTrue(Files.exists(game.resolve("resourcepacks/art.zip")));
        // options.txt names the pack as "file/art.zip", quotes included.
        assertTrue(Files.readString(game.resolve("options.txt")).contains("\"file/art.zip\""));
    }
}
