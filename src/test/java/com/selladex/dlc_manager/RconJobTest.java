/*
 * Starts an RconStandIn with seven players and a DlcServerStandIn whose server.properties enables
 * RCON on that port. It connects the client in a world and drives the server manager's RCON
 * screens. Each player action (op, deop, kick, ban) and the console and quick-command time changes
 * are checked in the rcon-state.json that the RCON side writes.
 */
package com.selladex.dlc_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DlcServerStandIn;
import standin.RconStandIn;

/** Job 20: RCON through the server manager: connect, players (op, deop, kick, ban), console, quick commands. */
class RconJobTest {
    /**
     * This is the Op button's text while it is disabled, printed when no player is selected; each
     * action clears the selection, so waiting for it marks the action as finished.
     */
    private static final String SELECTION_CLEARED = "rcon_op) class_4185 x=106 y=32 w=60 h=20 inactive";
    @TempDir
    Path dir;

    @Test
    void rconCommandsChangeTheGameServer() throws Exception {
        Path srv = dir.resolve("srv"), game = dir.resolve("game");
        RconStandIn rcon = RconStandIn.start(dir.resolve("rcon"), 0, "rpw", List.of("Alice", "Bob", "C", "D", "E", "F", "G"));
        Files.createDirectories(srv);
        Files.writeString(srv.resolve("server.properties"), "enable-rcon=true\nrcon.port=" + rcon.port() + "\nrcon.password=rpw\n");
        DlcServerStandIn server = DlcServerStandIn.start(srv, 0, "pw");
        try {
            ModHost host = ModHost.connectInWorld(game, server.port());
            host.waitFor("\"RCON\"");
            host.run("click RCON");
            // The port field is expected to show the RCON port from server.properties before the
            // password is typed.
            host.waitFor("text=\"" + rcon.port() + "\"");
            host.run("click RCON password", "type rpw", "click Connect");
            host.waitFor("\"Players\"");

            host.run("click Players");
            host.waitFor("  Bob\n");
            // Six rows are drawn from y=62; neither the strip below them nor the last pixels of Alice's row pick another player.
            assertTrue(host.run("click 100 175").contains(SELECTION_CLEARED));
            // Both y=78 and y=68 select Alice in the first row, as the ops list shows; y=78 lies
            // near the bottom edge of that row.
            host.run("click 100 78", "click Op");
            host.waitFor(SELECTION_CLEARED);
            assertEquals("[\"Alice\"]", state("ops"));
            host.run("click 100 68", "click Deop");
            host.waitFor(SELECTION_CLEARED);
            assertEquals("[]", state("ops"));
            // Kicking removes Alice from the online list, so the next click at y=68 picks Bob, who
            // is now first.
            host.run("click 100 68", "click Kick");
            host.waitFor(SELECTION_CLEARED);
            assertEquals("[\"Bob\",\"C\",\"D\",\"E\",\"F\",\"G\"]", state("online"));
            host.run("click 100 68", "click Ban");
            host.waitFor(SELECTION_CLEARED);
            assertEquals("[\"C\",\"D\",\"E\",\"F\",\"G\"]", state("online"));
            assertEquals("[\"Bob\"]", state("banned"));

            host.run("click gui.back", "click Console", "click Command", "type time set night", "click Send");
            // The console shows the server's reply; night sets the time to 13000.
            host.waitFor("Set the time to 13000");
            assertEquals("13000", state("time"));
            host.run("click gui.back", "click Quick commands", "click Day");
            host.waitFor("> Set the time to 1000");
            assertEquals("1000", state("time"));
        } finally {
            server.close();
            rcon.close();
        }
    }

    private String state(String key) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("rcon/rcon-state.json"))).getAsJsonObject().get(key).toString();
    }
}
