package com.selladex.dlc_manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.HostExample;

/**
 * Starts the mod in the host example over a game dir, as the README's start does. The client and
 * the mod's state are per JVM, so one per test class (surefire forks a JVM for each class).
 */
public final class ModHost {
    private final HostExample host = new HostExample();
    private String last = "";

    public ModHost(Path gameDir) {
        // The game dir is passed through this property, so it has to be set before start().
        System.setProperty("dlc.gameDir", gameDir.toString());
        host.start();
    }

    /** Runs the command lines in order and returns what the host printed after the last one. */
    public String run(String... commands) {
        for (String command : commands) {
            // Only the output of the last command is kept.
            last = host.run(command);
        }
        return last;
    }

    /** Lets queued and worker-thread work run until the printed screen shows the text (10 s at most). */
    public String waitFor(String text) {
        long end = System.currentTimeMillis() + 10_000;
        // The last output is checked before any wait, so text that is already shown returns at
        // once.
        while (!last.contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never showed \"" + text + "\":\n" + last);
            }
            // Each round runs the host's wait command, and that refreshes last with the new
            // screen.
            run("wait 50");
        }
        return last;
    }

    /** Writes the text to the file, making its folders. */
    public static Path write(Path file, String text) throws IOException {
        // getParent() is null for a bare file name, so the path must include a folder.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Starts with the stand-in server on 127.0.0.1:port (password "pw") saved and connects from the title screen. */
    public static ModHost connectFromTitle(Path gameDir, int port) throws IOException {
        write(gameDir.resolve("config/dlc_manager_servers.json"), "{\"lastSelected\":\"127.0.0.1\",\"servers\":"
                + "[{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"password\":\"pw\"}]}");
        ModHost host = new ModHost(gameDir);
        host.run("click dlc_manager.title", "click DLC server", "click dlc_manager.server.connect");
        return host;
    }

    /** Starts with the DLC server port set, joins a world and connects with /dlcmanager server and password "pw". */
    public static ModHost connectInWorld(Path gameDir, int port) throws IOException {
        write(gameDir.resolve("config/dlc_manager.json"), "{server: {serverPort: " + port + "}}");
        ModHost host = new ModHost(gameDir);
        host.run("join 127.0.0.1:25565", "/dlcmanager server", "click 1", "type pw", "click Connect");
        return host;
    }

    /** Sets the system property, or clears it for null (to put back a value read before a test). */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
