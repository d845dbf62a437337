package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Finds the DLC under every DLC root, subfolders included, each folder in name order. An entry is
 * a DLC when it is a file, or a folder that has a metadata file or a {@code pack.mcmeta}; other
 * folders are walked into. Skipped: names starting with {@code .} or {@code _}, {@code *.part}
 * and {@code *.tmp} downloads, and at the top of a root the mod's own folders ({@code update},
 * {@code remote}, {@code redirect}, {@code required}, {@code preset}) and the
 * {@code ShownOnFirstRun} marker. The metadata of {@code <base>.<ext>} (or folder {@code <base>})
 * is {@code <base>.json5} or {@code <base>.json} beside it (also {@code <full name>.json5/.json});
 * JSON files that are nobody's metadata are DLC only when they have metadata of their own.
 *
 * <p>Metadata keys (any letter case): {@code identifier} (default: the base name), {@code type}
 * (mod, resourcepack, datapack, tacz, other), {@code name} (text or language map),
 * {@code tooltip} (text or language map), {@code dependencies}, {@code conflicts} (lists of
 * identifiers), {@code hidden}, {@code alarm}, {@code allowEnableByAll} (default true),
 * {@code target} (destination of an "other" item) and {@code configType}. Without a
 * {@code type}, the nearest enclosing folder named like a type decides, then the content:
 * {@code .jar} is a mod, a zip or folder with {@code pack.mcmeta} is a data pack when it has
 * {@code data/} and a resource pack otherwise; anything else is "other". An "other" item whose
 * target lies in the config folder is a config DLC unless {@code configType} says otherwise.
 * {@code isEnabled()} is the state stored by {@link DlcApplier}, or, for an item never applied,
 * whether its copies are already in place.
 */
public class DlcScanner {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Case-insensitive first, exact name as tiebreak, so the order is stable: a, B, b.
     */
    private static final Comparator<Path> BY_NAME = Comparator
            .comparing((Path p) -> p.getFileName().toString().toLowerCase(Locale.ROOT))
            .thenComparing(p -> p.getFileName().toString());

    private static final Set<String> RESERVED_FOLDERS = Set.of("update", "remote", "redirect", "required", "preset");

    public DlcScanner() {
    }

    public Map<DlcType, List<DlcItem>> scan() {
        Map<DlcType, List<DlcItem>> grouped = new EnumMap<>(DlcType.class);
        // Shared across roots, so an entry reached from two overlapping roots becomes one item.
        Set<Path> seen = new HashSet<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            if (Files.isDirectory(root)) {
                scanFolder(root, root, grouped, seen);
            }
        }
        return grouped;
    }

    private void scanFolder(Path root, Path dir, Map<DlcType, List<DlcItem>> out, Set<Path> seen) {
        List<Path> children;
        try (Stream<Path> stream = Files.list(dir)) {
            children = new ArrayList<>(stream.toList());
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] cannot list {}: {}", dir, e.toString());
            return;
        }
        children.sort(BY_NAME);
        // names holds every sibling; nonJsonBases holds folder names and the base names of
        // non-JSON files, the entries a JSON file beside them can describe.
        Set<String> names = new HashSet<>();
        Set<String> nonJsonBases = new HashSet<>();
        for (Path child : children) {
            String name = child.getFileName().toString();
            names.add(name);
            if (Files.isDirectory(child)) {
                nonJsonBases.add(name);
            } else if (!Json5Util.isJsonLikeName(name)) {
                nonJsonBases.add(baseName(name));
            }
        }
        boolean top = dir.equals(root);
        for (Path child : children) {
            String name = child.getFileName().toString();
            if (isSkipped(name, top, child)) {
                continue;
            }
            boolean directory = Files.isDirectory(child);
            if (!directory && Json5Util.isJsonLikeName(name)) {
                String stripped = Json5Util.stripJsonExtension(name);
                // A JSON file named after a sibling is that sibling's metadata, not a DLC:
                // pack.json beside pack.zip, or pack.zip.json.
                if (nonJsonBases.contains(stripped) || names.contains(stripped)) {
                    continue;
                }
            }
            Path metadata = findMetadata(child, names);
            // A folder with neither metadata nor pack.mcmeta is only a container; its name can
            // still set the type of the items inside.
            if (directory && metadata == null && !Files.isRegularFile(child.resolve("pack.mcmeta"))) {
                scanFolder(root, child, out, seen);
                continue;
            }
            // A JSON file with no metadata of its own is not a DLC.
            if (!directory && metadata == null && Json5Util.isJsonLikeName(name)) {
                continue;
            }
            // Checked after the container test, so only items are recorded.
            if (!seen.add(child.toAbsolutePath().normalize())) {
                continue;
            }
            DlcItem item = createItem(root, child, metadata);
            out.computeIfAbsent(item.getType(), type -> new ArrayList<>()).add(item);
        }
    }

    private static boolean isSkipped(String name, boolean top, Path child) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (name.startsWith(".") || name.startsWith("_") || lower.endsWith(".part") || lower.endsWith(".tmp")) {
            return true;
        }
        if (!top) {
            return false;
        }
        // Reserved names are skipped only as folders at the top of a root; a file called "update"
        // is still a DLC.
        return (RESERVED_FOLDERS.contains(name) && Files.isDirectory(child)) || "ShownOnFirstRun".equals(name);
    }

    private static Path findMetadata(Path entry, Set<String> siblings) {
        String name = entry.getFileName().toString();
        List<String> candidates = new ArrayList<>();
        // Folders and JSON files get only the full-name candidates.
        if (!Files.isDirectory(entry) && !Json5Util.isJsonLikeName(name)) {
            String base = baseName(name);
            candidates.add(base + ".json5");
            candidates.add(base + ".json");
        }
        // Order of preference for "pack.zip": pack.json5, pack.json, pack.zip.json5,
        // pack.zip.json.
        candidates.add(name + ".json5");
        candidates.add(name + ".json");
        for (String candidate : candidates) {
            // The listing check avoids a disk query per candidate; a folder named like a metadata
            // file does not count.
            if (siblings.contains(candidate) && Files.isRegularFile(entry.resolveSibling(candidate))) {
                return entry.resolveSibling(candidate);
            }
        }
        return null;
    }

    private DlcItem createItem(Path root, Path source, Path metadataFile) {
        JsonObject meta = metadataFile == null ? null : Json5Util.readObject(metadataFile);
        // The item is still created, with every default.
        if (metadataFile != null && meta == null) {
            LOGGER.warn("[dlc-manager] ignoring unreadable DLC metadata {}", metadataFile);
        }
        String fileName = source.getFileName().toString();
        // Folders keep dots in their name; file "my.pack.zip" has base "my.pack".
        String base = Files.isDirectory(source) ? fileName : baseName(fileName);

        DlcType type = mapType(string(meta, "type"));
        if (type == null) {
            type = typeFromFolders(root, source);
        }
        if (type == null) {
            type = typeFromContent(source);
        }

        DlcItem item = new DlcItem(DlcPaths.toRaw(source), type, source);
        String identifier = string(meta, "identifier");
        item.identifier = identifier != null ? identifier.trim() : base;
        JsonElement nameElement = JsonCaseUtil.getIgnoreCase(meta, "name");
        item.displayNames = nameElement != null && nameElement.isJsonObject() ? localized(nameElement) : Map.of();
        String plainName = nameElement != null && nameElement.isJsonPrimitive() ? nameElement.getAsString() : null;
        // A name map supplies display names only; the plain name then falls back to the base.
        item.name = plainName != null && !plainName.isBlank() ? plainName : base;
        item.tooltips = localized(JsonCaseUtil.getIgnoreCase(meta, "tooltip"));
        item.dependencies = list(JsonCaseUtil.getIgnoreCase(meta, "dependencies"));
        item.conflicts = list(JsonCaseUtil.getIgnoreCase(meta, "conflicts"));
        item.hidden = bool(meta, "hidden", false);
        item.alarm = bool(meta, "alarm", false);
        item.allowEnableByAll = bool(meta, "allowEnableByAll", true);
        item.appliedTargetRaw = string(meta, "target");
        if (type == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(item.appliedTargetRaw);
            Path configDir = FabricLoader.getInstance().getConfigDir().toAbsolutePath().normalize();
            // The default is true only when the target resolves inside the config folder; an
            // explicit configType wins either way.
            item.configType = bool(meta, "configType", target != null && target.startsWith(configDir));
        }

        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        // A stored state wins over what is on disk.
        item.setEnabled(state != null ? state.enabled : DlcApplier.isAppliedOnDisk(item));
        return item;
    }

    /** Type names as the server and metadata write them; null when the text names no type. */
    static DlcType mapType(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // '-' becomes '_', so "resource-pack" matches "resource_pack".
        return switch (raw.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "mod", "mods" -> DlcType.MOD;
            case "resourcepack", "resourcepacks", "resource_pack", "resource_packs", "resource" -> DlcType.RESOURCE_PACK;
            case "datapack", "datapacks", "data_pack", "data_packs", "data" -> DlcType.DATA_PACK;
            case "tacz", "tacz_pack", "tacz_packs", "taczpack", "taczpacks" -> DlcType.TACZ_PACK;
            case "other", "others", "unknown" -> DlcType.UNKNOWN;
            default -> null;
        };
    }

    private static DlcType typeFromFolders(Path root, Path source) {
        // Walks up from the parent, stopping before the root and passing over "other" folders. For
        // root/mods/extra/x.jar, "extra" names no type and "mods" gives MOD.
        for (Path dir = source.getParent(); dir != null && !dir.equals(root) && dir.startsWith(root); dir = dir.getParent()) {
            DlcType type = mapType(dir.getFileName().toString());
            if (type != null && type != DlcType.UNKNOWN) {
                return type;
            }
        }
        return null;
    }

    private static DlcType typeFromContent(Path source) {
        String lower = source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (Files.isDirectory(source)) {
            if (!Files.isRegularFile(source.resolve("pack.mcmeta"))) {
                return DlcType.UNKNOWN;
            }
            return Files.isDirectory(source.resolve("data")) ? DlcType.DATA_PACK : DlcType.RESOURCE_PACK;
        }
        if (lower.endsWith(".jar")) {
            return DlcType.MOD;
        }
        if (lower.endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(source.toFile())) {
                if (zip.getEntry("pack.mcmeta") == null) {
                    return DlcType.UNKNOWN;
                }
                // Any entry under data/ makes it a data pack.
                boolean data = zip.stream().anyMatch(entry -> entry.getName().startsWith("data/"));
                return data ? DlcType.DATA_PACK : DlcType.RESOURCE_PACK;
            } catch (IOException e) {
                return DlcType.UNKNOWN;
            }
        }
        return DlcType.UNKNOWN;
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names like ".cfg" whole; "a.b.c" gives "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String string(JsonObject meta, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(meta, key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static boolean bool(JsonObject meta, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(meta, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        String text = element.getAsString().trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }
        // Other text, such as "yes", or a number gives the fallback.
        return text.equalsIgnoreCase("false") ? false : fallback;
    }

    /** A plain text counts as English ({@code en_us}); language keys are normalized. */
    private static Map<String, String> localized(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Map.of();
        }
        Map<String, String> result = new LinkedHashMap<>();
        if (element.isJsonPrimitive()) {
            result.put("en_us", element.getAsString());
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                String lang = JsonCaseUtil.normalizeLangKey(entry.getKey());
                // Keys the normalizer rejects and non-text values are dropped.
                if (lang != null && entry.getValue().isJsonPrimitive()) {
                    result.put(lang, entry.getValue().getAsString());
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** An array of texts, or one text with comma-separated entries. */
    private static List<String> list(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                if (value.isJsonPrimitive() && !value.getAsString().isBlank()) {
                    result.add(value.getAsString().trim());
                }
            }
        } else if (element.isJsonPrimitive()) {
            // "a, b,,c" gives [a, b, c].
            for (String part : element.getAsString().split(",")) {
                if (!part.isBlank()) {
                    result.add(part.trim());
                }
            }
        }
        return List.copyOf(result);
    }
}
