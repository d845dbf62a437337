// Stand-in for the server side of the mod's DLC-server protocol (the remote end of DlcServerConnection), for trying the server manager outside a game server.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.client.server.DlcServerUpdateState;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves one game folder over the protocol written down in {@link DlcServerConnection} (one JSON
 * line each way per TCP connection, on 127.0.0.1 only). The folder is the game directory of the
 * mod's own classes while they work for a request (the system property {@code dlc.gameDir} is set
 * to it for that time, under a JVM-wide lock): its {@code config/dlc_manager.json} settings, DLC roots,
 * update folder, required and remote definitions. Items are scanned and applied by the core,
 * updates go through DlcUpdateService, required and remote entries come from their managers and
 * are fetched from their sources in priority order (direct URLs, Modrinth, CurseForge through the
 * mod's clients, whose base URLs follow the {@code dlc_manager.*Api} properties). Files, pushes
 * and the file manager stay inside the folder; RCON settings come from its {@code server.properties}. Every request must carry the password
 * given at start, or the config's serverPassword when none was given; the settings are re-read
 * on every request. "restart" answers, then forgets the download jobs and listens again on the
 * same port.
 * Start: {@code DlcServerStandIn <folder> [port] [password]} (port and password default to the
 * folder's config).
 */
public final class DlcServerStandIn {
    private static final Gson GSON = new Gson();
    private static final Object GAME_DIR_LOCK = new Object();
    private final Path folder;
    private final String password;
    private final int port;
    private volatile ServerSocket serverSocket;
    private volatile boolean closed;
    private volatile boolean restartRequested;
    private volatile RequiredJob requiredJob;
    private volatile RemoteJob remoteJob;

    private DlcServerStandIn(Path folder, int port, String password) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.password = password;
        Files.createDirectories(this.folder);
        inFolder(() -> {
            DlcPathConfig.load();
            return null;
        });
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = serverSocket.getLocalPort();
        listen(serverSocket);
    }

    /**
     * Runs work with {@code dlc.gameDir} (the game directory of the mod's classes) set to this
     * folder, one piece of work at a time in the JVM, and gives the previous value back after
     * (re-reading its settings, which the work replaced in the shared DlcPathConfig).
     */
    private <T> T inFolder(Work<T> work) throws IOException {
        synchronized (GAME_DIR_LOCK) {
            String previous = System.getProperty("dlc.gameDir");
            System.setProperty("dlc.gameDir", folder.toString());
            try {
                return work.run();
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            } finally {
                if (previous == null) {
                    System.clearProperty("dlc.gameDir");
                } else {
                    System.setProperty("dlc.gameDir", previous);
                }
                DlcPathConfig.load();
            }
        }
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    private interface PathFor {
        Path get(String fileName) throws IOException;
    }

    public static DlcServerStandIn start(Path folder, int port, String password) throws IOException {
        return new DlcServerStandIn(folder, port, password);
    }

    public int port() {
        return port;
    }

    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DlcServerStandIn <folder> [port] [password]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        System.setProperty("dlc.gameDir", folder.toString());
        DlcPathConfig.load();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DlcPathConfig.getServerPort();
        DlcServerStandIn server = start(folder, port, args.length > 2 ? args[2] : null);
        System.out.println("[dlc-standin] serving " + folder + " on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    private void listen(ServerSocket socket) {
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    if (socket.isClosed()) {
                        client.close();
                        return;
                    }
                    Thread worker = new Thread(() -> serve(client), "dlc-standin-client");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "dlc-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket client) {
        try (client) {
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
            JsonObject reply = new JsonObject();
            try {
                reply.add("result", handle(JsonParser.parseString(line == null ? "" : line).getAsJsonObject()));
            } catch (Exception e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                reply = new JsonObject();
                reply.addProperty("error", message);
            }
            OutputStream out = client.getOutputStream();
            out.write((GSON.toJson(reply) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.err.println("[dlc-standin] connection failed: " + e);
        }
        if (restartRequested) {
            restartRequested = false;
            restart();
        }
    }

    private synchronized void restart() {
        try {
            serverSocket.close();
            requiredJob = null;
            remoteJob = null;
            if (!closed) {
                // The old socket is only released once its accept thread has woken up, so the
                // port may still be taken for a moment.
                for (int tries = 1; ; tries++) {
                    try {
                        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                        break;
                    } catch (java.net.BindException e) {
                        if (tries == 100) {
                            throw e;
                        }
                        LockSupport.parkNanos(20_000_000L);
                    }
                }
                listen(serverSocket);
                System.out.println("[dlc-standin] restarted on 127.0.0.1:" + port);
            }
        } catch (IOException e) {
            System.err.println("[dlc-standin] restart failed: " + e);
        }
    }

    private JsonElement handle(JsonObject request) throws IOException {
        String op = text(request, "op");
        if ("required.status".equals(op) || "remote.status".equals(op)) {
            checkPassword(request, password != null ? password : inFolder(DlcPathConfig::getServerPassword));
            return status("required.status".equals(op) ? requiredJob : remoteJob);
        }
        return inFolder(() -> {
            DlcPathConfig.load();
            checkPassword(request, password != null ? password : DlcPathConfig.getServerPassword());
            return switch (op) {
                case "info" -> info(text(request, "player"), text(request, "uuid"));
                case "apply" -> apply(request.getAsJsonArray("changes"));
                case "restart" -> {
                    restartRequested = true;
                    yield GSON.toJsonTree(true);
                }
                case "files.list" -> listFiles(text(request, "path"));
                case "files.upload" -> {
                    Path target = inside(text(request, "path"));
                    if (target.equals(folder) || Files.isDirectory(target)) {
                        throw new IllegalArgumentException("Not a file path: " + text(request, "path"));
                    }
                    write(target, Base64.getDecoder().decode(text(request, "data")));
                    yield GSON.toJsonTree(true);
                }
                case "files.download" -> download(text(request, "path"));
                case "files.delete" -> {
                    Path target = inside(text(request, "path"));
                    if (target.equals(folder) || !Files.exists(target)) {
                        throw new IllegalArgumentException("Nothing to delete at " + text(request, "path"));
                    }
                    deleteTree(target);
                    yield GSON.toJsonTree(true);
                }
                case "push.hashes" -> hashes(request.getAsJsonArray("paths"));
                case "push" -> push(request);
                case "update.state" -> GSON.toJsonTree(updateState());
                case "update.apply" -> updateResponse(applyUpdate(text(request, "baseOld"), text(request, "dlcOld"),
                        text(request, "baseNew"), text(request, "dlcNew")));
                case "update.rollback" -> updateResponse(DlcUpdateService.rollbackTo(text(request, "target")).isSuccess());
                case "update.import" -> importUpdate(text(request, "name"), Base64.getDecoder().decode(text(request, "data")));
                case "required.list" -> GSON.toJsonTree(requiredList());
                case "required.start" -> startRequired(strings(request.getAsJsonArray("ids")));
                case "required.uninstall" -> uninstallRequired(strings(request.getAsJsonArray("ids")));
                case "remote.missing" -> GSON.toJsonTree(remoteMissing());
                case "remote.start" -> startRemote(strings(request.getAsJsonArray("keys")));
                case "rcon.info" -> GSON.toJsonTree(rconInfo());
                case "config.get" -> DlcPathConfig.toJson();
                case "config.save" -> {
                    DlcPathConfig.applyJson(request.getAsJsonObject("config"));
                    DlcPathConfig.save();
                    yield GSON.toJsonTree(true);
                }
                default -> throw new IllegalArgumentException("Unknown operation: " + op);
            };
        });
    }

    private static void checkPassword(JsonObject request, String expected) {
        if (!(expected == null ? "" : expected).equals(text(request, "password"))) {
            throw new IllegalArgumentException("Wrong password");
        }
    }

    // ---- DLC items

    private List<DlcItem> scanAll() {
        List<DlcItem> all = new ArrayList<>();
        new DlcScanner().scan().values().forEach(all::addAll);
        return all;
    }

    private JsonElement info(String player, String uuid) {
        if (player != null) {
            System.out.println("[dlc-standin] info for " + player + " (" + uuid + ")");
        }
        DlcServerInfo info = new DlcServerInfo();
        info.items = new ArrayList<>();
        for (DlcItem item : scanAll()) {
            if (!item.isHidden()) {
                info.items.add(toServerItem(item));
            }
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPaths.dlcRoot());
        info.baseVersion = version.getBase();
        info.dlcVersion = version.getDlc();
        info.remoteMissing = DlcRemoteManager.collectMissing().size();
        info.requiredMissing = DlcRequiredManager.collectMissingOrApply().size();
        info.hasRequired = DlcRequiredManager.loadAllEntries().stream().anyMatch(DlcRequiredEntry::isInList);
        return GSON.toJsonTree(info);
    }

    private DlcServerItem toServerItem(DlcItem item) {
        DlcServerItem out = new DlcServerItem();
        out.id = item.getId();
        out.enabled = item.isEnabled();
        out.type = item.getType().name();
        out.name = item.getName();
        out.displayNames = item.getDisplayNames();
        out.tips = item.getTooltips();
        out.identifier = item.getIdentifier();
        out.dependencies = item.getDependencies();
        out.conflicts = item.getConflicts();
        out.alarm = item.isAlarm();
        out.path = "";
        Path parent = item.getSourcePath().toAbsolutePath().normalize().getParent();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            if (parent != null && parent.startsWith(root)) {
                out.path = root.relativize(parent).toString().replace('\\', '/');
                break;
            }
        }
        return out;
    }

    /**
     * Sets each listed item to the wanted state and applies all items. A restart is asked for when
     * a mod or config-type item changed; ok means a rescan shows every change in place.
     */
    private JsonElement apply(JsonArray changes) {
        List<DlcItem> all = scanAll();
        Map<String, DlcItem> byId = new LinkedHashMap<>();
        all.forEach(item -> byId.put(item.getId(), item));
        Map<String, Boolean> wanted = new LinkedHashMap<>();
        DlcServerConnection.ApplyResponse response = new DlcServerConnection.ApplyResponse();
        for (JsonElement element : changes) {
            JsonObject change = element.getAsJsonObject();
            DlcItem item = byId.get(text(change, "id"));
            if (item == null) {
                throw new IllegalArgumentException("Unknown DLC item: " + text(change, "id"));
            }
            boolean enabled = change.get("enabled").getAsBoolean();
            if (item.isEnabled() != enabled && (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item))) {
                response.requiresRestart = true;
            }
            item.setEnabled(enabled);
            wanted.put(item.getId(), enabled);
        }
        DlcApplier.apply(all, ApplyMode.RESTART_ONLY);
        response.ok = true;
        for (DlcItem item : scanAll()) {
            Boolean want = wanted.get(item.getId());
            if (want != null && want != item.isEnabled()) {
                response.ok = false;
            }
        }
        return GSON.toJsonTree(response);
    }

    // ---- files and pushes

    private Path inside(String relative) {
        String text = relative == null ? "" : relative.replace('\\', '/').replaceFirst("^/+", "");
        Path path = folder.resolve(text).normalize();
        if (!path.startsWith(folder)) {
            throw new IllegalArgumentException("Outside the server folder: " + relative);
        }
        return path;
    }

    private JsonElement listFiles(String relative) throws IOException {
        Path dir = inside(relative);
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Not a folder: " + relative);
        }
        List<DlcServerFileEntry> entries = new ArrayList<>();
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                DlcServerFileEntry entry = new DlcServerFileEntry();
                entry.name = child.getFileName().toString();
                entry.dir = Files.isDirectory(child);
                entry.size = entry.dir ? 0 : Files.size(child);
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparing((DlcServerFileEntry e) -> !e.dir).thenComparing(e -> e.name.toLowerCase(Locale.ROOT)));
        return GSON.toJsonTree(entries);
    }

    /** A file comes as it is, a folder as a zip of its contents. */
    private JsonElement download(String relative) throws IOException {
        Path source = inside(relative);
        if (!Files.exists(source)) {
            throw new IllegalArgumentException("No such file: " + relative);
        }
        JsonObject result = new JsonObject();
        boolean dir = Files.isDirectory(source);
        result.addProperty("dir", dir);
        byte[] data;
        if (dir) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(source)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            data = bytes.toByteArray();
        } else {
            data = Files.readAllBytes(source);
        }
        result.addProperty("data", Base64.getEncoder().encodeToString(data));
        return result;
    }

    private JsonElement hashes(JsonArray paths) throws Exception {
        JsonObject result = new JsonObject();
        for (String path : strings(paths)) {
            Path file = inside(path);
            if (Files.isRegularFile(file)) {
                result.addProperty(path, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))));
            }
        }
        return result;
    }

    private JsonElement push(JsonObject request) throws IOException {
        int deleted = 0;
        for (String path : strings(request.getAsJsonArray("delete"))) {
            Path target = inside(path);
            if (!target.equals(folder) && Files.exists(target)) {
                deleteTree(target);
                deleted++;
            }
        }
        int written = 0;
        for (JsonElement element : request.getAsJsonArray("files")) {
            JsonObject file = element.getAsJsonObject();
            Path target = inside(text(file, "path"));
            if (target.equals(folder) || Files.isDirectory(target)) {
                throw new IllegalArgumentException("Not a file path: " + text(file, "path"));
            }
            write(target, Base64.getDecoder().decode(text(file, "data")));
            written++;
        }
        System.out.println("[dlc-standin] push (" + text(request, "mode") + ") by " + text(request, "player")
                + ": " + written + " file(s) written, " + deleted + " removed");
        return GSON.toJsonTree(written);
    }

    private static void write(Path target, byte[] data) throws IOException {
        Files.createDirectories(target.getParent());
        Files.write(target, data);
    }

    private static void deleteTree(Path target) throws IOException {
        try (Stream<Path> walk = Files.walk(target)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    // ---- updates

    private DlcServerUpdateState updateState() {
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot());
        DlcServerUpdateState state = new DlcServerUpdateState();
        state.baseVersion = snapshot.baseVersion;
        state.dlcVersion = snapshot.currentVersion;
        state.rollbackFrom = snapshot.rollbackFrom;
        state.updateGithubRepo = DlcPathConfig.getUpdateGithubRepoUrl();
        state.modpackUrl = DlcPathConfig.getModpackUrl();
        state.history = snapshot.history;
        state.updates = new ArrayList<>();
        List<DlcUpdatePackage> pending = snapshot.updateCheck == null ? null : snapshot.updateCheck.getUpdates();
        if (pending != null) {
            for (DlcUpdatePackage pkg : pending) {
                state.updates.add(pkg.toMeta());
            }
        }
        return state;
    }

    private boolean applyUpdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (chain == null || chain.isEmpty()) {
            throw new IllegalArgumentException("No update packages lead from " + dlcOld + " to " + dlcNew);
        }
        DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
        if (result.isMissing()) {
            throw new IllegalArgumentException("Missing paths: " + String.join(", ", result.getMissingPaths()));
        }
        return result.isSuccess();
    }

    private static JsonElement updateResponse(boolean ok) {
        DlcServerConnection.UpdateResponse response = new DlcServerConnection.UpdateResponse();
        response.ok = ok;
        return GSON.toJsonTree(response);
    }

    /** Checks the zip under its own name in a scratch folder, then imports it into the update folder. */
    private JsonElement importUpdate(String name, byte[] data) throws IOException {
        String fileName = DlcDownloadUtil.sanitizeFileName(name);
        if (fileName == null) {
            throw new IllegalArgumentException("Bad package name: " + name);
        }
        Path scratch = Files.createTempDirectory("dlc-standin-import");
        try {
            Path zip = scratch.resolve(fileName);
            Files.write(zip, data);
            DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zip);
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                    || !DlcUpdateService.isImportPackageValid(zip)) {
                throw new IllegalArgumentException("Not a valid update package: " + fileName);
            }
            if (!DlcUpdateService.importUpdatePackage(zip)) {
                throw new IllegalArgumentException("The server has no DLC root");
            }
            return GSON.toJsonTree(true);
        } finally {
            deleteTree(scratch);
        }
    }

    // ---- required entries

    private static Map<String, DlcRequiredEntry> requiredIndex() {
        Map<String, DlcRequiredEntry> index = new LinkedHashMap<>();
        for (DlcRequiredEntry entry : DlcRequiredManager.loadAllEntries()) {
            if (entry.getIdentifier() != null) {
                index.putIfAbsent(entry.getIdentifier(), entry);
            }
        }
        return index;
    }

    /** The artifact's file name: the declared or resolved one, else the first {@code <baseName>.*} beside the definition. */
    private static String requiredFileName(DlcRequiredEntry entry) {
        for (String name : new String[]{entry.getRequiredFileName(), entry.getResolvedFileName()}) {
            if (name != null && !name.isBlank() && !Json5Util.isJsonLikeName(name)) {
                return name;
            }
        }
        if (entry.getRequiredDir() != null && entry.getBaseName() != null && Files.isDirectory(entry.getRequiredDir())) {
            try (Stream<Path> files = Files.list(entry.getRequiredDir())) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    if (name.startsWith(entry.getBaseName() + ".") && !file.equals(entry.getConfigPath())
                            && !Json5Util.isJsonLikeName(name)) {
                        return name;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private static Path targetFile(Path target, String fileName) {
        String name = target.getFileName() == null ? "" : target.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return target;
        }
        return fileName == null ? null : target.resolve(fileName);
    }

    private static boolean isApplied(DlcRequiredEntry entry, String fileName) {
        for (Path target : entry.resolveAppliedTargets()) {
            Path file = targetFile(target, fileName);
            if (file == null || !Files.exists(file)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasFile(DlcRequiredEntry entry, String fileName) {
        Path file = fileName == null ? null : entry.resolveRequiredPath(fileName);
        return file != null && Files.isRegularFile(file);
    }

    private List<DlcServerRequiredItem> requiredList() {
        List<DlcServerRequiredItem> items = new ArrayList<>();
        List<String> wanted = DlcRequiredManager.collectMissingOrApply().stream().map(DlcRequiredEntry::getIdentifier).toList();
        for (DlcRequiredEntry entry : DlcRequiredManager.loadAllEntries()) {
            String fileName = requiredFileName(entry);
            DlcServerRequiredItem item = new DlcServerRequiredItem();
            item.id = entry.getIdentifier();
            item.name = entry.resolveDisplayName();
            item.tips = entry.getTips();
            item.inList = entry.isInList();
            item.hidden = entry.isHidden();
            item.hasFile = hasFile(entry, fileName);
            item.applied = item.hasFile && isApplied(entry, fileName) || entry.resolveAppliedTargets().isEmpty();
            item.needsApply = item.hasFile && !item.applied && wanted.contains(item.id);
            for (DlcRequiredDependency dependency : entry.getDependencies()) {
                if (dependency != null && dependency.getIdentifier() != null && !dependency.getIdentifier().isBlank()) {
                    item.dependencies.add(dependency.getIdentifier());
                }
            }
            items.add(item);
        }
        return items;
    }

    private JsonElement startRequired(List<String> ids) {
        if (requiredJob != null && !requiredJob.status.finished) {
            throw new IllegalStateException("A required download is already running");
        }
        Map<String, DlcRequiredEntry> index = requiredIndex();
        List<DlcRequiredEntry> entries = new ArrayList<>();
        for (String id : ids) {
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                throw new IllegalArgumentException("Unknown required entry: " + id);
            }
            entries.add(entry);
        }
        requiredJob = new RequiredJob(entries);
        Thread thread = new Thread(requiredJob, "dlc-standin-required");
        thread.setDaemon(true);
        thread.start();
        return status(requiredJob);
    }

    /** Removes the applied copies of each entry and records that the user removed it. */
    private JsonElement uninstallRequired(List<String> ids) throws IOException {
        Map<String, DlcRequiredEntry> index = requiredIndex();
        for (String id : ids) {
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            String fileName = requiredFileName(entry);
            for (Path target : entry.resolveAppliedTargets()) {
                Path file = targetFile(target, fileName);
                if (file != null) {
                    Files.deleteIfExists(file);
                }
            }
            DlcRequiredManager.updateUserRemoved(entry, true);
        }
        return GSON.toJsonTree(true);
    }

    /**
     * Downloads each entry that lacks its file, then copies it into its
     * targets; the download itself runs outside the game-dir lock.
     */
    private final class RequiredJob implements Runnable {
        final List<DlcRequiredEntry> entries;
        final DlcServerRequiredStatus status = new DlcServerRequiredStatus();

        RequiredJob(List<DlcRequiredEntry> entries) {
            this.entries = entries;
            status.items = new ArrayList<>();
            status.totalCount = entries.size();
            for (DlcRequiredEntry entry : entries) {
                DlcServerRequiredProgressItem item = new DlcServerRequiredProgressItem();
                item.id = entry.getIdentifier();
                status.items.add(item);
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < entries.size(); i++) {
                DlcRequiredEntry entry = entries.get(i);
                DlcServerRequiredProgressItem item = status.items.get(i);
                try {
                    String known = inFolder(() -> requiredFileName(entry));
                    String fileName = inFolder(() -> hasFile(entry, known)) ? known
                            : fetch(sources(entry.getDownloadPriorityList(), entry.getDirectUrls(), entry.getModrinthProjectId(),
                                    entry.getModrinthVersionId(), entry.getCurseforgeProjectId(), entry.getCurseforgeFileId()), known,
                                    name -> inFolder(() -> entry.resolveRequiredPath(name)), status, item);
                    inFolder(() -> {
                        DlcRequiredManager.updateFileNameKey(entry, fileName);
                        Path source = entry.resolveRequiredPath(fileName);
                        for (Path target : entry.resolveAppliedTargets()) {
                            Path file = targetFile(target, fileName);
                            Files.createDirectories(file.getParent());
                            Files.copy(source, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                        DlcRequiredManager.updateUserRemoved(entry, false);
                        return null;
                    });
                    synchronized (status) {
                        item.success = true;
                    }
                } catch (Exception e) {
                    synchronized (status) {
                        item.error = entry.getIdentifier() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                }
                synchronized (status) {
                    item.done = true;
                    status.completedCount++;
                }
            }
            synchronized (status) {
                status.success = status.items.stream().allMatch(item -> item.success);
                status.error = status.success ? null : "Some required downloads failed";
                status.finished = true;
            }
        }
    }

    // ---- remote entries

    /** The missing remote entries and their dependencies, each once. */
    private static List<DlcRemoteEntry> remoteEntries() {
        Map<String, DlcRemoteEntry> found = new LinkedHashMap<>();
        ArrayDeque<DlcRemoteEntry> queue = new ArrayDeque<>(DlcRemoteManager.collectMissing());
        while (!queue.isEmpty()) {
            DlcRemoteEntry entry = queue.poll();
            if (entry.getUniqueKey() != null && found.putIfAbsent(entry.getUniqueKey(), entry) == null) {
                queue.addAll(entry.getRemoteDependencies());
            }
        }
        return new ArrayList<>(found.values());
    }

    private List<DlcServerRemoteItem> remoteMissing() {
        List<DlcServerRemoteItem> items = new ArrayList<>();
        for (DlcRemoteEntry entry : remoteEntries()) {
            DlcServerRemoteItem item = new DlcServerRemoteItem();
            item.key = entry.getUniqueKey();
            item.name = entry.resolveDisplayName();
            items.add(item);
        }
        return items;
    }

    private JsonElement startRemote(List<String> keys) {
        if (remoteJob != null && !remoteJob.status.finished) {
            throw new IllegalStateException("A remote download is already running");
        }
        List<DlcRemoteEntry> entries = new ArrayList<>();
        for (DlcRemoteEntry entry : remoteEntries()) {
            if (keys.isEmpty() || keys.contains(entry.getUniqueKey())) {
                entries.add(entry);
            }
        }
        remoteJob = new RemoteJob(entries);
        Thread thread = new Thread(remoteJob, "dlc-standin-remote");
        thread.setDaemon(true);
        thread.start();
        return status(remoteJob);
    }

    /** Downloads each remote entry to its target and records it. */
    private final class RemoteJob implements Runnable {
        final List<DlcRemoteEntry> entries;
        final DlcServerRemoteStatus status = new DlcServerRemoteStatus();

        RemoteJob(List<DlcRemoteEntry> entries) {
            this.entries = entries;
            status.items = new ArrayList<>();
            status.totalCount = entries.size();
            for (DlcRemoteEntry entry : entries) {
                DlcServerRemoteItem item = new DlcServerRemoteItem();
                item.key = entry.getUniqueKey();
                item.name = entry.resolveDisplayName();
                status.items.add(item);
            }
        }

        @Override
        public void run() {
            for (int i = 0; i < entries.size(); i++) {
                DlcRemoteEntry entry = entries.get(i);
                DlcServerRemoteItem item = status.items.get(i);
                try {
                    String hint = entry.getFileNameHint();
                    String fileName = fetch(sources(entry.getDownloadPriorityList(), entry.getDirectUrls(), entry.getModrinthProjectId(),
                            entry.getModrinthVersionId(), entry.getCurseforgeProjectId(), entry.getCurseforgeFileId()),
                            entry.isFileNameExplicit() && hint != null && !hint.isBlank() ? hint : null,
                            name -> inFolder(() -> entry.resolveTargetPath(name)), status, item);
                    inFolder(() -> {
                        DlcRemoteManager.updateFileNameKey(entry, fileName);
                        DlcRemoteManager.writeInfoFile(entry.getDlcRoot(), entry, fileName);
                        return null;
                    });
                    synchronized (status) {
                        item.success = true;
                    }
                } catch (Exception e) {
                    System.err.println("[dlc-standin] remote download of " + item.key + " failed: " + e);
                }
                synchronized (status) {
                    item.done = true;
                    status.completedCount++;
                }
            }
            synchronized (status) {
                status.success = status.items.stream().allMatch(item -> item.success);
                status.finished = true;
            }
        }
    }

    // ---- downloads shared by both jobs

    /**
     * Download candidates {url, file name or null} in the entry's priority order: its direct URLs,
     * the Modrinth version and the CurseForge file it names (looked up through the mod's clients).
     */
    private static List<String[]> sources(List<String> priority, List<String> direct, String modrinthProject, String modrinthVersion,
                                          String curseforgeProject, String curseforgeFile) {
        List<String[]> found = new ArrayList<>();
        for (String source : priority) {
            try {
                if ("directurl".equals(source)) {
                    direct.forEach(url -> found.add(new String[]{url, null}));
                } else if ("modrinth".equals(source)) {
                    ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(modrinthProject, modrinthVersion,
                            CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
                    if (version != null && version.url != null) {
                        found.add(new String[]{version.url, version.fileName});
                    }
                } else if ("curseforge".equals(source)) {
                    CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(curseforgeProject, curseforgeFile,
                            CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
                    if (file != null && file.url != null) {
                        found.add(new String[]{file.url, file.fileName});
                    }
                }
            } catch (IOException | InterruptedException e) {
                System.err.println("[dlc-standin] " + source + " lookup failed: " + e);
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("missing download url");
        }
        return found;
    }

    /**
     * Tries each candidate in turn until one lands at the path the resolver gives for the file name
     * (the given one, else the candidate's, else the last segment of the URL); progress goes into
     * the status item. Returns the file name used.
     */
    private static String fetch(List<String[]> candidates, String fileName, PathFor resolver, Object status, Object item) throws IOException {
        IOException last = null;
        for (String[] candidate : candidates) {
            String url = candidate[0];
            String name = fileName != null ? fileName
                    : DlcDownloadUtil.sanitizeFileName(candidate[1] != null ? candidate[1] : DlcDownloadUtil.extractFileNameFromUrl(url));
            Path target = name == null ? null : resolver.get(name);
            if (target == null) {
                last = new IOException("invalid target path for " + url);
                continue;
            }
            try {
                Files.createDirectories(target.getParent());
                Path got = DlcDownloadService.download(url, target.getParent(), name, (done, total) -> progress(status, item, done, total), null);
                if (!got.equals(target)) {
                    Files.move(got, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return name;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private static void progress(Object status, Object item, long done, long total) {
        synchronized (status) {
            if (item instanceof DlcServerRequiredProgressItem required) {
                required.downloadedBytes = done;
                required.totalBytes = Math.max(0, total);
                DlcServerRequiredStatus all = (DlcServerRequiredStatus) status;
                all.downloadedBytes = all.items.stream().mapToLong(i -> i.downloadedBytes).sum();
                all.totalBytes = all.items.stream().mapToLong(i -> i.totalBytes).sum();
            } else if (item instanceof DlcServerRemoteItem remote) {
                remote.downloadedBytes = done;
                remote.totalBytes = Math.max(0, total);
                DlcServerRemoteStatus all = (DlcServerRemoteStatus) status;
                all.downloadedBytes = all.items.stream().mapToLong(i -> i.downloadedBytes).sum();
                all.totalBytes = all.items.stream().mapToLong(i -> i.totalBytes).sum();
            }
        }
    }

    private static JsonElement status(Object job) {
        Object status = job instanceof RequiredJob required ? required.status : job instanceof RemoteJob remote ? remote.status : null;
        if (status == null) {
            throw new IllegalStateException("No download has been started");
        }
        synchronized (status) {
            return GSON.toJsonTree(status);
        }
    }

    // ---- RCON settings and helpers

    private DlcServerRconInfo rconInfo() throws IOException {
        Properties properties = new Properties();
        Path file = folder.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                properties.load(reader);
            }
        }
        DlcServerRconInfo info = new DlcServerRconInfo();
        info.enabled = Boolean.parseBoolean(properties.getProperty("enable-rcon", "false").trim());
        info.passwordSet = !properties.getProperty("rcon.password", "").isBlank();
        try {
            info.port = Integer.parseInt(properties.getProperty("rcon.port", "25575").trim());
        } catch (NumberFormatException e) {
            info.port = 25575;
        }
        return info;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        if (array != null) {
            array.forEach(value -> values.add(value.getAsString()));
        }
        return values;
    }
}
