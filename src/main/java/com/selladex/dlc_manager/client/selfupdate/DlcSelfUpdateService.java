/*
 * Checks the mod's Modrinth project for a newer build, downloads and checks it, then swaps it into
 * the mods folder and records the install so the newest one can be undone. checkForUpdate builds a
 * SelfUpdateResult from the best listed version, and downloadUpdate only acts on a result whose
 * hasUpdate it set to true, so a check must come first. The skip list, the install history and the
 * backup folder are shared by skipping, installing and rolling back; each of these writes holds
 * LOCK for its read-modify-write. loadHistory derives canRollback from the stored newest entry and
 * the files left in the backup folder, and rollbackToPrevious acts only when that flag is true.
 */
package com.selladex.dlc_manager.client.selfupdate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;

/**
 * Updates this mod's own jar from its Modrinth project {@code dlc_manager}:
 * {@code GET <modrinthApi>/project/dlc_manager/version?loaders=["<loader>"]&game_versions=["<mc>"]}
 * with the base URL of the system property {@code dlc_manager.modrinthApi} (default
 * {@code https://api.modrinth.com/v2}, as ModrinthClient, which has no project-list lookup to
 * reuse). The highest {@code version_number} wins; its primary (else first) {@code .jar} file is
 * the download. The running version is the one the loader reports for {@code dlc_manager}; the installed jars are the mods-folder jars with that id.
 * <p>
 * Installing keeps copies of the jars it replaces in {@code <gameDir>/.dlc_manager/self_update_previous/},
 * moves the new jar into the mods folder and deletes the old ones (at JVM exit when the running jar
 * is locked); the new one loads at the next start. {@code <gameDir>/.dlc_manager/self_update.json}
 * holds {@code history} (from, to, previousJars, installedJar, rolledBack per install) and
 * {@code skipped} (latest versions the user chose to skip).
 */
public final class DlcSelfUpdateService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps self_update.json readable by hand; with HTML escaping off, characters
     * such as '<', '>' or '=' in file names are written as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Used as the Modrinth project slug, the id looked up in the loader, the id matched in each
     * jar's fabric.mod.json and the start of the fallback file name.
     */
    static final String MOD_ID = "dlc_manager";
    private static final String BASE_URL_PROPERTY = "dlc_manager.modrinthApi";
    private static final String DEFAULT_BASE_URL = "https://api.modrinth.com/v2";
    /**
     * Guards the skip list, the history file, the mods-folder swap and the backup folder within
     * this JVM, so that an install and a rollback cannot interleave their file moves or overwrite
     * each other's store.
     */
    private static final Object LOCK = new Object();

    private DlcSelfUpdateService() {
    }

    /**
     * Filled from one Modrinth version by toResult; currentVersion and hasUpdate are set only for
     * the version that checkForUpdate picks.
     */
    public static class SelfUpdateResult {
        public boolean hasUpdate;
        public String currentVersion;
        public String latestVersion;
        public String downloadUrl;
        public String fileName;
        public String sha1;
        public String sha512;
        /**
         * -1 marks an unknown size, and verify skips the size check for any value of 0 or less.
         */
        public long size = -1L;
    }

    public static class DownloadResult {
        public boolean success;

        DownloadResult(boolean success) {
            this.success = success;
        }
    }

    /** The installs made so far (oldest first) and whether the newest can still be undone. */
    public static class SelfUpdateHistory {
        public List<Entry> entries = new ArrayList<>();
        /**
         * False unless loadHistory finds the newest entry restorable.
         */
        public boolean canRollback;

        /**
         * One per install; previousJars and installedJar hold bare file names, resolved against
         * the backup folder and the mods folder.
         */
        public static class Entry {
            public String from;
            public String to;
            public List<String> previousJars = new ArrayList<>();
            public String installedJar;
            public boolean rolledBack;
        }
    }

    /**
     * The Gson-mapped shape of self_update.json; the field names are its JSON keys.
     */
    private static final class Store {
        List<SelfUpdateHistory.Entry> history = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
    }

    public static SelfUpdateResult checkForUpdate() {
        return checkForUpdate(currentModVersion(), CrossPlatformRuntime.loaderName(), CrossPlatformRuntime.mcVersion());
    }

    /** Null when the project cannot be asked or lists no version with a jar. */
    static SelfUpdateResult checkForUpdate(String currentVersion, String loader, String mcVersion) {
        try {
            // Each filter is a JSON array encoded as a query value, e.g. loader fabric gives
            // ["fabric"], sent as %5B%22fabric%22%5D.
            String url = DlcDownloadUtil.baseUrl(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/project/" + MOD_ID + "/version?loaders="
                    + URLEncoder.encode("[\"" + loader + "\"]", StandardCharsets.UTF_8)
                    + "&game_versions=" + URLEncoder.encode("[\"" + mcVersion + "\"]", StandardCharsets.UTF_8);
            JsonElement answer = DlcDownloadService.getJson(url, "application/json", "modrinth");
            // An error object or any other non-array answer counts as no usable listing.
            if (answer == null || !answer.isJsonArray()) {
                return null;
            }
            SelfUpdateResult best = null;
            for (JsonElement element : answer.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                SelfUpdateResult candidate = toResult(element.getAsJsonObject());
                // The strict comparison keeps the first-listed entry when two versions compare
                // equal.
                if (candidate != null && (best == null || DlcUpdateVersion.compareVersions(candidate.latestVersion, best.latestVersion) > 0)) {
                    best = candidate;
                }
            }
            if (best == null) {
                return null;
            }
            best.currentVersion = currentVersion;
            // An equal or older remote version gives a result with hasUpdate false rather than
            // null, so callers can still show the latest number.
            best.hasUpdate = DlcUpdateVersion.compareVersions(best.latestVersion, currentVersion) > 0;
            return best;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[dlc-manager] self update check failed: {}", e.toString());
            return null;
        }
    }

    public static boolean isPromptSkippedForUpdate(SelfUpdateResult result) {
        // Matches the exact version string, so skipping 1.2.0 does not hide a later 1.3.0.
        return result != null && result.latestVersion != null && loadStore().skipped.contains(result.latestVersion);
    }

    public static void skipPromptForUpdate(SelfUpdateResult result) {
        if (result == null || result.latestVersion == null) {
            return;
        }
        synchronized (LOCK) {
            Store store = loadStore();
            // The contains check keeps a repeated skip from adding duplicates to the stored list.
            if (!store.skipped.contains(result.latestVersion)) {
                store.skipped.add(result.latestVersion);
                saveStore(store);
            }
        }
    }

    public static DownloadResult downloadUpdate(SelfUpdateResult result) {
        if (result == null || !result.hasUpdate || result.downloadUrl == null || result.downloadUrl.isBlank()) {
            return new DownloadResult(false);
        }
        Path downloadDir = dataDir().resolve("self_update_download");
        Path downloaded = null;
        try {
            String name = DlcDownloadUtil.sanitizeFileName(result.fileName);
            // When the sanitized name is null the file is named from the version, e.g.
            // latestVersion 1.4.0 gives dlc_manager-1.4.0.jar.
            downloaded = DlcDownloadService.download(result.downloadUrl, downloadDir, name == null ? MOD_ID + "-" + result.latestVersion + ".jar" : name, null, null);
            // Checking before anything in the mods folder is touched means a mismatched download
            // leaves the installed jars as they were.
            if (!verify(downloaded, result)) {
                LOGGER.warn("[dlc-manager] self update download does not match its hash or size");
                Files.deleteIfExists(downloaded);
                return new DownloadResult(false);
            }
            synchronized (LOCK) {
                Path mods = DlcPaths.modsDir();
                Files.createDirectories(mods);
                List<Path> installed = findInstalledJars(mods);
                Path previousDir = dataDir().resolve("self_update_previous");
                // Emptying the backup folder means it holds only the jars replaced by this
                // install, which is why a rollback can reach the newest entry alone.
                deleteChildren(previousDir);
                Files.createDirectories(previousDir);
                SelfUpdateHistory.Entry entry = new SelfUpdateHistory.Entry();
                for (Path jar : installed) {
                    // Each jar is backed up before the loop below deletes it, so a backup exists
                    // for every jar removed.
                    Files.copy(jar, previousDir.resolve(jar.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    entry.previousJars.add(jar.getFileName().toString());
                }
                Path target = mods.resolve(downloaded.getFileName().toString());
                for (Path jar : installed) {
                    // A jar with the same name as the new one is not deleted here, because the
                    // move below replaces it.
                    if (!jar.getFileName().toString().equals(target.getFileName().toString())) {
                        deleteOrLater(jar);
                    }
                }
                Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
                entry.from = result.currentVersion;
                entry.to = result.latestVersion;
                entry.installedJar = target.getFileName().toString();
                // The history entry is written only after the move has succeeded.
                Store store = loadStore();
                store.history.add(entry);
                saveStore(store);
                LOGGER.info("[dlc-manager] self update {} -> {} installed as {}", entry.from, entry.to, target);
            }
            return new DownloadResult(true);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[dlc-manager] self update download failed: {}", e.toString());
            // Only the downloaded file is removed here.
            if (downloaded != null) {
                try {
                    Files.deleteIfExists(downloaded);
                } catch (IOException ignored) {
                }
            }
            return new DownloadResult(false);
        }
    }

    public static SelfUpdateHistory loadHistory() {
        Store store = loadStore();
        SelfUpdateHistory history = new SelfUpdateHistory();
        history.entries = store.history;
        if (!store.history.isEmpty()) {
            SelfUpdateHistory.Entry last = store.history.get(store.history.size() - 1);
            Path previousDir = dataDir().resolve("self_update_previous");
            // For example, a newest entry with previousJars [dlc_manager-1.3.0.jar] can be undone
            // only if it is not yet rolled back and that file still exists in the backup folder;
            // after a rollback or a new install has emptied the folder it cannot.
            history.canRollback = !last.rolledBack && !last.previousJars.isEmpty()
                    && last.previousJars.stream().allMatch(name -> Files.isRegularFile(previousDir.resolve(name)));
        }
        return history;
    }

    /** Puts the jars kept by the newest install back into the mods folder in place of the installed one. */
    public static boolean rollbackToPrevious() {
        synchronized (LOCK) {
            // The check runs inside LOCK, so two concurrent rollbacks cannot both pass it.
            if (!loadHistory().canRollback) {
                return false;
            }
            Store store = loadStore();
            SelfUpdateHistory.Entry last = store.history.get(store.history.size() - 1);
            Path previousDir = dataDir().resolve("self_update_previous");
            try {
                Path mods = DlcPaths.modsDir();
                Files.createDirectories(mods);
                // The installed jar is left to the copy below when a kept jar has the same name,
                // since that copy overwrites it.
                if (last.installedJar != null && !last.previousJars.contains(last.installedJar)) {
                    deleteOrLater(mods.resolve(last.installedJar));
                }
                for (String name : last.previousJars) {
                    Files.copy(previousDir.resolve(name), mods.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
                // Clearing the backups after restoring them also makes loadHistory report
                // canRollback false from now on.
                deleteChildren(previousDir);
                last.rolledBack = true;
                saveStore(store);
                LOGGER.info("[dlc-manager] self update rolled back to {}", last.from);
                return true;
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("[dlc-manager] self update rollback failed: {}", e.toString());
                return false;
            }
        }
    }

    /** The version the loader reports for this mod. */
    static String currentModVersion() {
        // orElseThrow throws NoSuchElementException when the loader has no container for MOD_ID;
        // the no-argument checkForUpdate calls this outside its try block.
        return FabricLoader.getInstance().getModContainer(MOD_ID).orElseThrow().getMetadata().getVersion().getFriendlyString();
    }

    /**
     * Returns the version only when the metadata's id is MOD_ID; unparsable JSON or a non-string
     * field yields null through the caught RuntimeException.
     */
    private static String modVersion(InputStream in) {
        try {
            JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (json.isJsonObject() && json.getAsJsonObject().has("id")
                    && MOD_ID.equals(json.getAsJsonObject().get("id").getAsString())) {
                JsonElement version = json.getAsJsonObject().get("version");
                return version == null ? null : version.getAsString();
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Looks only at regular files directly in the mods folder; a jar that cannot be opened as a
     * zip is skipped, as is one whose matching metadata has no version.
     */
    private static List<Path> findInstalledJars(Path mods) throws IOException {
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> stream = Files.list(mods)) {
            for (Path jar : stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry != null) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            if (modVersion(in) != null) {
                                jars.add(jar);
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return jars;
    }

    private static SelfUpdateResult toResult(JsonObject version) {
        JsonElement number = version.get("version_number");
        JsonElement files = version.get("files");
        // A version without a version_number primitive or a files array yields null and is ignored
        // by the caller.
        if (number == null || !number.isJsonPrimitive() || files == null || !files.isJsonArray()) {
            return null;
        }
        JsonObject chosen = null;
        for (JsonElement element : files.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject file = element.getAsJsonObject();
            String name = text(file, "filename");
            if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                continue;
            }
            JsonElement primary = file.get("primary");
            // The first jar is taken unless a later jar is marked primary; e.g. files [a.jar,
            // b.zip, c.jar (primary)] choose c.jar, and with several primaries the last one wins.
            if (chosen == null || (primary != null && primary.isJsonPrimitive() && primary.getAsBoolean())) {
                chosen = file;
            }
        }
        if (chosen == null) {
            return null;
        }
        SelfUpdateResult result = new SelfUpdateResult();
        result.latestVersion = number.getAsString();
        result.downloadUrl = text(chosen, "url");
        result.fileName = text(chosen, "filename");
        JsonElement size = chosen.get("size");
        if (size != null && size.isJsonPrimitive() && size.getAsJsonPrimitive().isNumber()) {
            result.size = size.getAsLong();
        }
        JsonElement hashes = chosen.get("hashes");
        if (hashes != null && hashes.isJsonObject()) {
            result.sha1 = text(hashes.getAsJsonObject(), "sha1");
            result.sha512 = text(hashes.getAsJsonObject(), "sha512");
        }
        return result;
    }

    /** Whether the file has the expected SHA-512 (else SHA-1) and size, where the result gives them. */
    private static boolean verify(Path file, SelfUpdateResult result) throws IOException {
        // SHA-512 is preferred; SHA-1 is compared only when no SHA-512 is given, and with neither
        // only the size is checked.
        if (result.sha512 != null && !result.sha512.isBlank()) {
            if (!result.sha512.equalsIgnoreCase(DlcDownloadUtil.computeHashHex(file, "SHA-512"))) {
                return false;
            }
        } else if (result.sha1 != null && !result.sha1.isBlank()
                && !result.sha1.equalsIgnoreCase(DlcDownloadUtil.computeHashHex(file, "SHA-1"))) {
            return false;
        }
        return result.size <= 0 || Files.size(file) == result.size;
    }

    private static Path dataDir() {
        return DlcPaths.gameDir().resolve(".dlc_manager");
    }

    private static Store loadStore() {
        // When no object is read, or Gson rejects it, an empty store is used instead.
        JsonObject json = Json5Util.readObject(dataDir().resolve("self_update.json"));
        Store store = null;
        if (json != null) {
            try {
                store = GSON.fromJson(json, Store.class);
            } catch (JsonParseException e) {
                LOGGER.warn("[dlc-manager] unreadable self update history: {}", e.toString());
            }
        }
        if (store == null) {
            store = new Store();
        }
        // Explicit nulls in the file would override Store's field initializers, so each list is
        // restored here before callers iterate it.
        if (store.history == null) {
            store.history = new ArrayList<>();
        }
        // Null entries are dropped so later code can read every entry's fields without null
        // checks.
        store.history.removeIf(entry -> entry == null);
        for (SelfUpdateHistory.Entry entry : store.history) {
            if (entry.previousJars == null) {
                entry.previousJars = new ArrayList<>();
            }
        }
        if (store.skipped == null) {
            store.skipped = new ArrayList<>();
        }
        return store;
    }

    private static void saveStore(Store store) {
        try {
            Json5Util.writeObject(dataDir().resolve("self_update.json"), GSON.toJsonTree(store).getAsJsonObject());
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] could not save the self update history: {}", e.toString());
        }
    }

    /**
     * When the delete throws, as for a locked running jar, the file is left for removal at JVM
     * exit.
     */
    private static void deleteOrLater(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            file.toFile().deleteOnExit();
        }
    }

    /**
     * Removes direct children only; a non-empty subdirectory makes deleteIfExists throw, which
     * reaches the caller.
     */
    private static void deleteChildren(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path child : stream.toList()) {
                Files.deleteIfExists(child);
            }
        }
    }

    /**
     * Numbers and booleans come back as their string form; missing keys, objects, arrays and JSON
     * null give null.
     */
    private static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
