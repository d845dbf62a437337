// Stand-in for a Minecraft server's RCON listener, for trying the mod's RCON screens outside the game.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * RCON server on 127.0.0.1 speaking the Minecraft RCON protocol (little-endian length, id, type;
 * login type 3 answered by type 2 with id -1 on a wrong password; command type 2 answered by type 0;
 * any other type answered with "Unknown request"). It keeps a small game state in
 * {@code <folder>/rcon-state.json} (online players, ops, bans, whitelist, time, weather, difficulty)
 * and answers list, kick, ban, pardon, banlist, op, deop, whitelist, time set, weather, difficulty,
 * save-all and say from it.
 * Start: {@code RconStandIn <folder> <port> <password> [online player...]}.
 */
public final class RconStandIn {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final ServerSocket serverSocket;
    private final String password;
    private final Path stateFile;
    private final State state;

    private static final class State {
        List<String> online = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        List<String> banned = new ArrayList<>();
        List<String> whitelisted = new ArrayList<>();
        boolean whitelist;
        long time = 1000;
        String weather = "clear";
        String difficulty = "normal";
    }

    private RconStandIn(Path folder, int port, String password, List<String> online) throws IOException {
        this.password = password == null ? "" : password;
        this.stateFile = folder.resolve("rcon-state.json");
        Files.createDirectories(folder);
        this.state = Files.isRegularFile(stateFile) ? GSON.fromJson(Files.readString(stateFile), State.class) : new State();
        for (String name : online) {
            if (find(state.online, name) == null) {
                state.online.add(name);
            }
        }
        saveState();
        // Only the loopback address is bound, unlike a Minecraft server, which binds the
        // configured address or all interfaces.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "rcon-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static RconStandIn start(Path folder, int port, String password, List<String> onlinePlayers) throws IOException {
        return new RconStandIn(folder, port, password, onlinePlayers);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RconStandIn <folder> <port> <password> [online player...]");
            System.exit(2);
        }
        RconStandIn server = start(Path.of(args[0]), Integer.parseInt(args[1]), args[2], Arrays.asList(args).subList(3, args.length));
        System.out.println("[rcon-standin] listening on 127.0.0.1:" + server.port() + " over " + Path.of(args[0]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                if (serverSocket.isClosed()) {
                    socket.close();
                    return;
                }
                Thread worker = new Thread(() -> serve(socket), "rcon-standin-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            boolean authed = false;
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                if (length < 10 || length > 1 << 16) {
                    return;
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                ByteBuffer body = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                int id = body.getInt();
                int type = body.getInt();
                String payload = new String(bytes, 8, length - 10, StandardCharsets.UTF_8);
                if (type == 3) {
                    authed = password.equals(payload);
                    send(out, authed ? id : -1, 2, "");
                } else if (type == 2 && !authed) {
                    send(out, -1, 2, "");
                } else if (type == 2) {
                    String reply = run(payload.trim());
                    int i = 0;
                    do {
                        send(out, id, 0, reply.substring(i, Math.min(reply.length(), i + 4096)));
                        i += 4096;
                    } while (i < reply.length());
                } else {
                    send(out, id, 0, "Unknown request " + Integer.toHexString(type));
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void send(OutputStream out, int id, int type, String payload) throws IOException {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(14 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(10 + body.length).putInt(id).putInt(type).put(body).put((byte) 0).put((byte) 0);
        out.write(buffer.array());
        out.flush();
    }

    synchronized String run(String command) {
        String[] words = command.startsWith("/") ? command.substring(1).split("\\s+") : command.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String arg = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? String.join(" ", Arrays.asList(words).subList(2, words.length)) : null;
        String reply = switch (verb) {
            // The player limit in the reply is fixed at 20, unlike a server, where it comes from
            // max-players.
            case "list" -> "There are " + state.online.size() + " of a max of 20 players online: " + String.join(", ", state.online);
            case "kick" -> arg == null ? usage() : state.online.remove(find(state.online, arg))
                    ? "Kicked " + arg + ": " + (rest == null ? "Kicked by an operator" : rest) : "No player was found";
            // Names are taken as given, with no profile lookup. So a name that belongs to no
            // account is banned, opped or whitelisted here, where a server would report that the
            // player does not exist.
            case "ban" -> arg == null ? usage() : find(state.banned, arg) != null ? "Nothing changed. The player is already banned"
                    : ban(arg, rest);
            case "pardon" -> arg == null ? usage() : state.banned.remove(find(state.banned, arg))
                    ? "Unbanned " + arg : "Nothing changed. The player isn't banned";
            case "banlist" -> state.banned.isEmpty() ? "There are no bans"
                    : "There are " + state.banned.size() + " ban(s):\n" + String.join("\n", state.banned);
            case "op" -> arg == null ? usage() : find(state.ops, arg) != null ? "Nothing changed. The player already is an operator"
                    : add(state.ops, arg, "Made " + arg + " a server operator");
            case "deop" -> arg == null ? usage() : state.ops.remove(find(state.ops, arg))
                    ? "Made " + arg + " no longer a server operator" : "Nothing changed. The player is not an operator";
            case "whitelist" -> whitelist(arg, words.length > 2 ? words[2] : null);
            case "time" -> time(arg, words.length > 2 ? words[2] : null);
            case "weather" -> weather(arg);
            case "difficulty" -> difficulty(arg);
            // Only the reply is imitated. No world is written, and the state file is saved after
            // every command anyway.
            case "save-all" -> "Saving the game (this may take a moment!)\nSaved the game";
            case "say" -> {
                // The message is printed to standard output and is not broadcast to any player.
                System.out.println("[rcon-standin] [Server] " + command.substring(command.indexOf(' ') + 1));
                yield "";
            }
            default -> "Unknown or incomplete command, see below for error";
        };
        saveState();
        return reply;
    }

    private String ban(String name, String reason) {
        state.banned.add(name);
        state.online.remove(find(state.online, name));
        return "Banned " + name + ": " + (reason == null ? "Banned by an operator" : reason);
    }

    private String whitelist(String action, String name) {
        if (action == null) {
            return usage();
        }
        switch (action.toLowerCase(Locale.ROOT)) {
            case "on", "off" -> {
                boolean on = action.equalsIgnoreCase("on");
                if (state.whitelist == on) {
                    return "Whitelist is already turned " + (on ? "on" : "off");
                }
                state.whitelist = on;
                return "Whitelist is now turned " + (on ? "on" : "off");
            }
            case "list" -> {
                return state.whitelisted.isEmpty() ? "There are no whitelisted players"
                        : "There are " + state.whitelisted.size() + " whitelisted player(s): " + String.join(", ", state.whitelisted);
            }
            case "add" -> {
                return name == null ? usage() : find(state.whitelisted, name) != null ? "Player is already whitelisted"
                        : add(state.whitelisted, name, "Added " + name + " to the whitelist");
            }
            case "remove" -> {
                return name == null ? usage() : state.whitelisted.remove(find(state.whitelisted, name))
                        ? "Removed " + name + " from the whitelist" : "Player is not whitelisted";
            }
            default -> {
                return usage();
            }
        }
    }

    private String time(String action, String value) {
        // A query answers with the time whatever follows it, unlike the game, which needs daytime,
        // gametime or day after query.
        if ("query".equalsIgnoreCase(action)) {
            return "The time is " + state.time;
        }
        if (!"set".equalsIgnoreCase(action) || value == null) {
            return usage();
        }
        long time;
        switch (value.toLowerCase(Locale.ROOT)) {
            case "day" -> time = 1000;
            case "noon" -> time = 6000;
            case "night" -> time = 13000;
            case "midnight" -> time = 18000;
            default -> {
                try {
                    time = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    return usage();
                }
            }
        }
        state.time = time;
        return "Set the time to " + time;
    }

    private String weather(String kind) {
        if (kind == null || !List.of("clear", "rain", "thunder").contains(kind.toLowerCase(Locale.ROOT))) {
            return usage();
        }
        state.weather = kind.toLowerCase(Locale.ROOT);
        return switch (state.weather) {
            case "clear" -> "Set the weather to clear";
            case "rain" -> "Set the weather to rain";
            default -> "Set the weather to rain & thunder";
        };
    }

    private String difficulty(String level) {
        if (level == null) {
            return "The difficulty is " + capitalize(state.difficulty);
        }
        String wanted = level.toLowerCase(Locale.ROOT);
        if (!List.of("peaceful", "easy", "normal", "hard").contains(wanted)) {
            return usage();
        }
        if (wanted.equals(state.difficulty)) {
            return "The difficulty did not change; it is already set to " + capitalize(wanted);
        }
        state.difficulty = wanted;
        return "The difficulty has been set to " + capitalize(wanted);
    }

    private static String add(List<String> list, String name, String reply) {
        list.add(name);
        return reply;
    }

    private static String find(List<String> list, String name) {
        for (String entry : list) {
            if (entry.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    private static String capitalize(String text) {
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String usage() {
        return "Unknown or incomplete command, see below for error";
    }

    private void saveState() {
        try {
            Files.writeString(stateFile, GSON.toJson(state));
        } catch (IOException e) {
            System.err.println("[rcon-standin] cannot save " + stateFile + ": " + e);
        }
    }
}
