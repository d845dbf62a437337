package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcDefinitionFiles;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A file the pack needs but does not ship, declared by {@code <baseName>.json5} (or {@code .json})
 * under {@code <dlcRoot>/required/}. The file is downloaded into the definition's folder (the
 * required dir) and then copied into its targets. Keys (any letter case): {@code identifier}
 * (default: the base name), {@code name}, {@code displayNames}, {@code tips} (language to text),
 * {@code inList} (default true), {@code hidden}, {@code dependencies} (identifiers of other
 * required entries), {@code targets} (folders, or full paths ending in .jar/.zip, relative to the
 * game dir; default {@code ["mods"]}), {@code fileName} (declared, or written back once known),
 * {@code userRemoved} (written when the user uninstalls it), and the sources
 * {@code modrinthProjectId}, {@code modrinthVersionId}, {@code curseforgeProjectId},
 * {@code curseforgeFileId}, {@code directUrl}/{@code directUrls}, {@code priority} (as for remote
 * DLC: {@code curseforge}, {@code modrinth}, {@code directurl}, default in that order).
 */
public class DlcRequiredEntry {
    private static final List<String> DEFAULT_PRIORITY = List.of("curseforge", "modrinth", "directurl");

    private final Path configPath;
    private final Path requiredDir;
    private final String baseName;
    private final String identifier;
    private final String name;
    private final Map<String, String> displayNames;
    private final Map<String, String> tips;
    private final boolean inList;
    private final boolean hidden;
    private final List<DlcRequiredDependency> dependencies = new ArrayList<>();
    private final List<String> targets;
    private final List<String> directUrls;
    private final List<String> downloadPriority;
    private final String modrinthProjectId;
    private final String modrinthVersionId;
    private final String curseforgeProjectId;
    private final String curseforgeFileId;
    /**
     * volatile so values set later by one thread are seen by others without locking.
     */
    private volatile String requiredFileName;
    private volatile String resolvedFileName;
    private volatile boolean userRemoved;

    DlcRequiredEntry(Path configPath, JsonObject json) {
        this.configPath = configPath;
        // The download lands in the definition's own folder before it is copied to the targets.
        this.requiredDir = configPath.getParent();
        // "lib.json5" gives the base name "lib", which also serves as the identifier when none is
        // declared.
        this.baseName = Json5Util.stripJsonExtension(configPath.getFileName().toString());
        String id = DlcDefinitionFiles.string(json, "identifier");
        this.identifier = id != null ? id : this.baseName;
        this.name = DlcDefinitionFiles.string(json, "name");
        this.displayNames = DlcDefinitionFiles.langMap(json, "displayNames");
        this.tips = DlcDefinitionFiles.langMap(json, "tips");
        this.inList = DlcDefinitionFiles.bool(json, "inList", true);
        this.hidden = DlcDefinitionFiles.bool(json, "hidden", false);
        for (String dependency : DlcDefinitionFiles.strings(json, "dependencies")) {
            this.dependencies.add(new DlcRequiredDependency(dependency));
        }
        JsonElement declaredTargets = JsonCaseUtil.getIgnoreCase(json, "targets");
        // Only an absent key or JSON null falls back to ["mods"]. A declared array is used as
        // read, even an empty one.
        this.targets = declaredTargets == null || declaredTargets.isJsonNull()
                ? List.of("mods")
                : DlcDefinitionFiles.strings(json, "targets");
        // directUrls keep their order, and directUrl values are appended unless already listed.
        List<String> urls = new ArrayList<>(DlcDefinitionFiles.strings(json, "directUrls"));
        for (String url : DlcDefinitionFiles.strings(json, "directUrl")) {
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        this.directUrls = List.copyOf(urls);
        List<String> priority = new ArrayList<>();
        for (String token : DlcDefinitionFiles.strings(json, "priority")) {
            // Letters only, lower-cased: "CurseForge" gives "curseforge" and "Direct_URL" gives
            // "directurl". Unknown and repeated tokens are dropped.
            String key = token.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
            if (DEFAULT_PRIORITY.contains(key) && !priority.contains(key)) {
                priority.add(key);
            }
        }
        // A list naming only some sources uses only those: ["modrinth"] tries Modrinth alone. The
        // list is never empty.
        this.downloadPriority = priority.isEmpty() ? DEFAULT_PRIORITY : List.copyOf(priority);
        this.modrinthProjectId = DlcDefinitionFiles.string(json, "modrinthProjectId");
        this.modrinthVersionId = DlcDefinitionFiles.string(json, "modrinthVersionId");
        this.curseforgeProjectId = DlcDefinitionFiles.string(json, "curseforgeProjectId");
        this.curseforgeFileId = DlcDefinitionFiles.string(json, "curseforgeFileId");
        this.requiredFileName = DlcDefinitionFiles.string(json, "fileName");
        // Both names start equal; the resolved one may later be changed on its own.
        this.resolvedFileName = this.requiredFileName;
        this.userRemoved = DlcDefinitionFiles.bool(json, "userRemoved", false);
    }

    public boolean isInList() {
        return inList;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** Display name in the client language, then the plain name, the identifier or the base name. */
    public String resolveDisplayName() {
        String text = DlcDefinitionFiles.resolve(displayNames, DlcDefinitionFiles.currentLang());
        if (text != null && !text.isBlank()) {
            return text;
        }
        if (name != null) {
            return name;
        }
        return identifier != null ? identifier : baseName;
    }

    public Map<String, String> getTips() {
        return tips;
    }

    public List<DlcRequiredDependency> getDependencies() {
        return dependencies;
    }

    public Path getConfigPath() {
        return configPath;
    }

    public Path getRequiredDir() {
        return requiredDir;
    }

    public String getBaseName() {
        return baseName;
    }

    /** The declared or saved file name, or null. */
    public String getRequiredFileName() {
        return requiredFileName;
    }

    void setRequiredFileName(String requiredFileName) {
        this.requiredFileName = requiredFileName;
    }

    public String getResolvedFileName() {
        return resolvedFileName;
    }

    public void setResolvedFileName(String resolvedFileName) {
        this.resolvedFileName = resolvedFileName;
    }

    boolean isUserRemoved() {
        return userRemoved;
    }

    void setUserRemoved(boolean userRemoved) {
        this.userRemoved = userRemoved;
    }

    /** {@code <requiredDir>/<fileName>}, or null for a blank name or one that leaves the folder. */
    public Path resolveRequiredPath(String fileName) {
        // Separators and dot names are rejected before resolving. Blank names and a missing folder
        // also give null.
        if (fileName == null || fileName.isBlank() || requiredDir == null
                || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..") || fileName.equals(".")) {
            return null;
        }
        try {
            // Second guard: " .." passes the first check but trims to "..". It then normalizes out
            // of the folder and fails the parent test.
            Path path = requiredDir.resolve(fileName.trim()).normalize();
            return path.getParent() != null && path.getParent().equals(requiredDir.normalize()) ? path : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** The targets resolved against the game dir; unresolvable ones are left out. */
    public List<Path> resolveAppliedTargets() {
        List<Path> result = new ArrayList<>();
        for (String raw : targets) {
            Path path = DlcPaths.resolveAgainstGameDir(raw);
            if (path != null) {
                result.add(path);
            }
        }
        return result;
    }

    public boolean isDirectUrlPriority() {
        // Safe on index 0 because the priority list always has at least one source.
        return "directurl".equals(downloadPriority.get(0));
    }

    public boolean isCurseForgePriority() {
        return "curseforge".equals(downloadPriority.get(0));
    }

    public List<String> getDownloadPriorityList() {
        return downloadPriority;
    }

    public String getDirectUrl() {
        return directUrls.isEmpty() ? null : directUrls.get(0);
    }

    public List<String> getDirectUrls() {
        return directUrls;
    }

    public String getModrinthProjectId() {
        return modrinthProjectId;
    }

    public String getModrinthVersionId() {
        return modrinthVersionId;
    }

    public String getCurseforgeProjectId() {
        return curseforgeProjectId;
    }

    public String getCurseforgeFileId() {
        return curseforgeFileId;
    }
}
