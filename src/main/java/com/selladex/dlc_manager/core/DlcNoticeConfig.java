package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * The notice (announcement) that a pack ships in {@code <first DLC root>/notice.json5} (or
 * {@code notice.json}):
 * {@code {"enabled": bool, "showFrequency": "once"|"every_launch"|"always", "title": T,
 * "subhead": {"enabled": bool, "text": T}, "contents": T, "contentUrl": U}}, where T is a text or
 * an object from language code to text, and U a URL or such an object (a non-blank URL replaces
 * the local contents with the markdown fetched from it). Without the file the notice is disabled.
 * Texts resolve as language, then {@code en_us}, then the first entry, else "".
 *
 * <p>The player's "never show" choice is kept in {@code <configDir>/dlc_manager_notice_state.json}
 * ({@code {"neverShow": bool, "fingerprint": "<sha-256 of the notice file>"}}) and holds only while
 * the notice file is unchanged. {@link #load()} is served from memory and looks at the file at
 * most once a second.
 */
public final class DlcNoticeConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String[] FILE_NAMES = {"notice.json5", "notice.json"};
    private static final String STATE_FILE = "dlc_manager_notice_state.json";
    private static final long RECHECK_MS = 1000L;

    /**
     * The shared instance from load(). It is replaced only when the notice file's path or stamp
     * changes.
     */
    private static DlcNoticeConfig cached;
    private static Path cachedFile;
    /**
     * The stampOf value of cachedFile, or -1 when there was no readable file.
     */
    private static long cachedStamp;
    /**
     * When the disk was last checked, in epoch milliseconds, used for the one-second throttle.
     */
    private static long checkedAt;

    private final boolean enabled;
    private final ShowFrequency showFrequency;
    private final LocalizedText title;
    private final Subhead subhead;
    private final LocalizedText contents;
    private final LocalizedText contentUrl;
    private final String fingerprint;
    /**
     * The only field that changes after construction. It is volatile because setNeverShow may run
     * on a different thread from the readers.
     */
    private volatile boolean neverShow;

    public enum ShowFrequency {
        /** Shown one time only. */
        ONCE,
        /** Shown once per game start. */
        EVERY_LAUNCH,
        /** Shown every time its screen opens. */
        ALWAYS
    }

    /** A text per language code. */
    public static final class LocalizedText {
        private final Map<String, String> values;

        LocalizedText(Map<String, String> values) {
            this.values = Collections.unmodifiableMap(values);
        }

        /**
         * The lang key is normalized the same way as the stored keys. Returns "" only when no
         * language has a text.
         */
        public String resolve(String lang) {
            String key = JsonCaseUtil.normalizeLangKey(lang);
            if (key != null && values.containsKey(key)) {
                return values.get(key);
            }
            if (values.containsKey("en_us")) {
                return values.get("en_us");
            }
            return values.values().stream().findFirst().orElse("");
        }
    }

    /** The line under the title. */
    public static final class Subhead {
        public boolean enabled;
        public LocalizedText text;

        Subhead(boolean enabled, LocalizedText text) {
            this.enabled = enabled;
            this.text = text;
        }
    }

    private DlcNoticeConfig(JsonObject json, String fingerprint, boolean neverShow) {
        // When the file exists but has no boolean "enabled", the notice is enabled. A string
        // "false" also counts as enabled.
        this.enabled = json != null && bool(json, "enabled", true);
        this.showFrequency = parseFrequency(json);
        this.title = localized(JsonCaseUtil.getIgnoreCase(json, "title"));
        JsonObject sub = JsonCaseUtil.getObjectIgnoreCase(json, "subhead");
        // A missing subhead object turns the subhead off.
        this.subhead = new Subhead(sub != null && bool(sub, "enabled", true),
                localized(JsonCaseUtil.getIgnoreCase(sub, "text")));
        this.contents = localized(JsonCaseUtil.getIgnoreCase(json, "contents"));
        this.contentUrl = localized(JsonCaseUtil.getIgnoreCase(json, "contentUrl"));
        this.fingerprint = fingerprint;
        this.neverShow = neverShow;
    }

    /** The current notice; never null (a disabled one when there is no notice file). */
    public static synchronized DlcNoticeConfig load() {
        long now = System.currentTimeMillis();
        // Within a second of the last check the cached notice is returned without touching the
        // disk. For example, calls 400 ms apart read the file at most once.
        if (cached != null && now - checkedAt < RECHECK_MS) {
            return cached;
        }
        checkedAt = now;
        Path file = findFile();
        long stamp = stampOf(file);
        // Keeping the same instance when nothing changed preserves a neverShow set in memory since
        // the last read.
        if (cached != null && java.util.Objects.equals(file, cachedFile) && stamp == cachedStamp) {
            return cached;
        }
        cachedFile = file;
        cachedStamp = stamp;
        cached = read(file);
        return cached;
    }

    public boolean isNoticeEnabled() {
        return enabled;
    }

    public ShowFrequency getShowFrequency() {
        return showFrequency;
    }

    public LocalizedText getTitle() {
        return title;
    }

    public Subhead getSubhead() {
        return subhead;
    }

    /** The local markdown body. */
    public LocalizedText getContents() {
        return contents;
    }

    /** The URL of the remote body for the language, or "" when there is none. */
    public String getContentUrl(String lang) {
        // Trimmed so a whitespace-only URL counts as none.
        return contentUrl.resolve(lang).trim();
    }

    /** Identifies the notice file's content (sha-256), "" without a file. */
    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Fetches the remote body for the language (blocking; call it off the render thread). Null
     * when there is no URL or the fetch fails.
     */
    public String resolveContents(String lang) {
        String url = getContentUrl(lang);
        if (url.isEmpty()) {
            return null;
        }
        try {
            // The connect timeout is at least 1 s. The whole request gets the task timeout,
            // clamped to between connectMs and 30 s. With the defaults (10 s connect, 600 s task)
            // that is 10000 ms and 30000 ms.
            int connectMs = Math.max(1000, DlcPathConfig.getConnectTimeoutMs());
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(connectMs))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMillis(Math.min(30000, Math.max(connectMs, DlcPathConfig.getTaskTimeoutMs()))))
                    .GET()
                    .build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Any non-2xx status gives null, including a redirect the client does not follow.
            if (response.statusCode() / 100 != 2) {
                LOGGER.warn("[dlc-manager] notice contents {} answered HTTP {}", url, response.statusCode());
                return null;
            }
            return new String(response.body(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("[dlc-manager] could not fetch notice contents {}: {}", url, e.toString());
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public boolean isNeverShow() {
        return neverShow;
    }

    /** Records the player's choice on disk for this notice. */
    public void setNeverShow(boolean neverShow) {
        // The in-memory value changes even when the write fails. The stored fingerprint ties the
        // choice to this exact notice file.
        this.neverShow = neverShow;
        JsonObject state = new JsonObject();
        state.addProperty("neverShow", neverShow);
        state.addProperty("fingerprint", fingerprint);
        Path file = stateFile();
        try {
            Json5Util.writeObject(file, state);
        } catch (IOException e) {
            LOGGER.error("[dlc-manager] could not save notice state to {}", file, e);
        }
    }

    private static Path findFile() {
        Path root = DlcPathConfig.getDlcRoot();
        if (root == null) {
            return null;
        }
        // notice.json5 is preferred when both files exist.
        for (String name : FILE_NAMES) {
            Path file = root.resolve(name);
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private static long stampOf(Path file) {
        if (file == null) {
            return -1L;
        }
        try {
            // Change is detected from modification time and size only. For example, mtime 1000 ms
            // and size 20 give 1000*31+20 = 31020. A missing or unreadable file gives -1.
            return Files.getLastModifiedTime(file).toMillis() * 31 + Files.size(file);
        } catch (IOException e) {
            return -1L;
        }
    }

    private static Path stateFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(STATE_FILE);
    }

    private static DlcNoticeConfig read(Path file) {
        if (file == null) {
            // No notice file gives a disabled notice with fingerprint "" and never-show off.
            return new DlcNoticeConfig(null, "", false);
        }
        JsonObject json = null;
        String fingerprint = "";
        try {
            byte[] bytes = Files.readAllBytes(file);
            // The hash is taken from the raw bytes before parsing, so even an unparsable file has
            // a fingerprint. Parse errors arrive as RuntimeException.
            fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            JsonElement element = Json5Util.parse(new String(bytes, StandardCharsets.UTF_8));
            json = element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
            LOGGER.warn("[dlc-manager] unreadable notice file {}: {}", file, e.toString());
        }
        // A file that is not a JSON object gives a disabled notice, and the stored never-show
        // choice is not consulted.
        if (json == null) {
            return new DlcNoticeConfig(null, fingerprint, false);
        }
        JsonObject state = Json5Util.readObject(stateFile());
        // "Never show" holds only while the stored fingerprint matches the current file's hash, so
        // any edit to the notice shows it again.
        boolean neverShow = state != null && bool(state, "neverShow", false)
                && fingerprint.equals(stringOf(JsonCaseUtil.getIgnoreCase(state, "fingerprint")));
        return new DlcNoticeConfig(json, fingerprint, neverShow);
    }

    private static ShowFrequency parseFrequency(JsonObject json) {
        String raw = stringOf(JsonCaseUtil.getIgnoreCase(json, "showFrequency"));
        if (raw == null) {
            // Both a missing value and an unknown value mean EVERY_LAUNCH. Case, hyphens and
            // spaces are ignored, so "Every-Time" becomes ALWAYS.
            return ShowFrequency.EVERY_LAUNCH;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_')) {
            case "once" -> ShowFrequency.ONCE;
            case "always", "every_time" -> ShowFrequency.ALWAYS;
            default -> ShowFrequency.EVERY_LAUNCH;
        };
    }

    private static LocalizedText localized(JsonElement element) {
        Map<String, String> values = new LinkedHashMap<>();
        // A plain value is stored under en_us, so every language gets it through the fallback in
        // resolve().
        if (element != null && element.isJsonPrimitive()) {
            values.put("en_us", element.getAsString());
        } else if (element != null && element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Keys that normalize to null and non-primitive values are dropped. When two keys
                // normalize alike, the later one wins.
                String lang = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (lang != null && entry.getValue().isJsonPrimitive()) {
                    values.put(lang, entry.getValue().getAsString());
                }
            }
        }
        return new LocalizedText(values);
    }

    private static String stringOf(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Stricter than DlcPathConfig.bool: only JSON booleans count, and strings such as "true" give
     * the fallback.
     */
    private static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return fallback;
    }
}
