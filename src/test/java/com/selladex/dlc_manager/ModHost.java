package com.selladex.dlc_manager;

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
        System.setProperty("dlc.gameDir", gameDir.toString());
        host.start();
    }

    /** Runs the command lines in order and returns what the host printed after the last one. */
    public String run(String... commands) {
        for (String command : commands) {
            last = host.run(command);
        }
        return last;
    }

    /** Lets queued and worker-thread work run until the printed screen shows the text (10 s at most). */
    public String waitFor(String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (!last.contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never showed \"" + text + "\":\n" + last);
            }
            run("wait 50");
        }
        return last;
    }
}
