/*
 * Runs DlcRconClient.execute against a local RconStandIn server, which is started fresh before
 * each test with password "pw" and closed after it. Refused logins and unreachable servers come
 * back as null, and long replies come back whole.
 */
package com.selladex.dlc_manager.server;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RconStandIn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DlcRconClientTest {
    @TempDir
    Path dir;
    private RconStandIn server;

    @BeforeEach
    void start() throws IOException {
        server = RconStandIn.start(dir, 0, "pw", List.of("alice", "bob"));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private String run(String command) {
        return DlcRconClient.execute("127.0.0.1", server.port(), "pw", command, 5000);
    }

    @Test
    void refusedLoginAndUnreachableServerGiveNull() {
        assertNull(DlcRconClient.execute("127.0.0.1", server.port(), "wrong", "list", 5000));
        // The port is read before close, so the next call goes to a port where nothing listens any
        // more.
        int port = server.port();
        server.close();
        assertNull(DlcRconClient.execute("127.0.0.1", port, "pw", "list", 2000));
    }

    @Test
    void outputSplitOverSeveralPacketsIsJoined() {
        // A 9000-character name makes the ban reply too long for one packet, so the client must
        // join the pieces.
        String name = "n".repeat(9000);
        assertEquals("Banned " + name + ": Banned by an operator", run("ban " + name));
    }
}
