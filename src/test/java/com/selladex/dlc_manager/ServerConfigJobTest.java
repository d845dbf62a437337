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
            assertTrue(shown.contains("text=\"25999\"") && shown.contains("\"false\" ConfigButtonBoolean"), shown);

            host.run("click false", "click 9", "key end", "key backspace", "type 8", "click Save");
            String saved = Files.readString(config).replaceAll("\\s", "");
            assertTrue(saved.contains("\"serverSupport\":true,\"serverPort\":25998"), saved);
        } finally {
            server.close();
        }
    }
}
