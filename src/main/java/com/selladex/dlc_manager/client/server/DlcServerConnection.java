package com.selladex.dlc_manager.client.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Client of a DLC server (the mod's own protocol). Every call opens one TCP connection to
 * {@code entry.host:entry.port}, writes one line of JSON and reads one line of JSON back; the
 * timeout applies to the connect and to each read. The request is
 * {@code {"op": <operation>, "password": <entry.password>, ...arguments}}; the reply is
 * {@code {"result": <value>}} or {@code {"error": <message>}}, and an error arrives here as an
 * IOException carrying that message. Paths are relative to the server's game folder with '/';
 * file contents travel as base64. Operations and arguments (result in brackets):
 * <ul>
 * <li>{@code info} player?, uuid? [DlcServerInfo]; {@code apply} changes [{id, enabled}]
 *     [{ok, requiresRestart}]; {@code restart} [true]</li>
 * <li>{@code files.list} path [[{name, dir, size}]]; {@code files.upload} path, data [true];
 *     {@code files.download} path [{dir, data}: a folder comes as a zip]; {@code files.delete} path [true]</li>
 * <li>{@code push.hashes} paths [{path: sha-1 hex} of the files the server has];
 *     {@code push} delete [paths], files [{path, data}], mode, player?, uuid? [files written]</li>
 * <li>{@code update.state} [DlcServerUpdateState]; {@code update.apply} baseOld, dlcOld, baseNew,
 *     dlcNew [{ok}]; {@code update.rollback} target [{ok}]; {@code update.import} name, data [true]</li>
 * <li>{@code required.list} [[DlcServerRequiredItem]]; {@code required.start} ids and
 *     {@code required.status} [DlcServerRequiredStatus]; {@code required.uninstall} ids [true]</li>
 * <li>{@code remote.missing} [[DlcServerRemoteItem]]; {@code remote.start} keys (empty = all) and
 *     {@code remote.status} [DlcServerRemoteStatus]</li>
 * <li>{@code rcon.info} [DlcServerRconInfo]; {@code config.get} [config JSON]; {@code config.save} config [true]</li>
 * </ul>
 * In "diff" push mode the client first asks for the server's hashes and sends only files that differ.
 */
public final class DlcServerConnection {
    /**
     * Gson instances are thread-safe, so one is shared by every call.
     */
    private static final Gson GSON = new Gson();

    /**
     * Filled by Gson from the apply result; a field missing from the reply stays false.
     */
    public static class ApplyResponse {
        public boolean ok;
        public boolean requiresRestart;
    }

    public static class UpdateResponse {
        public boolean ok;
    }

    private DlcServerConnection() {
    }

    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "info", new JsonObject()), DlcServerInfo.class);
    }

    /**
     * addProperty with null stores JSON null, and default Gson output drops null members, so a
     * null player or uuid is not sent at all.
     */
    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("player", playerName);
        args.addProperty("uuid", playerUuid);
        return GSON.fromJson(call(entry, timeoutMs, "info", args), DlcServerInfo.class);
    }

    /**
     * Only id and enabled are sent. An empty list still makes a request.
     */
    public static ApplyResponse applyChangesWithResponse(DlcServerEntry entry, int timeoutMs, List<DlcServerItem> changes) throws IOException {
        JsonArray list = new JsonArray();
        for (DlcServerItem item : changes) {
            JsonObject change = new JsonObject();
            change.addProperty("id", item.id);
            change.addProperty("enabled", item.enabled);
            list.add(change);
        }
        JsonObject args = new JsonObject();
        args.add("changes", list);
        return GSON.fromJson(call(entry, timeoutMs, "apply", args), ApplyResponse.class);
    }

    /**
     * The result is ignored; this returns once the server has answered without an error.
     */
    public static void restartServer(DlcServerEntry entry, int timeoutMs) throws IOException {
        call(entry, timeoutMs, "restart", new JsonObject());
    }

    public static List<DlcServerFileEntry> listFiles(DlcServerEntry entry, int timeoutMs, String path) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "files.list", pathArgs(path)), new TypeToken<List<DlcServerFileEntry>>() { }.getType());
    }

    /**
     * The whole file is read into memory, and base64 adds a third, all in one JSON line: a 3 MB
     * file becomes a 4 MB string.
     */
    public static boolean uploadFile(DlcServerEntry entry, int timeoutMs, String remotePath, Path localFile) throws IOException {
        JsonObject args = pathArgs(remotePath);
        args.addProperty("data", Base64.getEncoder().encodeToString(Files.readAllBytes(localFile)));
        call(entry, timeoutMs, "files.upload", args);
        return true;
    }

    public static boolean downloadFile(DlcServerEntry entry, int timeoutMs, String remotePath, Path target) throws IOException {
        JsonObject result = call(entry, timeoutMs, "files.download", pathArgs(remotePath)).getAsJsonObject();
        // For a folder these bytes are a zip, written to target as is, not unpacked.
        byte[] data = Base64.getDecoder().decode(result.get("data").getAsString());
        // target may be relative, so its parent is taken from the absolute form; the existing
        // target is overwritten.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(target, data);
        return true;
    }

    public static boolean deleteFile(DlcServerEntry entry, int timeoutMs, String remotePath) throws IOException {
        call(entry, timeoutMs, "files.delete", pathArgs(remotePath));
        return true;
    }

    /**
     * Sends files of the local game folder to the same paths on the server. A path naming a folder
     * sends every file under it. {@code deletePaths} (their strings) are removed on the server first.
     * Mode "overwrite" sends every file; "diff" sends only files the server lacks or holds with other content.
     */
    public static boolean push(DlcServerEntry entry, int timeoutMs, List<?> deletePaths, List<String> paths, String mode,
                               String playerName, String playerUuid) throws IOException {
        // Normalised, so the startsWith check below compares paths of the same form.
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Map<String, Path> files = new LinkedHashMap<>();
        for (String path : paths) {
            // normalize folds "..", so "../x" lands outside and fails the check; an absolute path
            // resolves to itself and passes only if it lies inside the game folder.
            Path local = gameDir.resolve(path).normalize();
            // Rejecting the game folder itself keeps "" or "." from sending the whole folder.
            if (!local.startsWith(gameDir) || local.equals(gameDir) || !Files.exists(local)) {
                throw new IOException("Not a file in the game folder: " + path);
            }
            // The walk includes its start, so a plain file yields just itself; try-with-resources
            // closes the stream.
            try (Stream<Path> walk = Files.walk(local)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    // Keys use '/' on every OS to match server paths. The LinkedHashMap keeps
                    // order and folds a file reached through overlapping paths into one entry.
                    files.put(gameDir.relativize(file).toString().replace('\\', '/'), file);
                }
            }
        }
        // With nothing to send, the hash round trip is skipped.
        if ("diff".equals(mode) && !files.isEmpty()) {
            JsonObject args = new JsonObject();
            args.add("paths", GSON.toJsonTree(new ArrayList<>(files.keySet())));
            JsonObject remote = call(entry, timeoutMs, "push.hashes", args).getAsJsonObject();
            for (Iterator<Map.Entry<String, Path>> it = files.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Path> file = it.next();
                // A file is dropped only when the server's hash equals the local lower-case hex
                // SHA-1, compared case-sensitively; a missing or different hash keeps it.
                if (remote.has(file.getKey()) && remote.get(file.getKey()).getAsString().equals(sha1(file.getValue()))) {
                    it.remove();
                }
            }
        }
        JsonArray deletes = new JsonArray();
        // String.valueOf accepts strings or Path objects alike; a null element becomes the text
        // "null".
        for (Object path : deletePaths) {
            deletes.add(String.valueOf(path));
        }
        // Nothing to delete or send: no push connection is opened, and the result is still true.
        if (files.isEmpty() && deletes.isEmpty()) {
            return true;
        }
        // All contents are read and encoded in memory before the single push request.
        JsonArray sent = new JsonArray();
        for (Map.Entry<String, Path> file : files.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("path", file.getKey());
            item.addProperty("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.getValue())));
            sent.add(item);
        }
        JsonObject args = new JsonObject();
        args.add("delete", deletes);
        args.add("files", sent);
        args.addProperty("mode", mode);
        args.addProperty("player", playerName);
        args.addProperty("uuid", playerUuid);
        call(entry, timeoutMs, "push", args);
        return true;
    }

    /**
     * Same push without player and uuid, which are then left out of the request.
     */
    public static boolean push(DlcServerEntry entry, int timeoutMs, List<?> deletePaths, List<String> paths, String mode) throws IOException {
        return push(entry, timeoutMs, deletePaths, paths, mode, null, null);
    }

    public static DlcServerUpdateState fetchUpdateState(DlcServerEntry entry, int timeoutMs) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "update.state", new JsonObject()), DlcServerUpdateState.class);
    }

    public static UpdateResponse applyUpdate(DlcServerEntry entry, int timeoutMs, String baseOld, String dlcOld, String baseNew, String dlcNew) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("baseOld", baseOld);
        args.addProperty("dlcOld", dlcOld);
        args.addProperty("baseNew", baseNew);
        args.addProperty("dlcNew", dlcNew);
        return GSON.fromJson(call(entry, timeoutMs, "update.apply", args), UpdateResponse.class);
    }

    public static UpdateResponse rollbackUpdate(DlcServerEntry entry, int timeoutMs, String targetVersion) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("target", targetVersion);
        return GSON.fromJson(call(entry, timeoutMs, "update.rollback", args), UpdateResponse.class);
    }

    public static boolean importUpdatePackage(DlcServerEntry entry, int timeoutMs, Path zip) throws IOException {
        JsonObject args = new JsonObject();
        // Only the file name is sent, not the local folder.
        args.addProperty("name", zip.getFileName().toString());
        args.addProperty("data", Base64.getEncoder().encodeToString(Files.readAllBytes(zip)));
        call(entry, timeoutMs, "update.import", args);
        return true;
    }

    public static List<DlcServerRequiredItem> fetchRequiredList(DlcServerEntry entry, int timeoutMs) throws IOException {
        List<DlcServerRequiredItem> items = GSON.fromJson(call(entry, timeoutMs, "required.list", new JsonObject()),
                new TypeToken<List<DlcServerRequiredItem>>() { }.getType());
        // An explicit "dependencies": null in the reply overrides the field's initial empty list,
        // so it is put back here to keep the never-null rule.
        for (DlcServerRequiredItem item : items) {
            if (item.dependencies == null) {
                item.dependencies = new ArrayList<>();
            }
        }
        return items;
    }

    public static DlcServerRequiredStatus startRequiredDownload(DlcServerEntry entry, int timeoutMs, List<String> ids) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "required.start", listArgs("ids", ids)), DlcServerRequiredStatus.class);
    }

    public static DlcServerRequiredStatus fetchRequiredDownloadStatus(DlcServerEntry entry, int timeoutMs) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "required.status", new JsonObject()), DlcServerRequiredStatus.class);
    }

    public static void uninstallRequired(DlcServerEntry entry, int timeoutMs, List<String> ids) throws IOException {
        call(entry, timeoutMs, "required.uninstall", listArgs("ids", ids));
    }

    public static List<DlcServerRemoteItem> fetchRemoteMissingList(DlcServerEntry entry, int timeoutMs) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "remote.missing", new JsonObject()), new TypeToken<List<DlcServerRemoteItem>>() { }.getType());
    }

    /**
     * An empty or null keys list starts every missing item.
     */
    public static DlcServerRemoteStatus startRemoteDownload(DlcServerEntry entry, int timeoutMs, List<String> keys) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "remote.start", listArgs("keys", keys)), DlcServerRemoteStatus.class);
    }

    public static DlcServerRemoteStatus fetchRemoteDownloadStatus(DlcServerEntry entry, int timeoutMs) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "remote.status", new JsonObject()), DlcServerRemoteStatus.class);
    }

    public static DlcServerRconInfo fetchRconInfo(DlcServerEntry entry, int timeoutMs) throws IOException {
        return GSON.fromJson(call(entry, timeoutMs, "rcon.info", new JsonObject()), DlcServerRconInfo.class);
    }

    public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs) throws IOException {
        return call(entry, timeoutMs, "config.get", new JsonObject()).getAsJsonObject();
    }

    public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject config) throws IOException {
        JsonObject args = new JsonObject();
        args.add("config", config);
        call(entry, timeoutMs, "config.save", args);
        return true;
    }

    private static JsonObject pathArgs(String path) {
        JsonObject args = new JsonObject();
        // A null path is sent as "".
        args.addProperty("path", path == null ? "" : path);
        return args;
    }

    private static JsonObject listArgs(String name, List<String> values) {
        JsonObject args = new JsonObject();
        // A null list is sent as [], which remote.start reads as "all".
        args.add(name, GSON.toJsonTree(values == null ? List.of() : values));
        return args;
    }

    /**
     * Reads the whole file into memory; gives 40 lower-case hex characters.
     */
    private static String sha1(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds op and password to the caller's args object, overwriting any members of those names.
     */
    private static JsonElement call(DlcServerEntry entry, int timeoutMs, String op, JsonObject args) throws IOException {
        if (entry == null || entry.host == null || entry.host.isBlank()) {
            throw new IOException("No server address");
        }
        args.addProperty("op", op);
        // The password member is always present, "" when none is saved.
        args.addProperty("password", entry.password == null ? "" : entry.password);
        // Brackets are stripped as in getKey, so "[::1]" and "::1" reach the same address.
        String host = entry.host.trim();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try (Socket socket = new Socket()) {
            // timeoutMs bounds the connect and, through setSoTimeout, each read, not the whole
            // exchange; 0 waits without limit.
            socket.connect(new InetSocketAddress(host, entry.port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            // The newline ends the request. Compact Gson output escapes newlines inside strings,
            // so the JSON stays on one line.
            out.write((GSON.toJson(args) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The reply must also be one line; anything after the first line is ignored.
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) {
                throw new IOException("The server closed the connection without an answer");
            }
            // A reply that is not a JSON object throws a runtime exception, caught below.
            JsonObject reply = JsonParser.parseString(line).getAsJsonObject();
            // error is checked first, so a reply holding both error and result counts as an error.
            if (reply.has("error")) {
                throw new IOException(reply.get("error").getAsString());
            }
            if (!reply.has("result")) {
                throw new IOException("The server answered without a result");
            }
            return reply.get("result");
        } catch (RuntimeException e) {
            throw new IOException("DLC server request failed: " + e.getMessage(), e);
        }
    }
}
