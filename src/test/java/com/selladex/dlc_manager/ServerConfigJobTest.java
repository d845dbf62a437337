/*
 * Drives the server settings tab of the client's DLC server screen against a DlcServerStandIn
 * rooted at srv, whose config starts with serverPort 25999. Each edit replaces the last digit of
 * the port field before Save, and the file is then read with whitespace removed. The first save
 * gives 25998 with serverSupport switched on. An edit that survives a switch to the Interface tab
 * gives 25997. A save that failed while the server was down, repeated once it is back, gives
 * 25996.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DlcServerStandIn;

class ServerConfigJobTest {
    @TempDir
    Path dir;

    @Test
    void loadEditAndSaveTheServerConfig() throws Exception {
        Path config = dir.resolve("srv/config/dlc_manager.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"server\":{\"serverPort\":25999}}");
        DlcServerStandIn server = DlcServerStandIn.start(dir.resolve("srv"), 0, "pw");
        try {
            ModHost host = ModHost.connectFromTitle(dir.resolve("game"), server.port());
            host.waitFor("Server settings");
            String shown = host.run("click Server settings");
            // The dump shows the port field and a boolean button still false, since the file has
            // no serverSupport.
            assertTrue(shown.contains("text=\"25999\"") && shown.contains("\"false\" ConfigButtonBoolean"), shown);

            // Clicking the "9" field, moving to its end and deleting one character turns 25999
            // into 2599; typing 8 makes 25998.
            host.run("click false", "click 9", "key end", "key backspace", "type 8", "click Save");
            String saved = Files.readString(config).replaceAll("\\s", "");
            assertTrue(saved.contains("\"serverSupport\":true,\"serverPort\":25998"), saved);

            // An edit left in the field is kept (and saved) across a tab switch.
            host.run("click Server settings", "click 9", "key end", "key backspace", "type 7", "click Interface", "click Save");
            assertTrue(Files.readString(config).replaceAll("\\s", "").contains("\"serverPort\":25997"));

            // A failed save keeps the edits, so Save can be clicked again once the server is back.
            host.run("click Server settings", "click 9", "key end", "key backspace", "type 6");
            server.close();
            host.run("click Save", "click gui.ok");
            // Restarting on server.port() keeps the address the open screen already uses, so the
            // second Save reaches it.
            server = DlcServerStandIn.start(dir.resolve("srv"), server.port(), "pw");
            host.run("click Save");
            assertTrue(Files.readString(config).replaceAll("\\s", "").contains("\"serverPort\":25996"));
        } finally {
            server.close();
        }
    }
}
