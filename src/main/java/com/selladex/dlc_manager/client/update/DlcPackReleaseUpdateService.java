/*
 * checkForUpdates turns the repo setting into owner/repo, fetches one page of releases and keeps
 * those above the current base+dlc pair, sorted oldest first, then fills a CheckResult with the
 * newest pair, those releases (for the combined changelog) and the assets for the requested side.
 * The skip and download methods all take that CheckResult and do nothing useful unless hasUpdate
 * holds. downloadPackages fetches the assets in list order, checks size and SHA-256, and hands
 * each file to a side-specific handler that validates it locally or uploads it to a server. Skip
 * records live in one JSON file whose writes share LOCK.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Checks a modpack's GitHub releases for a newer pack and fetches its update packages.
 * <ul>
 * <li>The repo setting is read as owner/repo: {@code owner/repo}, {@code github.com/owner/repo},
 * {@code https://github.com/owner/repo(.git)} or an API URL {@code .../repos/owner/repo}. Releases
 * come from {@code GET <githubApi>/repos/<owner>/<repo>/releases?per_page=100}, base URL from the
 * system property {@code dlc_manager.githubApi} (default {@code https://api.github.com}); drafts and
 * pre-releases are ignored.</li>
 * <li>A release's tag is {@code [v]<base>+<dlc>} (e.g. {@code v1.2.0+3.1.0}); a tag without '+' is
 * the base version with DLC "1.0.0". The update goes to the newest release; every release above the
 * current pair up to it is part of it, oldest first.</li>
 * <li>Only {@code .zip} assets count: a name containing "server" (any case) is a server package,
 * one containing "client" a client package, any other zip belongs to both sides. The client's go
 * into {@code <dlcRoot>/update}; the server's are downloaded to a temporary folder and sent with
 * {@code DlcServerConnection.importUpdatePackage}.</li>
 * <li>Release bodies are the changelog; a body may hold sections per language, each started by a
 * line {@code <!-- lang: xx_xx -->} (text before the first such line is for every language).</li>
 * <li>"Skip this update" records are kept per side in {@code <gameDir>/.dlc_manager/pack_update.json}
 * ({@code client}/{@code server}: lists of "owner/repo@base+dlc").</li>
 * </ul>
 */
public final class DlcPackReleaseUpdateService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String BASE_URL_PROPERTY = "dlc_manager.githubApi";
    private static final String DEFAULT_BASE_URL = "https://api.github.com";
    /**
     * Must match a whole line; group 1 is the raw language code, e.g. "  <!-- lang: zh_cn -->"
     * yields "zh_cn", which splitNotes then normalizes.
     */
    private static final Pattern LANG_MARKER = Pattern.compile("^\\s*<!--\\s*lang\\s*:\\s*([A-Za-z_\\-]+)\\s*-->\\s*$");
    /**
     * Guards the load-modify-write of the skip file inside this JVM; reads in
     * isPromptSkippedForUpdate do not take it.
     */
    private static final Object LOCK = new Object();

    private DlcPackReleaseUpdateService() {
    }

    public enum Side {
        CLIENT,
        SERVER
    }

    /** Receives per-file and overall progress of a package download, on the worker thread. */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress);
    }

    /**
     * tag keeps the text as written (trimmed, "v" included) for changelog headings and file-name
     * prefixes; base/dlc are the parsed pair used for ordering; notes maps language key, "" for
     * neutral text, to its section.
     */
    static final class Release {
        String tag;
        String base;
        String dlc;
        String htmlUrl;
        Map<String, String> notes = new LinkedHashMap<>();
    }

    /**
     * fileName is filled in by checkForUpdates after all releases are seen; size is -1 when the
     * API gives none, and sha256 stays null without a "sha256:" digest, which turns the matching
     * checks off.
     */
    static final class Asset {
        String name;
        String fileName;
        String url;
        long size;
        String sha256;
    }

    /**
     * A set error means the check stopped early; targetBase/targetDlc stay null when no newer
     * release exists, which makes hasUpdate false.
     */
    public static class CheckResult {
        public String currentBase;
        public String targetBase;
        public String currentDlc;
        public String targetDlc;
        public String modpackUrl;
        public String error;
        Side side;
        String repo;
        List<Release> releases = new ArrayList<>();
        List<Asset> packages = new ArrayList<>();

        /**
         * Strictly greater, so a target equal to the current pair is not an update.
         */
        public boolean hasUpdate() {
            return targetBase != null && targetDlc != null
                    && DlcUpdateVersion.comparePairs(targetBase, targetDlc, currentBase, currentDlc) > 0;
        }

        public boolean canDownload() {
            return hasUpdate() && !packages.isEmpty();
        }

        /** The notes of every release in the update, oldest first, each headed by its tag. */
        public String resolveCombinedChangelog(String lang) {
            // Releases whose resolved text is blank are left out entirely, tag included; e.g. two
            // releases give "v1.1.0+1.0.0\nA\n\nv1.2.0+1.0.0\nB".
            StringBuilder builder = new StringBuilder();
            for (Release release : releases) {
                String text = DlcUpdateManifest.resolveLang(release.notes, lang);
                if (text == null || text.isBlank()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }
                builder.append(release.tag).append('\n').append(text.trim());
            }
            return builder.toString();
        }
    }

    /**
     * canceled separates a user cancel from a failure; message is null on success.
     */
    public static class DownloadResult {
        public boolean success;
        public boolean canceled;
        public String message;

        DownloadResult(boolean success, boolean canceled, String message) {
            this.success = success;
            this.canceled = canceled;
            this.message = message;
        }
    }

    /**
     * Gson maps these field names straight to the file's "client" and "server" keys.
     */
    private static final class SkipStore {
        List<String> client = new ArrayList<>();
        List<String> server = new ArrayList<>();
    }

    // ---- check ----

    public static CheckResult checkForUpdates(String modpackUrl, String repoUrl, String currentBase, String currentDlc, Side side) {
        // Never returns null: every failure sets error and returns the partly filled result, so
        // callers inspect error and hasUpdate.
        CheckResult result = new CheckResult();
        result.currentBase = DlcUpdateVersion.safe(currentBase);
        result.currentDlc = DlcUpdateVersion.safe(currentDlc);
        result.modpackUrl = modpackUrl == null ? "" : modpackUrl.trim();
        // A null side is treated as the client.
        result.side = side == null ? Side.CLIENT : side;
        String repo = parseRepo(repoUrl);
        if (repo == null) {
            result.error = "invalid repository: " + repoUrl;
            return result;
        }
        result.repo = repo;
        JsonElement answer;
        try {
            // Only this first page of at most 100 releases is examined.
            answer = DlcDownloadService.getJson(DlcDownloadUtil.baseUrl(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/repos/" + repo
                    + "/releases?per_page=100", "application/vnd.github+json", "github");
            // A null answer is reported through the same catch as network errors, as "repository
            // not found".
            if (answer == null) {
                throw new IOException("repository not found");
            }
        } catch (IOException | RuntimeException e) {
            result.error = e.getMessage() == null ? e.toString() : e.getMessage();
            LOGGER.warn("[dlc-manager] pack release check for {} failed: {}", repo, result.error);
            return result;
        }
        if (answer == null || !answer.isJsonArray()) {
            result.error = "no releases";
            return result;
        }
        // Release does not override equals, so this map is keyed by object identity, one entry per
        // parsed release.
        List<Release> newer = new ArrayList<>();
        Map<Release, List<Asset>> assets = new LinkedHashMap<>();
        for (JsonElement element : answer.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject json = element.getAsJsonObject();
            if (bool(json, "draft") || bool(json, "prerelease")) {
                continue;
            }
            Release release = parseRelease(json);
            // Drops tags that could not be parsed and every release at or below the current pair.
            if (release == null || DlcUpdateVersion.comparePairs(release.base, release.dlc, result.currentBase, result.currentDlc) <= 0) {
                continue;
            }
            newer.add(release);
            assets.put(release, sideAssets(json, result.side));
        }
        // Nothing newer: the result carries no target and no error, meaning "up to date".
        if (newer.isEmpty()) {
            return result;
        }
        // Ascending order makes the last element the target and puts packages oldest first, the
        // order they must be applied in.
        newer.sort((a, b) -> DlcUpdateVersion.comparePairs(a.base, a.dlc, b.base, b.dlc));
        Release target = newer.get(newer.size() - 1);
        result.targetBase = target.base;
        result.targetDlc = target.dlc;
        result.releases = newer;
        // Counts each asset name over all newer releases; a name seen more than once gets the
        // sanitized tag as prefix so files in one folder don't overwrite each other, e.g.
        // "pack.zip" in two releases becomes "<tag>-pack.zip" for each, while a unique name stays
        // as is.
        Map<String, Integer> nameCounts = new LinkedHashMap<>();
        for (Release release : newer) {
            for (Asset asset : assets.get(release)) {
                nameCounts.merge(asset.name, 1, Integer::sum);
            }
        }
        for (Release release : newer) {
            for (Asset asset : assets.get(release)) {
                String tag = DlcDownloadUtil.sanitizeFileName(release.tag);
                asset.fileName = nameCounts.get(asset.name) > 1 && tag != null ? tag + "-" + asset.name : asset.name;
                result.packages.add(asset);
            }
        }
        // Without a configured modpack URL the newest release's page is used.
        if (result.modpackUrl.isBlank() && target.htmlUrl != null) {
            result.modpackUrl = target.htmlUrl;
        }
        return result;
    }

    static String parseRepo(String repoUrl) {
        if (repoUrl == null || repoUrl.isBlank()) {
            return null;
        }
        String value = repoUrl.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.\\-]*://", "");
        value = DlcDownloadUtil.stripQuery(value);
        List<String> parts = new ArrayList<>();
        for (String part : value.split("/")) {
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        int repos = parts.indexOf("repos");
        if (repos >= 0) {
            parts = parts.subList(repos + 1, parts.size());
        } else if (!parts.isEmpty() && parts.get(0).contains(".")) {
            parts = parts.subList(1, parts.size());
        }
        if (parts.size() < 2) {
            return null;
        }
        String owner = parts.get(0);
        String name = parts.get(1).endsWith(".git") ? parts.get(1).substring(0, parts.get(1).length() - 4) : parts.get(1);
        if (!owner.matches("[A-Za-z0-9_.\\-]+") || !name.matches("[A-Za-z0-9_.\\-]+")) {
            return null;
        }
        return owner + "/" + name;
    }

    /**
     * A leading "v"/"V" is removed only when a digit follows, so "v1.2.0+3.1.0" gives base
     * "1.2.0", dlc "3.1.0". plus > 0 means a tag starting with "+" is not split. Returns null only
     * for a missing or blank tag.
     */
    private static Release parseRelease(JsonObject json) {
        String tag = text(json, "tag_name");
        if (tag == null || tag.isBlank()) {
            return null;
        }
        String value = tag.trim();
        if ((value.startsWith("v") || value.startsWith("V")) && value.length() > 1 && Character.isDigit(value.charAt(1))) {
            value = value.substring(1);
        }
        Release release = new Release();
        release.tag = tag.trim();
        int plus = value.indexOf('+');
        release.base = DlcUpdateVersion.safe(plus > 0 ? value.substring(0, plus) : value);
        release.dlc = DlcUpdateVersion.safe(plus > 0 ? value.substring(plus + 1) : null);
        release.htmlUrl = text(json, "html_url");
        release.notes = splitNotes(text(json, "body"));
        return release;
    }

    /**
     * Lines build up until a marker line; the marker stores the buffer under the previous key and
     * switches key. E.g. "Intro\n<!-- lang: en_us -->\nFixes" gives {"": "Intro", "en_us":
     * "Fixes"}. A repeated language replaces its earlier section, and a code that fails to
     * normalize falls back to "".
     */
    static Map<String, String> splitNotes(String body) {
        Map<String, String> notes = new LinkedHashMap<>();
        if (body == null || body.isBlank()) {
            return notes;
        }
        String key = "";
        StringBuilder current = new StringBuilder();
        for (String line : body.split("\\r?\\n", -1)) {
            Matcher matcher = LANG_MARKER.matcher(line);
            if (matcher.matches()) {
                putNote(notes, key, current);
                String lang = JsonCaseUtil.normalizeLangKey(matcher.group(1));
                key = lang == null ? "" : lang;
                current.setLength(0);
            } else {
                current.append(line).append('\n');
            }
        }
        putNote(notes, key, current);
        return notes;
    }

    /**
     * Blank sections are not stored, so an empty preamble adds no "" entry.
     */
    private static void putNote(Map<String, String> notes, String key, StringBuilder text) {
        if (!text.toString().isBlank()) {
            notes.put(key, text.toString().trim());
        }
    }

    /**
     * A name with both or neither of "server"/"client" matches either side; e.g.
     * "pack-client-server.zip" goes to both, "pack.zip" to both, "pack-client.zip" only to the
     * client.
     */
    private static List<Asset> sideAssets(JsonObject release, Side side) {
        List<Asset> list = new ArrayList<>();
        JsonElement assets = release.get("assets");
        if (assets == null || !assets.isJsonArray()) {
            return list;
        }
        for (JsonElement element : assets.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject json = element.getAsJsonObject();
            String name = text(json, "name");
            String url = text(json, "browser_download_url");
            if (name == null || url == null || !name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                continue;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            boolean server = lower.contains("server");
            boolean client = lower.contains("client");
            boolean matches = side == Side.SERVER ? server || !client : client || !server;
            if (!matches) {
                continue;
            }
            Asset asset = new Asset();
            asset.name = name;
            asset.url = url;
            JsonElement size = json.get("size");
            // Missing or non-numeric size becomes -1, which later size checks treat as "don't
            // compare".
            asset.size = size != null && size.isJsonPrimitive() && size.getAsJsonPrimitive().isNumber() ? size.getAsLong() : -1L;
            String digest = text(json, "digest");
            if (digest != null && digest.toLowerCase(Locale.ROOT).startsWith("sha256:")) {
                asset.sha256 = DlcDownloadUtil.normalizeHash(digest);
            }
            list.add(asset);
        }
        return list;
    }

    // ---- skip records ----

    public static boolean isPromptSkippedForUpdate(CheckResult result, Side side) {
        // False when there is no update; the file is read fresh on each call.
        String key = skipKey(result);
        if (key == null) {
            return false;
        }
        SkipStore store = loadSkips();
        return (side == Side.SERVER ? store.server : store.client).contains(key);
    }

    public static void skipPromptForUpdate(CheckResult result, Side side) {
        String key = skipKey(result);
        if (key == null) {
            return;
        }
        // Load, add and write happen under one lock so two concurrent skips in this JVM can't drop
        // each other's entry. The file is written only for a new key; a failed write is just
        // logged, so the skip is lost.
        synchronized (LOCK) {
            SkipStore store = loadSkips();
            List<String> list = side == Side.SERVER ? store.server : store.client;
            if (!list.contains(key)) {
                list.add(key);
                try {
                    Json5Util.writeObject(skipFile(), GSON.toJsonTree(store).getAsJsonObject());
                } catch (IOException e) {
                    LOGGER.warn("[dlc-manager] could not save pack update skips: {}", e.toString());
                }
            }
        }
    }

    /**
     * The key includes the target pair, so skipping one version still lets a later release prompt
     * again.
     */
    private static String skipKey(CheckResult result) {
        if (result == null || !result.hasUpdate()) {
            return null;
        }
        return (result.repo == null ? "" : result.repo) + "@" + DlcUpdateVersion.marker(result.targetBase, result.targetDlc);
    }

    private static Path skipFile() {
        return DlcPaths.gameDir().resolve(".dlc_manager").resolve("pack_update.json");
    }

    /**
     * An absent or malformed file yields an empty store, and lists missing from partial JSON are
     * replaced, so callers never see null lists.
     */
    private static SkipStore loadSkips() {
        JsonObject json = Json5Util.readObject(skipFile());
        SkipStore store = null;
        if (json != null) {
            try {
                store = GSON.fromJson(json, SkipStore.class);
            } catch (JsonParseException ignored) {
            }
        }
        if (store == null) {
            store = new SkipStore();
        }
        if (store.client == null) {
            store.client = new ArrayList<>();
        }
        if (store.server == null) {
            store.server = new ArrayList<>();
        }
        return store;
    }

    // ---- downloads ----

    /** True when every client package of the update already sits in the update folder with its size. */
    public static boolean hasDownloadedClientPackages(CheckResult result) {
        // Matches files by the fileName chosen in checkForUpdates; an asset with unknown size (-1)
        // passes on existence alone, and no hash is checked. False for an empty package list or
        // any I/O error.
        Path dir = DlcUpdateService.getUpdateDir();
        if (result == null || dir == null || result.packages.isEmpty()) {
            return false;
        }
        for (Asset asset : result.packages) {
            Path file = dir.resolve(asset.fileName);
            try {
                if (!Files.isRegularFile(file) || (asset.size >= 0 && Files.size(file) != asset.size)) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public static DownloadResult downloadClientPackages(CheckResult result, ProgressListener progress, BooleanSupplier cancel) {
        Path dir = DlcUpdateService.getUpdateDir();
        if (dir == null) {
            return new DownloadResult(false, false, "missing dlc root");
        }
        // Each zip must parse as an update package with a version and pass isImportPackageValid;
        // otherwise it is deleted and the run stops, while packages accepted before it stay in the
        // update folder.
        return downloadPackages(result, dir, progress, cancel, file -> {
            DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(file);
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                    || !DlcUpdateService.isImportPackageValid(file)) {
                Files.deleteIfExists(file);
                throw new IOException("invalid update package " + file.getFileName());
            }
        });
    }

    public static DownloadResult downloadServerPackages(CheckResult result, DlcServerEntry entry, int timeoutMs,
                                                        ProgressListener progress, BooleanSupplier cancel) {
        if (entry == null) {
            return new DownloadResult(false, false, "missing server");
        }
        Path temp;
        try {
            // A fresh directory per call, so server runs never see client files or each other's
            // leftovers.
            temp = Files.createTempDirectory("dlc-pack-server");
        } catch (IOException e) {
            return new DownloadResult(false, false, e.getMessage());
        }
        try {
            // Each package is uploaded right after its download; a refusal aborts the rest.
            return downloadPackages(result, temp, progress, cancel, file -> {
                if (!DlcServerConnection.importUpdatePackage(entry, timeoutMs, file)) {
                    throw new IOException("server refused " + file.getFileName());
                }
            });
        } finally {
            // Runs whatever the outcome; Files.list is not recursive, so only direct children are
            // removed, and cleanup errors are ignored.
            try (var stream = Files.list(temp)) {
                for (Path file : stream.toList()) {
                    Files.deleteIfExists(file);
                }
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A throwing variant of Consumer, so a handler can stop the run with an IOException that
     * downloadPackages turns into a failed result.
     */
    private interface PackageHandler {
        void accept(Path file) throws IOException;
    }

    /**
     * Works through the packages one by one and stops at the first failure or cancel; packages
     * already handled are not undone.
     */
    private static DownloadResult downloadPackages(CheckResult result, Path dir, ProgressListener progress, BooleanSupplier cancel,
                                                   PackageHandler handler) {
        if (result == null || !result.canDownload()) {
            return new DownloadResult(false, false, "asset missing");
        }
        // Null listener or cancel supplier become no-ops so the loop needs no null checks.
        ProgressListener listener = progress == null ? (i, n, f, d, t, o) -> { } : progress;
        BooleanSupplier canceled = cancel == null ? () -> false : cancel;
        int count = result.packages.size();
        for (int i = 0; i < count; i++) {
            Asset asset = result.packages.get(i);
            int index = i;
            try {
                // Overall progress is (index + fraction)/count, e.g. package 1 of 4 half done
                // gives (1 + 0.5) / 4 = 0.375. The server's total is preferred over the API size;
                // with neither known the fraction stays 0.
                Path file = DlcDownloadService.download(asset.url, dir, asset.fileName, (done, total) -> {
                    long size = total > 0 ? total : asset.size;
                    float part = size > 0 ? Math.min(1.0f, (float) done / size) : 0.0f;
                    listener.onProgress(index, count, asset.name, done, size, (index + part) / count);
                }, canceled);
                // A wrong size or SHA-256 deletes the file before the handler can see it.
                if (asset.size >= 0 && Files.size(file) != asset.size) {
                    Files.deleteIfExists(file);
                    throw new IOException("size mismatch for " + asset.name);
                }
                if (asset.sha256 != null && !asset.sha256.equalsIgnoreCase(DlcDownloadUtil.computeHashHex(file, "SHA-256"))) {
                    Files.deleteIfExists(file);
                    throw new IOException("hash mismatch for " + asset.name);
                }
                handler.accept(file);
                // Reports the file as complete; with unknown size both byte counts are -1.
                listener.onProgress(index, count, asset.name, asset.size, asset.size, (index + 1.0f) / count);
            } catch (DlcDownloadService.DownloadCanceledException e) {
                return new DownloadResult(false, true, "canceled");
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("[dlc-manager] pack package {} failed: {}", asset.name, e.toString());
                return new DownloadResult(false, false, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return new DownloadResult(true, false, null);
    }

    /**
     * Missing keys, null and non-primitive values read as false.
     */
    private static boolean bool(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * Numbers and booleans come back in string form; missing keys, JSON null, objects and arrays
     * give null.
     */
    private static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
