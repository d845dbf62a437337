// Stand-in for the web services the mod talks to (plain file hosts, the Modrinth v2 API, the CurseForge v1 API and GitHub releases), for running the mod outside the game.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A web server on 127.0.0.1 that serves one folder and answers the API requests of the mod from
 * what that folder holds. Sizes, hashes, ids, dates (the folders' modification times), loaders and game
 * versions are computed from the files; nothing is written down. A jar holding {@code fabric.mod.json}
 * is for the loader {@code fabric} (CurseForge loader type 4) and the game versions of its
 * {@code depends.minecraft} (range signs dropped); any other file declares neither and matches every query. Folder layout:
 * <pre>
 * &lt;folder&gt;/any/path/file                          plain file, served at /files/any/path/file
 * &lt;folder&gt;/modrinth/&lt;project&gt;/&lt;version&gt;/&lt;file&gt;    one Modrinth version (id and version_number = &lt;version&gt;)
 * &lt;folder&gt;/curseforge/&lt;modId&gt;/&lt;fileId&gt;/&lt;file&gt;   one CurseForge file (numeric ids)
 * &lt;folder&gt;/github/&lt;owner&gt;/&lt;repo&gt;/&lt;tag&gt;/&lt;asset&gt; one GitHub release asset; a file named
 *                                                 release-notes.md there is the release body
 * </pre>
 * Routes (base {@code http://127.0.0.1:<port>}):
 * <ul>
 * <li>{@code GET|HEAD /files/<path>}: the file, with Content-Length, Accept-Ranges, Content-Disposition
 * and Content-MD5 (base64 of the MD5); one byte range ({@code bytes=a-b}, {@code a-}, {@code -n})
 * gives 206 with Content-Range, an unsatisfiable one 416.</li>
 * <li>{@code GET /redirect/<path>}: 302 to {@code /files/<path>} (GitHub asset URLs use it).</li>
 * <li>Modrinth, base {@code /modrinth/v2} (the value for {@code dlc_manager.modrinthApi}):
 * {@code /project/<p>/version} (newest published first; only the versions that match the
 * {@code loaders} and {@code game_versions} filters; {@code dependencies} are the {@code depends} of
 * the jar's fabric.mod.json that are projects here, at their newest version) and
 * {@code /version/<id>} (not filtered; 404 when no or several projects have that version folder).</li>
 * <li>CurseForge, base {@code /curseforge/v1} (the value for {@code dlc_manager.curseforgeApi}; no
 * key is checked): {@code /mods/<modId>/files/<fileId>} and {@code /mods/<modId>/files} (newest
 * file id first; only the files that match {@code gameVersion} and {@code modLoaderType}).
 * Hashes: algo 1 = sha1, 2 = md5.</li>
 * <li>GitHub, base {@code /github} (the value for {@code dlc_manager.githubApi}):
 * {@code /repos/<o>/<r>/releases} (newest first, {@code per_page}/{@code page}); assets carry
 * size, {@code digest} ("sha256:&lt;hex&gt;") and a {@code browser_download_url} under /redirect.</li>
 * </ul>
 * Start: {@code WebStandIn <folder> <port>} (port 0 picks a free one).
 */
public final class WebStandIn {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String NOTES = "release-notes.md";

    private final Path folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String[]> hashCache = new ConcurrentHashMap<>();

    private WebStandIn(Path folder, HttpServer server, ExecutorService executor) {
        this.folder = folder;
        this.server = server;
        this.executor = executor;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WebStandIn <folder> <port>");
            System.exit(2);
            return;
        }
        WebStandIn web = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        String base = "http://127.0.0.1:" + web.port();
        System.out.println("[web-stand-in] serving " + web.folder + " at " + base + "/files/");
        System.out.println("[web-stand-in] -Ddlc_manager.modrinthApi=" + base + "/modrinth/v2"
                + " -Ddlc_manager.curseforgeApi=" + base + "/curseforge/v1"
                + " -Ddlc_manager.githubApi=" + base + "/github");
    }

    public static WebStandIn start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        WebStandIn web = new WebStandIn(root, server, executor);
        server.createContext("/", web::handle);
        server.setExecutor(executor);
        server.start();
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
                }
            }
            if (parts.isEmpty()) {
                sendJson(ex, 404, error("not found"));
                return;
            }
            switch (parts.get(0)) {
                case "files" -> serveFile(ex, parts.subList(1, parts.size()));
                case "redirect" -> {
                    ex.getResponseHeaders().set("Location", base() + "/files/" + encodePath(parts.subList(1, parts.size())));
                    ex.sendResponseHeaders(302, -1);
                }
                case "modrinth" -> modrinth(ex, parts.subList(1, parts.size()), query);
                case "curseforge" -> curseforge(ex, parts.subList(1, parts.size()), query);
                case "github" -> github(ex, parts.subList(1, parts.size()), query);
                default -> sendJson(ex, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- plain files ----

    private void serveFile(HttpExchange ex, List<String> parts) throws IOException {
        Path file = resolve(parts);
        if (file == null || !Files.isRegularFile(file)) {
            sendJson(ex, 404, error("no such file"));
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().toLowerCase(Locale.ROOT).startsWith("bytes=") && !range.contains(",")) {
            String spec = range.trim().substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1).trim());
                    start = Math.max(0, size - suffix);
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (!last.isEmpty()) {
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                status = 206;
            } catch (NumberFormatException e) {
                status = 200;
                start = 0;
                end = size - 1;
            }
            if (status == 206 && (start >= size || start > end)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
        }
        var headers = ex.getResponseHeaders();
        String name = file.getFileName().toString();
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", "application/octet-stream");
        headers.set("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"; filename*=UTF-8''"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        headers.set("Content-MD5", Base64.getEncoder().encodeToString(HexFormat.of().parseHex(hashes(file)[2])));
        long length = end - start + 1;
        if (status == 206) {
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            headers.set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) {
            return;
        }
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } catch (IOException ignored) {
        }
    }

    // ---- Modrinth ----

    private void modrinth(HttpExchange ex, List<String> p, Map<String, String> query) throws IOException {
        // A project is found only by its folder name here, while the Modrinth API accepts either
        // the project id or its slug in this place.
        if (p.size() >= 3 && p.get(0).equals("v2") && p.get(1).equals("project")) {
            Path project = resolve(List.of("modrinth", p.get(2)));
            if (project == null || !Files.isDirectory(project)) {
                sendJson(ex, 404, error("project not found"));
                return;
            }
            if (p.size() == 4 && p.get(3).equals("version")) {
                JsonArray list = new JsonArray();
                for (Path version : sortedVersions(project)) {
                    JsonObject json = modrinthVersion(version, query);
                    if (json != null) {
                        list.add(json);
                    }
                }
                sendJson(ex, 200, list);
                return;
            }
        }
        if (p.size() == 3 && p.get(0).equals("v2") && p.get(1).equals("version")) {
            List<Path> matches = new ArrayList<>();
            for (Path project : children(resolve(List.of("modrinth")))) {
                Path version = project.resolve(p.get(2));
                if (Files.isDirectory(version) && resolve(List.of("modrinth", project.getFileName().toString(), p.get(2))) != null) {
                    matches.add(version);
                }
            }
            if (matches.size() != 1) {
                sendJson(ex, 404, error("version not found"));
                return;
            }
            sendJson(ex, 200, modrinthVersion(matches.get(0), Map.of()));
            return;
        }
        sendJson(ex, 404, error("not found"));
    }

    /** The version, or null when its primary file does not match the query's {@code loaders} and {@code game_versions}. */
    private JsonObject modrinthVersion(Path version, Map<String, String> query) throws IOException {
        List<Path> files = files(version);
        JsonObject mod = files.isEmpty() ? null : fabricModJson(files.get(0));
        List<String> loaders = mod == null ? List.of() : List.of("fabric");
        List<String> gameVersions = gameVersions(mod);
        if (!matches(loaders, queryList(query.get("loaders"))) || !matches(gameVersions, queryList(query.get("game_versions")))) {
            return null;
        }
        String project = version.getParent().getFileName().toString();
        String number = version.getFileName().toString();
        JsonObject json = new JsonObject();
        json.addProperty("id", number);
        json.addProperty("project_id", project);
        json.addProperty("name", number);
        json.addProperty("version_number", number);
        // Every version is given the type "release" here, while the Modrinth API reports
        // "release", "beta" or "alpha" for each version.
        json.addProperty("version_type", "release");
        json.addProperty("date_published", Instant.ofEpochMilli(Files.getLastModifiedTime(version).toMillis()).toString());
        json.add("loaders", GSON.toJsonTree(loaders));
        json.add("game_versions", GSON.toJsonTree(gameVersions));
        json.add("dependencies", modrinthDependencies(version, mod));
        JsonArray fileList = new JsonArray();
        boolean first = true;
        for (Path file : files) {
            String[] h = hashes(file);
            JsonObject entry = new JsonObject();
            entry.addProperty("url", fileUrl(file));
            entry.addProperty("filename", file.getFileName().toString());
            entry.addProperty("size", Files.size(file));
            entry.addProperty("primary", first);
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha1", h[0]);
            hashes.addProperty("sha512", h[1]);
            entry.add("hashes", hashes);
            fileList.add(entry);
            first = false;
        }
        json.add("files", fileList);
        return json;
    }

    /** The {@code depends} of the primary jar's fabric.mod.json that are projects here, at their newest version. */
    private JsonArray modrinthDependencies(Path version, JsonObject mod) throws IOException {
        JsonArray result = new JsonArray();
        JsonElement depends = mod == null ? null : mod.get("depends");
        for (String id : depends != null && depends.isJsonObject() ? depends.getAsJsonObject().keySet() : Set.<String>of()) {
            Path project = resolve(List.of("modrinth", id));
            List<Path> versions = project == null || !Files.isDirectory(project) ? List.of() : sortedVersions(project);
            if (!versions.isEmpty() && !project.equals(version.getParent())) {
                JsonObject dependency = new JsonObject();
                dependency.addProperty("version_id", versions.get(0).getFileName().toString());
                dependency.addProperty("project_id", id);
                // Each dependency is listed as required and pinned to the newest version of that
                // project, while Modrinth dependencies can also be optional, incompatible or
                // embedded, and can name a project with a null version_id.
                dependency.addProperty("dependency_type", "required");
                result.add(dependency);
            }
        }
        return result;
    }

    /** The fabric.mod.json of a jar, or null when the file is no jar holding a readable one. */
    private static JsonObject fabricModJson(Path file) {
        try (ZipFile jar = new ZipFile(file.toFile())) {
            ZipEntry entry = jar.getEntry("fabric.mod.json");
            return entry == null ? null
                    : JsonParser.parseReader(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException notAModJar) {
            return null;
        }
    }

    /** The game versions of {@code depends.minecraft} (a string or an array), with range signs such as ">=" or "~" dropped; "*" names none. */
    private static List<String> gameVersions(JsonObject mod) {
        List<String> versions = new ArrayList<>();
        JsonElement depends = mod == null ? null : mod.get("depends");
        JsonElement minecraft = depends != null && depends.isJsonObject() ? depends.getAsJsonObject().get("minecraft") : null;
        JsonArray ranges = new JsonArray();
        if (minecraft != null && minecraft.isJsonArray()) {
            ranges = minecraft.getAsJsonArray();
        } else if (minecraft != null) {
            ranges.add(minecraft);
        }
        for (JsonElement range : ranges) {
            String version = range.isJsonPrimitive() ? range.getAsString().replaceAll("^[\\s>=<~^]+", "").trim() : "";
            if (!version.isEmpty() && !version.equals("*")) {
                versions.add(version);
            }
        }
        return versions;
    }

    /** True when the file declares no value, the query names none, or one of the query's values is declared (ignoring case). */
    private static boolean matches(List<String> declared, List<String> wanted) {
        return declared.isEmpty() || wanted.isEmpty() || wanted.stream().anyMatch(w -> declared.stream().anyMatch(w::equalsIgnoreCase));
    }

    // ---- CurseForge ----

    private void curseforge(HttpExchange ex, List<String> p, Map<String, String> query) throws IOException {
        if (p.size() >= 4 && p.get(0).equals("v1") && p.get(1).equals("mods") && p.get(3).equals("files")) {
            Path mod = resolve(List.of("curseforge", p.get(2)));
            if (mod == null || !Files.isDirectory(mod)) {
                sendJson(ex, 404, error("mod not found"));
                return;
            }
            if (p.size() == 5) {
                Path fileDir = resolve(List.of("curseforge", p.get(2), p.get(4)));
                JsonObject file = fileDir == null ? null : curseforgeFile(fileDir, Map.of());
                if (file == null) {
                    sendJson(ex, 404, error("file not found"));
                    return;
                }
                JsonObject json = new JsonObject();
                json.add("data", file);
                sendJson(ex, 200, json);
                return;
            }
            if (p.size() == 4) {
                List<Path> dirs = new ArrayList<>(children(mod));
                dirs.sort(Comparator.comparingLong(WebStandIn::numericName).reversed());
                JsonArray data = new JsonArray();
                for (Path dir : dirs) {
                    JsonObject file = curseforgeFile(dir, query);
                    if (file != null) {
                        data.add(file);
                    }
                }
                JsonObject json = new JsonObject();
                // The answer holds only data, with every matching file in one page and no
                // pagination object, unlike the CurseForge API, which pages file lists and returns
                // a pagination object next to data.
                json.add("data", data);
                sendJson(ex, 200, json);
                return;
            }
        }
        sendJson(ex, 404, error("not found"));
    }

    /** The file, or null when there is none or it does not match the query's {@code gameVersion} and {@code modLoaderType}. */
    private JsonObject curseforgeFile(Path dir, Map<String, String> query) throws IOException {
        List<Path> files = files(dir);
        if (files.isEmpty() || numericName(dir) < 0) {
            return null;
        }
        Path file = files.get(0);
        JsonObject mod = fabricModJson(file);
        List<String> gameVersions = gameVersions(mod);
        if (!matches(gameVersions, queryList(query.get("gameVersion")))
                || mod != null && query.get("modLoaderType") != null && !query.get("modLoaderType").equals("4")) {
            return null;
        }
        String[] h = hashes(file);
        // Only the fields set below are filled; CurseForge file objects also carry fields such as
        // releaseType, fileDate and dependencies, which this answer leaves out.
        JsonObject json = new JsonObject();
        json.addProperty("id", numericName(dir));
        json.addProperty("modId", numericName(dir.getParent()));
        json.addProperty("displayName", file.getFileName().toString());
        json.addProperty("fileName", file.getFileName().toString());
        json.addProperty("fileLength", Files.size(file));
        json.addProperty("downloadUrl", fileUrl(file));
        JsonArray hashes = new JsonArray();
        hashes.add(cfHash(h[0], 1));
        hashes.add(cfHash(h[2], 2));
        json.add("hashes", hashes);
        JsonArray versions = GSON.toJsonTree(gameVersions).getAsJsonArray();
        if (mod != null) {
            versions.add("Fabric");
        }
        json.add("gameVersions", versions);
        return json;
    }

    private static JsonObject cfHash(String value, int algo) {
        JsonObject json = new JsonObject();
        json.addProperty("value", value);
        json.addProperty("algo", algo);
        return json;
    }

    // ---- GitHub ----

    private void github(HttpExchange ex, List<String> p, Map<String, String> query) throws IOException {
        if (p.size() == 4 && p.get(0).equals("repos") && p.get(3).equals("releases")) {
            Path repo = resolve(List.of("github", p.get(1), p.get(2)));
            if (repo == null || !Files.isDirectory(repo)) {
                sendJson(ex, 404, error("Not Found"));
                return;
            }
            List<Path> tags = new ArrayList<>(children(repo));
            tags.sort(Comparator.comparingLong(WebStandIn::modified).reversed()
                    .thenComparing(Comparator.comparing((Path t) -> t.getFileName().toString()).reversed()));
            int perPage = Math.max(1, Math.min(100, parseInt(query.get("per_page"), 30)));
            int page = Math.max(1, parseInt(query.get("page"), 1));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(tags.size(), page * perPage); i++) {
                list.add(githubRelease(tags.get(i), p.get(1), p.get(2)));
            }
            sendJson(ex, 200, list);
            return;
        }
        sendJson(ex, 404, error("Not Found"));
    }

    private JsonObject githubRelease(Path tagDir, String owner, String repo) throws IOException {
        String tag = tagDir.getFileName().toString();
        JsonObject json = new JsonObject();
        // The release id is the absolute hash of owner/repo/tag, not an id assigned by GitHub, so
        // it stays the same for the same tag across restarts.
        json.addProperty("id", Math.abs((long) (owner + "/" + repo + "/" + tag).hashCode()));
        json.addProperty("tag_name", tag);
        json.addProperty("name", tag);
        Path notes = tagDir.resolve(NOTES);
        json.addProperty("body", Files.isRegularFile(notes) ? Files.readString(notes, StandardCharsets.UTF_8) : "");
        // Draft and prerelease are fixed at false here, while GitHub reports both for each
        // release.
        json.addProperty("draft", false);
        json.addProperty("prerelease", false);
        json.addProperty("html_url", base() + "/files/github/" + encodePath(List.of(owner, repo, tag)) + "/");
        JsonArray assets = new JsonArray();
        for (Path file : files(tagDir)) {
            if (file.getFileName().toString().equals(NOTES)) {
                continue;
            }
            JsonObject asset = new JsonObject();
            asset.addProperty("id", Math.abs((long) folder.relativize(file).toString().hashCode()));
            asset.addProperty("name", file.getFileName().toString());
            asset.addProperty("size", Files.size(file));
            asset.addProperty("content_type", "application/octet-stream");
            asset.addProperty("digest", "sha256:" + hashes(file)[3]);
            asset.addProperty("browser_download_url", base() + "/redirect/" + encodePath(relativeParts(file)));
            assets.add(asset);
        }
        json.add("assets", assets);
        return json;
    }

    // ---- helpers ----

    /** The path under the served folder, or null when it would leave it. */
    private Path resolve(List<String> parts) {
        Path path = folder;
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("/") || part.contains("\\")) {
                return null;
            }
            path = path.resolve(part);
        }
        Path normalized = path.normalize();
        return normalized.startsWith(folder) ? normalized : null;
    }

    private List<String> relativeParts(Path file) {
        List<String> parts = new ArrayList<>();
        for (Path part : folder.relativize(file)) {
            parts.add(part.toString());
        }
        return parts;
    }

    private String fileUrl(Path file) {
        return base() + "/files/" + encodePath(relativeParts(file));
    }

    private static String encodePath(List<String> parts) {
        List<String> encoded = new ArrayList<>();
        for (String part : parts) {
            encoded.add(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return String.join("/", encoded);
    }

    private static List<Path> children(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(Files::isDirectory).sorted().toList();
        }
    }

    private static List<Path> files(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(Files::isRegularFile).sorted(Comparator.comparing((Path f) -> !f.getFileName().toString().endsWith(".jar"))
                    .thenComparing(f -> f.getFileName().toString())).toList();
        }
    }

    /** Newest published (folder modification time) first, as the real service lists them; ties by version number, highest first. */
    private static List<Path> sortedVersions(Path project) throws IOException {
        List<Path> versions = new ArrayList<>(children(project));
        versions.sort(Comparator.comparingLong(WebStandIn::modified).reversed()
                .thenComparing((a, b) -> compareVersions(b.getFileName().toString(), a.getFileName().toString())));
        return versions;
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("[.\\-+_]");
        String[] right = b.split("[.\\-+_]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String x = i < left.length ? left[i] : "0";
            String y = i < right.length ? right[i] : "0";
            int cmp = x.matches("\\d+") && y.matches("\\d+")
                    ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y))
                    : x.compareToIgnoreCase(y);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static long numericName(Path dir) {
        try {
            return Long.parseLong(dir.getFileName().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    /** sha1, sha512, md5 and sha256 hex of the file, cached by path, size and modification time. */
    private String[] hashes(Path file) throws IOException {
        String key = file + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
        String[] cached = hashCache.get(key);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest[] digests = {MessageDigest.getInstance("SHA-1"), MessageDigest.getInstance("SHA-512"),
                    MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-256")};
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                for (MessageDigest digest : digests) {
                    digest.update(buffer, 0, read);
                }
            }
            String[] result = new String[digests.length];
            for (int i = 0; i < digests.length; i++) {
                result[i] = HexFormat.of().formatHex(digests[i].digest());
            }
            hashCache.put(key, result);
            return result;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A query value as a list: a JSON array of strings ({@code ["fabric"]}) or comma-separated values. */
    private static List<String> queryList(String raw) {
        List<String> list = new ArrayList<>();
        for (String part : raw == null ? new String[0] : raw.replaceAll("[\\[\\]\"]", "").split(",")) {
            if (!part.isBlank()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", "not_found");
        json.addProperty("message", message);
        return json;
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
