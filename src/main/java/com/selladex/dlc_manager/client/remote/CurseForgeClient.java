/*
 * Turns a project id plus a file id or version text into a CurseForgeFile holding the file's name,
 * download URL, size and hashes. fetchFileByIdOrVersion tries a direct file lookup for all-digit
 * input first. If that gives nothing, it lists the project's files, filtered by game version and
 * loader, and picks a match. Both paths share get for the request and toFile for reading the
 * result. Encoding, URI building and sending are handed to ModrinthClient, and the request timeout
 * comes from DlcPathConfig's task timeout.
 */
package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Locale;

/**
 * Looks files up in the CurseForge API v1. The base URL is the system property
 * {@code dlc_manager.curseforgeApi} (default {@code https://api.curseforge.com/v1}); the
 * {@code x-api-key} header is sent only when the system property
 * {@code dlc_manager.curseforgeApiKey} holds a key. Requests are
 * {@code GET <base>/mods/{modId}/files/{fileId}} for a numeric file id and
 * {@code GET <base>/mods/{modId}/files?gameVersion=<mc>&modLoaderType=<n>} (Forge 1, Fabric 4,
 * Quilt 5, NeoForge 6) for a version, which matches a file's {@code displayName} or
 * {@code fileName} exactly (ignoring case), else one containing it; the highest {@code id} wins.
 * A file's {@code data} gives {@code fileName}, {@code downloadUrl}, {@code fileLength} and
 * {@code hashes[]} ({@code value}, {@code algo} 1 = sha1, 2 = md5). A 404 means "not found".
 */
public final class CurseForgeClient {
    private static final String BASE_URL_PROPERTY = "dlc_manager.curseforgeApi";
    private static final String API_KEY_PROPERTY = "dlc_manager.curseforgeApiKey";
    private static final String DEFAULT_BASE_URL = "https://api.curseforge.com/v1";

    private CurseForgeClient() {
    }

    /**
     * Fields stay null when the API omits them; size stays -1 when fileLength is missing or not a
     * number.
     */
    public static final class CurseForgeFile {
        public String url;
        public String fileName;
        public String sha1;
        public String md5;
        public long size = -1L;
    }

    public static CurseForgeFile fetchFileByIdOrVersion(String projectId, String fileIdOrVersion, String mcVersion,
                                                        String loader) throws IOException, InterruptedException {
        // Blank or null input gives null without any network call.
        if (projectId == null || projectId.isBlank() || fileIdOrVersion == null || fileIdOrVersion.isBlank()) {
            return null;
        }
        String mod = ModrinthClient.encodePath(projectId.trim());
        String wanted = fileIdOrVersion.trim();
        // Input such as 4567890 is tried as a file id first. If that lookup yields no data object,
        // the same text is still matched against file names below, so a purely numeric version
        // also works.
        if (wanted.chars().allMatch(Character::isDigit)) {
            JsonObject data = data(get("/mods/" + mod + "/files/" + wanted));
            if (data != null) {
                return toFile(data);
            }
        }
        StringBuilder path = new StringBuilder("/mods/").append(mod).append("/files");
        // sep records whether the query has started: the first parameter gets '?' and later ones
        // '&'. For example, version 1.20.1 with fabric gives
        // /mods/<mod>/files?gameVersion=1.20.1&modLoaderType=4, and fabric alone gives
        // ?modLoaderType=4.
        String sep = "?";
        if (mcVersion != null && !mcVersion.isBlank()) {
            path.append(sep).append("gameVersion=").append(ModrinthClient.encodeQuery(mcVersion.trim()));
            sep = "&";
        }
        int loaderType = loaderType(loader);
        // A null or unknown loader maps to 0, and the filter is then left out rather than sent as
        // 0.
        if (loaderType > 0) {
            path.append(sep).append("modLoaderType=").append(loaderType);
        }
        JsonElement answer = get(path.toString());
        if (answer == null || !answer.isJsonObject()) {
            return null;
        }
        JsonElement list = answer.getAsJsonObject().get("data");
        if (list == null || !list.isJsonArray()) {
            return null;
        }
        JsonObject exact = null;
        JsonObject partial = null;
        // One pass keeps the best exact match and the best partial match separately; a partial
        // match is used only when no exact one exists.
        for (JsonElement element : list.getAsJsonArray()) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject file = element.getAsJsonObject();
            String displayName = text(file, "displayName");
            String fileName = text(file, "fileName");
            // With wanted "1.2", a displayName of "1.2" is an exact match and "MyMod 1.2.3" is a
            // partial one.
            if (wanted.equalsIgnoreCase(displayName) || wanted.equalsIgnoreCase(fileName)) {
                exact = newer(exact, file);
            } else if (contains(displayName, wanted) || contains(fileName, wanted)) {
                partial = newer(partial, file);
            }
        }
        JsonObject chosen = exact != null ? exact : partial;
        return chosen == null ? null : toFile(chosen);
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static JsonObject newer(JsonObject current, JsonObject candidate) {
        if (current == null) {
            return candidate;
        }
        // On equal ids the current file stays, so the earlier file in the list wins a tie.
        return id(candidate) > id(current) ? candidate : current;
    }

    private static long id(JsonObject file) {
        JsonElement id = file.get("id");
        try {
            // A missing, non-primitive or unparsable id counts as 0, so such a file loses to any
            // file with a positive id.
            return id != null && id.isJsonPrimitive() ? id.getAsLong() : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static int loaderType(String loader) {
        if (loader == null) {
            return 0;
        }
        return switch (loader.trim().toLowerCase(Locale.ROOT)) {
            case "forge" -> 1;
            case "fabric" -> 4;
            case "quilt" -> 5;
            case "neoforge" -> 6;
            default -> 0;
        };
    }

    private static CurseForgeFile toFile(JsonObject data) {
        CurseForgeFile file = new CurseForgeFile();
        file.fileName = text(data, "fileName");
        file.url = text(data, "downloadUrl");
        JsonElement length = data.get("fileLength");
        // Only a numeric fileLength is taken; a string value leaves size at -1.
        if (length != null && length.isJsonPrimitive() && length.getAsJsonPrimitive().isNumber()) {
            file.size = length.getAsLong();
        }
        JsonElement hashes = data.get("hashes");
        if (hashes != null && hashes.isJsonArray()) {
            for (JsonElement element : hashes.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject hash = element.getAsJsonObject();
                String value = text(hash, "value");
                String algo = text(hash, "algo");
                // algo is compared as text, since text() turns the number 1 into "1". The first
                // hash of each algorithm is kept, and hashes with other algo values are ignored.
                if ("1".equals(algo) && file.sha1 == null) {
                    file.sha1 = value;
                } else if ("2".equals(algo) && file.md5 == null) {
                    file.md5 = value;
                }
            }
        }
        return file;
    }

    private static JsonObject data(JsonElement answer) {
        if (answer == null || !answer.isJsonObject()) {
            return null;
        }
        JsonElement data = answer.getAsJsonObject().get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
    }

    private static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Absent keys, JSON null, arrays and objects give null; numbers come back in their string
        // form.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static JsonElement get(String path) throws IOException, InterruptedException {
        // Math.max keeps the timeout at 1 ms or more, because HttpRequest rejects a zero or
        // negative Duration when the configured timeout is 0 or less.
        HttpRequest.Builder request = HttpRequest.newBuilder(ModrinthClient.uri(DlcDownloadUtil.baseUrl(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path))
                .timeout(Duration.ofMillis(Math.max(1, DlcPathConfig.getTaskTimeoutMs())))
                .header("User-Agent", "DLC-Manager")
                .header("Accept", "application/json")
                .GET();
        // The key is read again on every request, so a change to the property applies to the next
        // call.
        String key = System.getProperty(API_KEY_PROPERTY);
        if (key != null && !key.isBlank()) {
            request.header("x-api-key", key.trim());
        }
        return ModrinthClient.send(request.build(), "curseforge");
    }
}
