// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api.FabricLoader), for running the mod outside the game.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

import net.minecraft.class_310;

/**
 * The loader as the mod sees it. The game directory is the client stand-in's
 * ({@code class_310.hostGameDir()}: the folder named by {@code -Ddlc.gameDir}, default {@code run},
 * absolute and normalized); the config directory is its {@code config}
 * folder. The loaded mods are those whose {@code fabric.mod.json}
 * is on the class path plus the ones the host itself stands for (minecraft, fabricloader,
 * fabric-api, malilib, modmenu) and those named in {@code -Ddlc.extraMods} (comma-separated ids of
 * mods the host pretends are installed, e.g. {@code tacz}).
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Map<String, String> HOST_MODS = Map.of("minecraft", "1.21.1", "fabricloader", "host", "fabric-api", "host",
            "malilib", "host", "modmenu", "host");

    private List<JsonObject> modDescriptions;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return class_310.hostGameDir();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    /**
     * The mod's container: the host's own mods at their version (Minecraft 1.21.1, the others
     * "host"), those in {@code -Ddlc.extraMods} as "host", the class path mods at the version of
     * their {@code fabric.mod.json}.
     */
    public Optional<ModContainer> getModContainer(String id) {
        String version = HOST_MODS.get(id);
        if (version == null && List.of(System.getProperty("dlc.extraMods", "").split("\\s*,\\s*")).contains(id)) {
            version = "host";
        }
        for (JsonObject mod : modDescriptions()) {
            JsonElement modId = mod.get("id");
            // Only the "id" field is matched; Fabric Loader also finds a mod by the ids in its
            // "provides" list.
            if (version == null && modId != null && modId.isJsonPrimitive() && id.equals(modId.getAsString())) {
                // A file without "version" counts as 0.0.0 here; Fabric Loader refuses such a
                // file, since the field is required.
                version = mod.has("version") ? mod.get("version").getAsString() : "0.0.0";
            }
        }
        if (version == null) {
            return Optional.empty();
        }
        String friendly = version;
        Version modVersion = () -> friendly;
        ModMetadata metadata = () -> modVersion;
        ModContainer container = () -> metadata;
        return Optional.of(container);
    }

    /**
     * Every {@code fabric.mod.json} on the class path, parsed, in class path order (read once).
     * Used by the host to create the entrypoints.
     */
    public synchronized List<JsonObject> modDescriptions() {
        if (modDescriptions == null) {
            List<JsonObject> found = new ArrayList<>();
            try {
                Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonElement json = JsonParser.parseReader(reader);
                        if (!json.isJsonObject()) {
                            throw new IllegalStateException("fabric.mod.json is not a JSON object: " + url);
                        }
                        found.add(json.getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read fabric.mod.json from the class path", e);
            }
            modDescriptions = Collections.unmodifiableList(found);
        }
        return modDescriptions;
    }
}
