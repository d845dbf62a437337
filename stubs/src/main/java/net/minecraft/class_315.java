// Stand-in for Minecraft's GameOptions (net.minecraft.class_315), for running the mod outside the game.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The language code and the enabled resource pack ids, kept in {@code <gameDir>/options.txt} as the lines
 * {@code lang:<code>} and {@code resourcePacks:<JSON array of ids>}; saving keeps any other lines.
 */
public class class_315 {
    public String field_1883 = "en_us";
    public List<String> field_1887 = new ArrayList<>();

    private Path file;

    class_315() {
    }

    void load(Path optionsFile) {
        this.file = optionsFile;
        field_1883 = "en_us";
        field_1887 = new ArrayList<>();
        if (!Files.isRegularFile(optionsFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                if (line.startsWith("lang:")) {
                    field_1883 = line.substring(5).trim();
                } else if (line.startsWith("resourcePacks:")) {
                    JsonElement value = JsonParser.parseString(line.substring(14).trim());
                    if (value.isJsonArray()) {
                        for (JsonElement id : value.getAsJsonArray()) {
                            field_1887.add(id.getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[stand-in] cannot read " + optionsFile + ": " + e);
        }
    }

    public void method_1640() {
        if (file == null) {
            return;
        }
        try {
            List<String> lines = new ArrayList<>();
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (!line.startsWith("lang:") && !line.startsWith("resourcePacks:")) {
                        lines.add(line);
                    }
                }
            }
            JsonArray packs = new JsonArray();
            for (String id : field_1887) {
                packs.add(id);
            }
            // Only the language and resource pack lines are written back here, while the game's
            // options object writes every one of its many settings, so other lines keep only the
            // values they had when read.
            lines.add("lang:" + field_1883);
            lines.add("resourcePacks:" + new Gson().toJson(packs));
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[stand-in] cannot save " + file + ": " + e);
        }
    }
}
