/*
 * Turns Modrinth version lookups into ModrinthVersion objects. The public fetch methods build a
 * request path, get() adds the configured base URL, the task timeout and JSON headers, and send()
 * runs it on one shared HttpClient and parses the body. toVersion() then copies the chosen file's
 * fields and the required dependencies out of the version object. The static client and its
 * connect timeout are shared state, read and replaced only inside the synchronized client(), so a
 * changed timeout setting takes effect on the next request.
 */
package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks versions up in the Modrinth API v2. The base URL is the system property
 * {@code dlc_manager.modrinthApi} (default {@code https://api.modrinth.com/v2}); requests are
 * {@code GET <base>/version/{id}} and
 * {@code GET <base>/project/{id|slug}/version?loaders=["<loader>"]&game_versions=["<mc>"]}.
 * From a version it reads {@code id}, {@code version_number}, {@code project_id}, the primary
 * (else first) of {@code files[]} with {@code url}, {@code filename}, {@code size},
 * {@code hashes.sha1}, {@code hashes.sha512}, and the {@code dependencies[]} whose
 * {@code dependency_type} is {@code required} ({@code version_id}, {@code project_id}).
 * A 404 answer means "not found" (null); other failures are IOExceptions.
 */
public final class ModrinthClient {
    private static final String BASE_URL_PROPERTY = "dlc_manager.modrinthApi";
    private static final String DEFAULT_BASE_URL = "https://api.modrinth.com/v2";

    /**
     * Shared by all callers and rebuilt by client() whenever the configured connect timeout
     * differs from clientConnectTimeoutMs.
     */
    private static HttpClient client;
    private static int clientConnectTimeoutMs;

    private ModrinthClient() {
    }

    public static final class ModrinthVersion {
        public String fileName;
        public String url;
        public String sha1;
        public String sha512;
        /**
         * Stays -1 when the chosen file has no numeric size, or when the version lists no usable
         * file at all.
         */
        public long size = -1L;
        /**
         * Holds only dependencies typed required; it is empty, not null, when there are none.
         */
        public List<ModrinthDependency> requiredDependencies = new ArrayList<>();
    }

    public static final class ModrinthDependency {
        public String versionId;
        public String projectId;
    }

    public static ModrinthVersion fetchVersion(String versionId) throws IOException, InterruptedException {
        // A blank id gives null without any request, the same result as a 404.
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        JsonElement json = get("/version/" + encodePath(versionId.trim()));
        // A 404 makes get() return null; an answer that is not a JSON object is also treated as
        // not found.
        return json != null && json.isJsonObject() ? toVersion(json.getAsJsonObject()) : null;
    }

    /**
     * With a project, its versions for the Minecraft version and loader are searched for one whose
     * id or version number is {@code versionIdOrNumber} (the newest such first); without a match,
     * or without a project, the value is taken as a version id. A version found by id must belong
     * to the project when one is given.
     */
    public static ModrinthVersion fetchVersionByIdOrVersion(String projectId, String versionIdOrNumber,
                                                            String mcVersion, String loader) throws IOException, InterruptedException {
        if (versionIdOrNumber == null || versionIdOrNumber.isBlank()) {
            return null;
        }
        String wanted = versionIdOrNumber.trim();
        boolean hasProject = projectId != null && !projectId.isBlank();
        if (hasProject) {
            // Example: project "abc", loader "forge", Minecraft "1.20.1" gives
            // /project/abc/version?loaders=%5B%22forge%22%5D&game_versions=%5B%221.20.1%22%5D.
            StringBuilder path = new StringBuilder("/project/").append(encodePath(projectId.trim())).append("/version");
            String sep = "?";
            // sep becomes "&" only after a first query parameter, so game_versions starts the
            // query with "?" when no loader is given.
            if (loader != null && !loader.isBlank()) {
                path.append(sep).append("loaders=").append(encodeQuery("[\"" + loader.trim() + "\"]"));
                sep = "&";
            }
            if (mcVersion != null && !mcVersion.isBlank()) {
                path.append(sep).append("game_versions=").append(encodeQuery("[\"" + mcVersion.trim() + "\"]"));
            }
            JsonElement list = get(path.toString());
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    JsonObject version = element.getAsJsonObject();
                    // The id must match exactly while the version number ignores case; the first
                    // match in the answer's order is returned.
                    if (wanted.equals(text(version, "id")) || wanted.equalsIgnoreCase(text(version, "version_number"))) {
                        return toVersion(version);
                    }
                }
            }
        }
        // Reached without a project, or when the project list was 404, not an array, or held no
        // match; the value is then tried as a version id.
        JsonElement json = get("/version/" + encodePath(wanted));
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject version = json.getAsJsonObject();
        String owner = text(version, "project_id");
        // A version without project_id is accepted; otherwise its owner must equal the trimmed
        // project id exactly.
        if (hasProject && owner != null && !owner.equals(projectId.trim())) {
            return null;
        }
        return toVersion(version);
    }

    private static ModrinthVersion toVersion(JsonObject json) {
        ModrinthVersion version = new ModrinthVersion();
        JsonObject file = null;
        JsonElement files = json.get("files");
        if (files != null && files.isJsonArray()) {
            for (JsonElement element : files.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject candidate = element.getAsJsonObject();
                // The first object is kept as a fallback, and a primary file replaces it and ends
                // the loop: with files A and B where only B is primary, B is used; with neither
                // primary, A is used.
                if (file == null) {
                    file = candidate;
                }
                JsonElement primary = candidate.get("primary");
                if (primary != null && primary.isJsonPrimitive() && primary.getAsBoolean()) {
                    file = candidate;
                    break;
                }
            }
        }
        if (file != null) {
            version.url = text(file, "url");
            version.fileName = text(file, "filename");
            JsonElement size = file.get("size");
            // A size sent as a string is ignored and leaves the default -1.
            if (size != null && size.isJsonPrimitive() && size.getAsJsonPrimitive().isNumber()) {
                version.size = size.getAsLong();
            }
            JsonElement hashes = file.get("hashes");
            if (hashes != null && hashes.isJsonObject()) {
                version.sha1 = text(hashes.getAsJsonObject(), "sha1");
                version.sha512 = text(hashes.getAsJsonObject(), "sha512");
            }
        }
        JsonElement dependencies = json.get("dependencies");
        if (dependencies != null && dependencies.isJsonArray()) {
            JsonArray array = dependencies.getAsJsonArray();
            for (JsonElement element : array) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject dep = element.getAsJsonObject();
                // dependency_type is compared ignoring case; optional, embedded and other kinds
                // are skipped, and so are entries without a type.
                if (!"required".equalsIgnoreCase(text(dep, "dependency_type"))) {
                    continue;
                }
                ModrinthDependency dependency = new ModrinthDependency();
                dependency.versionId = text(dep, "version_id");
                dependency.projectId = text(dep, "project_id");
                version.requiredDependencies.add(dependency);
            }
        }
        return version;
    }

    private static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Objects, arrays, JSON null and absent keys all give null; numbers and booleans come back
        // as their text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    static URI uri(String text) throws IOException {
        try {
            return URI.create(text);
        } catch (IllegalArgumentException e) {
            // Turns the unchecked parse error into an IOException, so callers handle one kind of
            // failure.
            throw new IOException("bad API URL " + text, e);
        }
    }

    static String encodePath(String segment) {
        // URLEncoder writes a space as "+", which a path would read literally, so it becomes %20:
        // "a b" gives "a+b", then "a%20b". A "/" is encoded too, so an id cannot add path
        // segments.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String encodeQuery(String value) {
        // Query values keep "+" for spaces, which is how a query string is read.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The parsed JSON answer, or null for 404. */
    private static JsonElement get(String path) throws IOException, InterruptedException {
        // HttpRequest rejects a zero or negative timeout with IllegalArgumentException, so the
        // value is clamped to at least 1 ms.
        HttpRequest request = HttpRequest.newBuilder(uri(DlcDownloadUtil.baseUrl(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path))
                .timeout(Duration.ofMillis(Math.max(1, DlcPathConfig.getTaskTimeoutMs())))
                .header("User-Agent", "DLC-Manager")
                .header("Accept", "application/json")
                .GET()
                .build();
        return send(request, "modrinth");
    }

    private static synchronized HttpClient client() {
        // Clamped for the same reason as the request timeout, since the client builder rejects
        // non-positive durations.
        int connectTimeoutMs = Math.max(1, DlcPathConfig.getConnectTimeoutMs());
        if (client == null || clientConnectTimeoutMs != connectTimeoutMs) {
            client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(connectTimeoutMs))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            clientConnectTimeoutMs = connectTimeoutMs;
        }
        return client;
    }

    static JsonElement send(HttpRequest request, String service) throws IOException, InterruptedException {
        HttpResponse<String> response;
        try {
            // IllegalArgumentException from send is rethrown as IOException so callers see a
            // single failure type.
            response = client().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException(service + " request failed: " + e.getMessage(), e);
        }
        int status = response.statusCode();
        // Checked before the success range so that 404 means "not found" (null) instead of an
        // error.
        if (status == 404) {
            return null;
        }
        if (status < 200 || status >= 300) {
            // Only the URI path is reported, so the encoded query parameters are left out of the
            // message.
            throw new IOException(service + " answered HTTP " + status + " for " + request.uri().getPath());
        }
        try {
            // A body that is not valid JSON is reported as an IOException rather than escaping as
            // a parse exception.
            return JsonParser.parseString(response.body());
        } catch (JsonSyntaxException e) {
            throw new IOException(service + " sent malformed JSON", e);
        }
    }
}
