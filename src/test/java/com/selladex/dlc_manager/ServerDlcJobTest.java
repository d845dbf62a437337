/*
 * Toggles a server DLC mod from the client and checks the server's file move and restart prompt.
 * System.out is teed into a buffer while still printing to the console, so the test can poll for
 * the server's restart log line, and the original stream is restored in finally. Switching alpha
 * on copies dlc/mods/alpha.jar into mods, and answering yes restarts the server. Switching it off
 * removes the jar, and answering no must leave exactly one "restarted" in the log.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DlcServerStandIn;

class ServerDlcJobTest {
    @TempDir
    Path dir;

    @Test
    void toggleApplyAndRestart() throws Exception {
        Path srv = dir.resolve("srv");
        Files.createDirectories(srv.resolve("dlc/mods"));
        Files.writeString(srv.resolve("dlc/mods/alpha.jar"), "a");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Each written chunk goes both into the buffer and to the saved console stream.
        System.setOut(new PrintStream(log, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        try {
            ModHost host = ModHost.connectFromTitle(dir.resolve("game"), server.port());
            host.waitFor("alpha");
            host.run("click OFF", "click Apply");
            host.waitFor("Restart server");
            assertTrue(Files.exists(srv.resolve("mods/alpha.jar")));
            host.run("click gui.yes");
            // Polls up to 200 times at 50 ms, about ten seconds, for the restart line.
            for (int i = 0; i < 200 && !log.toString().contains("restarted"); i++) {
                host.run("wait 50");
            }
            assertTrue(log.toString().contains("[dlc-standin] restarted"));

            host.run("click ON", "click Apply");
            host.waitFor("Restart server");
            assertFalse(Files.exists(srv.resolve("mods/alpha.jar")));
            host.run("click gui.no", "wait 500");
            assertTrue(host.run("screen").contains("alpha"));
            // Removing the first "restarted" and finding none left proves gui.no caused no second
            // restart.
            assertFalse(log.toString().replaceFirst("restarted", "").contains("restarted"));
        } finally {
            System.setOut(console);
            server.close();
        }
    }
}
