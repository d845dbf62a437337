// Stand-in for Minecraft's ResourcePackManager (net.minecraft.class_3283), for running the mod outside the game.
package net.minecraft;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The packs: the built-in "vanilla" plus "file/<name>" for every folder and .zip file in the client's
 * resource pack folder as of the last {@code method_14445} (scan). The enabled ids keep their order and
 * only ever hold known packs (start: "vanilla").
 */
public class class_3283 {
    private static final String VANILLA = "vanilla";

    private final class_310 client;
    private final Set<String> available = new LinkedHashSet<>();
    private Set<String> enabled = new LinkedHashSet<>(List.of(VANILLA));

    class_3283(class_310 client) {
        this.client = client;
        available.add(VANILLA);
    }

    public synchronized void method_14445() {
        available.clear();
        // Only "vanilla" is built in here; Minecraft's ResourcePackManager also offers its other
        // built-in packs.
        available.add(VANILLA);
        Path folder = client.method_1479();
        if (Files.isDirectory(folder)) {
            List<String> names = new ArrayList<>();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
                for (Path entry : entries) {
                    String name = entry.getFileName().toString();
                    if (Files.isDirectory(entry) || name.toLowerCase().endsWith(".zip")) {
                        names.add(name);
                    }
                }
            } catch (IOException e) {
                System.err.println("[stand-in] cannot list " + folder + ": " + e);
            }
            Collections.sort(names);
            for (String name : names) {
                available.add("file/" + name);
            }
        }
        enabled.retainAll(available);
    }

    public synchronized Collection<String> method_29210() {
        return List.copyOf(enabled);
    }

    public synchronized Collection<String> method_29206() {
        return List.copyOf(available);
    }

    public synchronized boolean method_29207(String id) {
        return available.contains(id);
    }

    public synchronized void method_14447(Collection<String> ids) {
        Set<String> next = new LinkedHashSet<>();
        for (String id : ids) {
            if (available.contains(id)) {
                next.add(id);
            }
        }
        enabled = next;
    }
}
