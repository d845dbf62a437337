/*
 * Manages saved DLC servers, stored in config/dlc_manager_servers.json. The game config turns
 * serverSupport on with the server's port before the host starts. From the title screen, an entry
 * with a wrong password is added and fails to connect, then is edited, connects and is deleted. In
 * a world, the pause menu's manage prompt takes a password, connects, and stores that password in
 * the list.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DlcServerStandIn;

class ServerListJobTest {
    @TempDir
    Path dir;

    @Test
    void addConnectPromptEditAndDelete() throws Exception {
        Files.createDirectories(dir.resolve("srv/dlc/mods"));
        Files.writeString(dir.resolve("srv/dlc/mods/alpha.jar"), "a");
        DlcServerStandIn server = DlcServerStandIn.start(dir.resolve("srv"), 0, "pw");
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dlc_manager.json"),
                "{\"server\":{\"serverSupport\":true,\"serverPort\":" + server.port() + "}}");
        Path list = game.resolve("config/dlc_manager_servers.json");
        try {
            ModHost host = new ModHost(game);
            // Field 0 is the name, 1 the address and 3 the password; field 2 is left alone, and
            // the saved entry still holds the server's port.
            host.run("click dlc_manager.title", "click DLC server", "click selectServer.add",
                    "click 0", "type A", "click 1", "type 127.0.0.1", "click 3", "type bad", "click dlc_manager.server.save");
            String saved = Files.readString(list);
            // Concatenating with an empty string turns the port number into text for contains.
            assertTrue(saved.contains("\"A\"") && saved.contains("\"bad\"") && saved.contains("" + server.port()), saved);

            host.run("click dlc_manager.server.connect");
            host.waitFor("Could not connect");
            // Typing B after the existing name gives "AB"; three backspaces remove "bad" before
            // "pw" is typed.
            host.run("click selectServer.edit", "click 0", "type B", "click 3", "key backspace", "key backspace",
                    "key backspace", "type pw", "click dlc_manager.server.save");
            assertTrue(Files.readString(list).contains("\"AB\""));
            host.run("click dlc_manager.server.connect");
            assertTrue(host.waitFor("alpha").contains("DlcServerMaLiLibScreen"));

            // After Esc, /dlcmanager reopens the manager, and the row at 60,55 is the saved AB
            // entry that gets deleted.
            host.run("key esc", "/dlcmanager", "click DLC server", "click 60 55", "click selectServer.delete", "click gui.yes");
            assertFalse(Files.readString(list).contains("\"AB\""));

            host.run("join 127.0.0.1:25565", "pause", "click dlc_manager.server.manage");
            // In a world, the prompt comes prefilled with the configured port and asks for the
            // password.
            assertTrue(host.waitFor("Server password").contains("text=\"" + server.port() + "\""));
            host.run("click 1", "type pw", "click dlc_manager.server.connect");
            host.waitFor("Push");
            // The password typed in the prompt is written to the list after the connect succeeds.
            assertTrue(Files.readString(list).contains("\"pw\""));
        } finally {
            server.close();
        }
    }
}
