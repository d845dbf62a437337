package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DlcType;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A DLC declared under {@code <dlcRoot>/remote/} but not shipped: it is downloaded into the DLC
 * folder that mirrors the definition's folder ({@code remote/mods/x.json5} goes to
 * {@code <dlcRoot>/mods/}), where it then is a normal DLC item. Definition keys (any letter case):
 * {@code identifier}, {@code name}, {@code displayNames} (language to text), {@code type}
 * ({@code mod}, {@code resource_pack}, {@code data_pack}, {@code tacz_pack}, {@code other}),
 * {@code fileName} (declared, or written back after a download), {@code dependencies} (identifiers
 * of other remote entries), {@code inList}, {@code hidden}, {@code allowEnableByAll} (handed to
 * the downloaded item's metadata), {@code modrinthProjectId}, {@code modrinthVersionId} (an id or a
 * version number), {@code curseforgeProjectId}, {@code curseforgeFileId} (an id or a version),
 * {@code directUrl}/{@code directUrls}, and {@code priority}: the sources in the order they are
 * tried, from {@code curseforge}, {@code modrinth}, {@code directurl} (default in that order).
 */
public class DlcRemoteEntry {
    static final List<String> DEFAULT_PRIORITY = List.of("curseforge", "modrinth", "directurl");

    private final Path configPath;
    private final Path dlcRoot;
    private final Path baseDir;
    private final Map<String, String> displayNames;
    private final String name;
    private final List<String> dependencyIdentifiers;
    /**
     * Linked after construction. The list is guarded by its own monitor because it is read from
     * other threads.
     */
    private final List<DlcRemoteEntry> remoteDependencies = new ArrayList<>();
    private final List<String> directUrls;
    private final List<String> downloadPriority;
    private final boolean fileNameExplicit;
    private final String curseforgeProjectId;
    private final String curseforgeFileId;
    /**
     * These fields can change after construction through setters. volatile makes each read see the
     * latest write. The fields above are fixed once the entry is built.
     */
    private volatile String dlcIdentifier;
    private volatile DlcType type;
    private volatile boolean inList;
    private volatile boolean hidden;
    private volatile boolean allowEnableByAll;
    private volatile String fileNameHint;
    private volatile String modrinthProjectId;
    private volatile String modrinthVersionId;

    /**
     * @param configPath the definition file, or null for an entry made at run time
     * @param baseDir the folder the downloaded file goes into
     * @param definition the definition's object, or null for an empty entry
     */
    public DlcRemoteEntry(Path configPath, Path dlcRoot, Path baseDir, JsonObject definition) {
        this.configPath = configPath;
        this.dlcRoot = dlcRoot;
        this.baseDir = baseDir;
        JsonObject json = definition == null ? new JsonObject() : definition;
        this.displayNames = DlcDefinitionFiles.langMap(json, "displayNames");
        this.name = DlcDefinitionFiles.string(json, "name");
        this.dlcIdentifier = DlcDefinitionFiles.string(json, "identifier");
        this.type = parseType(DlcDefinitionFiles.string(json, "type"));
        this.inList = DlcDefinitionFiles.bool(json, "inList", true);
        this.hidden = DlcDefinitionFiles.bool(json, "hidden", false);
        // inList and allowEnableByAll default to true, and hidden defaults to false.
        this.allowEnableByAll = DlcDefinitionFiles.bool(json, "allowEnableByAll", true);
        this.fileNameHint = DlcDefinitionFiles.string(json, "fileName");
        // This is fixed here. A later setFileNameHint, such as a name written back after a
        // download, does not make the name explicit.
        this.fileNameExplicit = this.fileNameHint != null;
        this.dependencyIdentifiers = DlcDefinitionFiles.strings(json, "dependencies");
        this.modrinthProjectId = DlcDefinitionFiles.string(json, "modrinthProjectId");
        this.modrinthVersionId = DlcDefinitionFiles.string(json, "modrinthVersionId");
        this.curseforgeProjectId = DlcDefinitionFiles.string(json, "curseforgeProjectId");
        this.curseforgeFileId = DlcDefinitionFiles.string(json, "curseforgeFileId");
        // directUrls come first, then directUrl values not already present. Repeats inside
        // directUrls itself are kept.
        List<String> urls = new ArrayList<>(DlcDefinitionFiles.strings(json, "directUrls"));
        for (String url : DlcDefinitionFiles.strings(json, "directUrl")) {
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        this.directUrls = List.copyOf(urls);
        this.downloadPriority = parsePriority(DlcDefinitionFiles.strings(json, "priority"));
    }

    static List<String> parsePriority(List<String> raw) {
        List<String> result = new ArrayList<>();
        for (String token : raw) {
            // Non-letters are stripped, so "Direct-URL" and "direct_url" both become directurl.
            // Unknown names and repeats are dropped.
            String key = token.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
            if ((key.equals("curseforge") || key.equals("modrinth") || key.equals("directurl")) && !result.contains(key)) {
                result.add(key);
            }
        }
        // If no known source remains, the default order applies.
        return result.isEmpty() ? DEFAULT_PRIORITY : List.copyOf(result);
    }

    static DlcType parseType(String raw) {
        if (raw == null) {
            return null;
        }
        // Same stripping as for the priority, e.g. "Resource Packs" becomes resourcepacks. Unknown
        // text and a missing type both give null.
        String key = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        return switch (key) {
            case "mod", "mods" -> DlcType.MOD;
            case "resourcepack", "resourcepacks", "resource" -> DlcType.RESOURCE_PACK;
            case "datapack", "datapacks", "data" -> DlcType.DATA_PACK;
            case "tacz", "taczpack", "taczpacks" -> DlcType.TACZ_PACK;
            case "other", "unknown" -> DlcType.UNKNOWN;
            default -> null;
        };
    }

    public Path getConfigPath() {
        return configPath;
    }

    public Path getDlcRoot() {
        return dlcRoot;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /** The definition file for declared entries, else the source the entry was made from. */
    public String getUniqueKey() {
        // Precedence: definition file, Modrinth version, CurseForge file, first direct URL, then
        // identifier. The result is null when none is set.
        if (configPath != null) {
            // The path is absolute and normalized, so one file reached through different relative
            // paths gives one key.
            return "config:" + configPath.toAbsolutePath().normalize();
        }
        if (modrinthVersionId != null && !modrinthVersionId.isBlank()) {
            return "modrinth:" + (modrinthProjectId == null ? "" : modrinthProjectId) + ":" + modrinthVersionId;
        }
        if (curseforgeFileId != null && !curseforgeFileId.isBlank()) {
            return "curseforge:" + (curseforgeProjectId == null ? "" : curseforgeProjectId) + ":" + curseforgeFileId;
        }
        if (!directUrls.isEmpty()) {
            return "url:" + directUrls.get(0);
        }
        return dlcIdentifier == null ? null : "id:" + dlcIdentifier;
    }

    /** Display name in the client language, then the plain name, the identifier or the file name. */
    public String resolveDisplayName() {
        String text = DlcDefinitionFiles.resolve(displayNames, DlcDefinitionFiles.currentLang());
        if (text != null && !text.isBlank()) {
            return text;
        }
        for (String fallback : new String[]{name, dlcIdentifier, fileNameHint, modrinthProjectId, curseforgeProjectId}) {
            if (fallback != null && !fallback.isBlank()) {
                return fallback;
            }
        }
        return configPath == null || configPath.getFileName() == null ? "" : configPath.getFileName().toString();
    }

    /** Missing remote entries this one needs, linked by {@link DlcRemoteRuntime} when it loads. */
    public List<DlcRemoteEntry> getRemoteDependencies() {
        synchronized (remoteDependencies) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<>(remoteDependencies);
        }
    }

    void linkDependency(DlcRemoteEntry dependency) {
        synchronized (remoteDependencies) {
            // Null, a link to itself and duplicates are ignored, so the list stays unique.
            if (dependency != null && dependency != this && !remoteDependencies.contains(dependency)) {
                remoteDependencies.add(dependency);
            }
        }
    }

    List<String> getDependencyIdentifiers() {
        return dependencyIdentifiers;
    }

    String getName() {
        return name;
    }

    Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public String getDlcIdentifier() {
        return dlcIdentifier;
    }

    public void setDlcIdentifier(String dlcIdentifier) {
        this.dlcIdentifier = dlcIdentifier;
    }

    public DlcType getType() {
        return type;
    }

    public void setType(DlcType type) {
        this.type = type;
    }

    boolean isInList() {
        return inList;
    }

    public void setInList(boolean inList) {
        this.inList = inList;
    }

    boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    boolean isAllowEnableByAll() {
        return allowEnableByAll;
    }

    public void setAllowEnableByAll(boolean allowEnableByAll) {
        this.allowEnableByAll = allowEnableByAll;
    }

    public String getFileNameHint() {
        return fileNameHint;
    }

    public void setFileNameHint(String fileNameHint) {
        this.fileNameHint = fileNameHint;
    }

    /** Whether the definition itself names the file. */
    public boolean isFileNameExplicit() {
        return fileNameExplicit;
    }

    /** {@code baseDir/fileName}, or null when the name is blank or would leave the DLC root. */
    public Path resolveTargetPath(String fileName) {
        // Any separator, or a bare . or .., is refused, so the name can only be one entry directly
        // in baseDir.
        if (fileName == null || fileName.isBlank() || baseDir == null
                || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..") || fileName.equals(".")) {
            return null;
        }
        try {
            Path target = baseDir.resolve(fileName.trim()).normalize();
            Path root = dlcRoot == null ? baseDir.normalize() : dlcRoot.normalize();
            // This check comes after trimming and normalizing. The target must lie strictly inside
            // the DLC root, or inside baseDir when there is no root. For example, " .. " in
            // <root>/mods normalizes to <root> itself and is refused.
            return target.startsWith(root) && !target.equals(root) ? target : null;
        } catch (InvalidPathException e) {
            // A name the file system cannot represent gives null instead of throwing.
            return null;
        }
    }

    public String getModrinthProjectId() {
        return modrinthProjectId;
    }

    public void setModrinthProjectId(String modrinthProjectId) {
        this.modrinthProjectId = modrinthProjectId;
    }

    public String getModrinthVersionId() {
        return modrinthVersionId;
    }

    public void setModrinthVersionId(String modrinthVersionId) {
        this.modrinthVersionId = modrinthVersionId;
    }

    public String getCurseforgeProjectId() {
        return curseforgeProjectId;
    }

    public String getCurseforgeFileId() {
        return curseforgeFileId;
    }

    public List<String> getDirectUrls() {
        return directUrls;
    }

    public String getDirectUrl() {
        return directUrls.isEmpty() ? null : directUrls.get(0);
    }

    public List<String> getDownloadPriorityList() {
        return downloadPriority;
    }
}
