// Stand-in for the game and Fabric Loader starting the mod: loads the entrypoints, opens the title screen and takes line commands.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_374;
import net.minecraft.class_4286;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * Does the part of Minecraft and Fabric Loader that the mod needs, and no more.
 * <p>
 * {@link #start()} reads every {@code fabric.mod.json} on the class path, creates the {@code main},
 * {@code client} and {@code modmenu} entrypoints (a missing class stops it with a
 * {@link StartException} naming it), calls {@code onInitialize()}, registers the server commands,
 * fires {@code SERVER_STARTING} for {@code <gameDir>/world}, calls {@code onInitializeClient()},
 * registers the client commands, opens the title screen and runs one client tick.
 * {@link #run(String)} takes one command line, runs one client tick after it and returns the
 * printed screen. {@link #main} does the same for each line of standard input ({@code help} lists
 * the commands). The game directory is {@code -Ddlc.gameDir} (default {@code run/}). The client,
 * the Fabric events and the mods' static state are per JVM, so start one host per JVM.
 */
public final class HostExample {
    private static final String HELP = String.join("\n",
            "commands: screen | click <index|label|x y> | type <text> | key <code|esc|enter|tab|backspace|delete|left|right|up|down|home|end>",
            "  | scroll <index|label|x y> <amount> | /<client command> | server <command> | join <host:port> | pause",
            "  | modmenu [mod id] | tick | wait <ms> | quit");
    private static final Map<String, Integer> KEY_NAMES = Map.ofEntries(
            Map.entry("esc", 256), Map.entry("enter", 257), Map.entry("tab", 258), Map.entry("backspace", 259),
            Map.entry("delete", 261), Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264),
            Map.entry("up", 265), Map.entry("home", 268), Map.entry("end", 269));

    private final CommandDispatcher<class_2168> serverDispatcher = new CommandDispatcher<>();
    private final CommandDispatcher<FabricClientCommandSource> clientDispatcher = new CommandDispatcher<>();
    private final class_2168 serverSource = new class_2168("Server", 4);
    private final FabricClientCommandSource clientSource = new FabricClientCommandSource() { };
    private final List<ModInitializer> mainEntrypoints = new ArrayList<>();
    private final List<ClientModInitializer> clientEntrypoints = new ArrayList<>();
    private final List<ModMenuEntrypoint> modMenuEntrypoints = new ArrayList<>();
    private class_310 client;
    private double mouseX = -1;
    private double mouseY = -1;
    private int toastsShown;
    private int urlsShown;
    private int serverFeedbackShown;
    private int serverErrorsShown;
    private boolean quit;

    /** Thrown by {@link #start()} when an entrypoint cannot be created, as the real loader stops. */
    public static final class StartException extends RuntimeException {
        StartException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private record ModMenuEntrypoint(String modId, ModMenuApi api) {
    }

    public static void main(String[] args) throws IOException {
        HostExample host = new HostExample();
        try {
            host.start();
        } catch (StartException e) {
            System.err.println("[host] " + e.getMessage());
            System.exit(1);
        }
        System.out.println(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.isQuit() && (line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            System.out.println(host.run(line));
        }
        System.exit(0);
    }

    /** Loads and initializes the mods, opens the title screen and runs one tick. */
    public void start() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        try {
            Files.createDirectories(FabricLoader.getInstance().getConfigDir());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create the game directory " + gameDir, e);
        }
        client = class_310.method_1551();
        for (JsonObject mod : FabricLoader.getInstance().modDescriptions()) {
            createEntrypoints(mod);
        }
        for (ModInitializer entrypoint : mainEntrypoints) {
            entrypoint.onInitialize();
        }
        // Both trailing arguments are null here, unlike Fabric API, which passes the command
        // registry access and the registration environment, so a callback that reads either one
        // gets null. It is also fired once at start, whereas the game fires it each time a server
        // builds its command tree.
        CommandRegistrationCallback.EVENT.invoker().register(serverDispatcher, null, null);
        // The server-starting event fires once, during start, before the client entrypoints run
        // and with no world loaded. In the game it fires only when an integrated or dedicated
        // server starts.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer(gameDir.resolve("world")));
        for (ClientModInitializer entrypoint : clientEntrypoints) {
            entrypoint.onInitializeClient();
        }
        // The registry access argument is null here, unlike Fabric API, which passes one to client
        // command callbacks.
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientDispatcher, null);
        client.method_1507(new class_442());
        client.hostTick();
    }

    /** Runs one command line, then one client tick (not after {@code quit}); returns the printed screen. */
    public String run(String commandLine) {
        StringBuilder out = new StringBuilder();
        String line = commandLine.strip();
        int space = line.indexOf(' ');
        String command = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        try {
            if (line.startsWith("/")) {
                runCommand(clientDispatcher, line.substring(1), clientSource, out);
            } else {
                switch (command) {
                    case "screen", "tick" -> { }
                    case "click" -> click(rest, out);
                    case "type" -> type(commandLine.stripLeading(), out);
                    case "key" -> key(rest, out);
                    case "scroll" -> scroll(rest, out);
                    case "server" -> runCommand(serverDispatcher, rest.startsWith("/") ? rest.substring(1) : rest, serverSource, out);
                    case "join" -> join(rest, out);
                    case "pause" -> client.method_1507(new class_433(true));
                    case "modmenu" -> modMenu(rest, out);
                    // Sleeping advances nothing in the game. Only the single tick after the
                    // command runs, unlike Minecraft, which keeps ticking about twenty times a
                    // second.
                    case "wait" -> Thread.sleep(Long.parseLong(rest));
                    case "quit" -> quit = true;
                    default -> out.append(HELP).append('\n');
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            out.append("interrupted\n");
        } catch (NumberFormatException e) {
            out.append("not a number: ").append(e.getMessage()).append('\n');
        } catch (RuntimeException | Error e) {
            out.append("error: ").append(e).append('\n');
            e.printStackTrace();
        }
        if (quit) {
            return out.append("quit").toString();
        }
        try {
            client.hostTick();
        } catch (RuntimeException | Error e) {
            // A throw from a tick is printed and the host goes on, unlike Minecraft, which stops
            // with a crash report.
            out.append("error in tick: ").append(e).append('\n');
            e.printStackTrace();
        }
        return out.append(screen()).toString();
    }

    /**
     * Renders the current screen once and prints it: class and title, every widget among its
     * children, the text drawn, then the toasts, opened URLs and command feedback that are new since
     * the last print.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        class_437 screen = client.field_1755;
        List<String> drawn = client.hostRender((int) mouseX, (int) mouseY);
        if (screen == null) {
            out.append("screen: none (in game)\n");
        } else {
            class_2561 title = screen.method_25440();
            out.append("screen: ").append(screen.getClass().getName())
                    .append(" \"").append(title == null ? "" : title.getString()).append("\"\n");
            int index = 0;
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 widget) {
                    out.append("  [").append(index++).append("] ").append(describe(widget)).append('\n');
                } else {
                    out.append("  [-] ").append(child.getClass().getName()).append('\n');
                }
            }
        }
        out.append("text:\n");
        for (String text : drawn) {
            out.append("  ").append(text).append('\n');
        }
        List<class_374.Toast> toasts = client.method_1566().hostToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            class_374.Toast toast = toasts.get(toastsShown);
            out.append("toast: ").append(toast.title()).append(" | ").append(toast.description()).append('\n');
        }
        List<String> urls = client.hostOpenedUrls();
        for (; urlsShown < urls.size(); urlsShown++) {
            out.append("opened url: ").append(urls.get(urlsShown)).append('\n');
        }
        List<String> feedback = List.copyOf(serverSource.feedback());
        for (; serverFeedbackShown < feedback.size(); serverFeedbackShown++) {
            out.append("server feedback: ").append(feedback.get(serverFeedbackShown)).append('\n');
        }
        List<String> errors = List.copyOf(serverSource.errors());
        for (; serverErrorsShown < errors.size(); serverErrorsShown++) {
            out.append("server error: ").append(errors.get(serverErrorsShown)).append('\n');
        }
        if (client.hostQuitRequested()) {
            out.append("the game asked to quit\n");
            quit = true;
        }
        return out.toString();
    }

    /** True after {@code quit} or once the game asked to quit. */
    public boolean isQuit() {
        return quit;
    }

    private void createEntrypoints(JsonObject mod) {
        String modId = mod.has("id") ? mod.get("id").getAsString() : "?";
        if (!mod.has("entrypoints") || !mod.get("entrypoints").isJsonObject()) {
            return;
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String className : classNames(entrypoints.get("main"))) {
            mainEntrypoints.add(create(modId, "main", className, ModInitializer.class));
        }
        for (String className : classNames(entrypoints.get("client"))) {
            clientEntrypoints.add(create(modId, "client", className, ClientModInitializer.class));
        }
        for (String className : classNames(entrypoints.get("modmenu"))) {
            modMenuEntrypoints.add(new ModMenuEntrypoint(modId, create(modId, "modmenu", className, ModMenuApi.class)));
        }
    }

    /** An entrypoint list holds class names, or objects whose "value" is the class name. */
    private static List<String> classNames(JsonElement list) {
        List<String> names = new ArrayList<>();
        if (list == null || !list.isJsonArray()) {
            return names;
        }
        for (JsonElement entry : (JsonArray) list) {
            // An object entry's adapter key is ignored, and a value such as Class::member is taken
            // whole as a class name. Fabric Loader's default adapter would also resolve it as a
            // field or method.
            names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
        }
        return names;
    }

    private static <T> T create(String modId, String kind, String className, Class<T> type) {
        String what = "the " + kind + " entrypoint " + className + " of mod '" + modId + "'";
        Class<?> cls;
        try {
            cls = Class.forName(className, true, HostExample.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new StartException("Could not find " + what + ": no class " + className + " on the class path", e);
        } catch (LinkageError e) {
            throw new StartException("Could not load " + what + ": " + e, e);
        }
        if (!type.isAssignableFrom(cls)) {
            throw new StartException(what + " does not implement " + type.getName(), null);
        }
        try {
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new StartException("Could not create " + what + ": " + e, e);
        }
    }

    private static String describe(class_339 widget) {
        class_2561 message = widget.method_25369();
        StringBuilder line = new StringBuilder();
        line.append('"').append(message == null ? "" : message.getString()).append('"');
        if (message != null && message.method_10851() instanceof class_2588 content
                && !content.method_11022().equals(message.getString())) {
            line.append(" (").append(content.method_11022()).append(')');
        }
        line.append(' ').append(widget.getClass().getSimpleName().isEmpty() ? widget.getClass().getName() : widget.getClass().getSimpleName());
        line.append(" x=").append(widget.method_46426()).append(" y=").append(widget.method_46427())
                .append(" w=").append(widget.method_25368()).append(" h=").append(widget.method_25364());
        line.append(widget.field_22763 ? " active" : " inactive").append(widget.field_22764 ? " visible" : " hidden");
        if (widget instanceof class_342 field) {
            line.append(" text=\"").append(field.method_1882()).append('"');
        }
        if (widget instanceof class_4286 checkbox) {
            line.append(checkbox.method_20372() ? " checked" : " unchecked");
        }
        return line.toString();
    }

    /** The widgets of the current screen, in the order {@link #screen()} numbers them. */
    private List<class_339> widgets() {
        List<class_339> widgets = new ArrayList<>();
        if (client.field_1755 != null) {
            for (class_364 child : client.field_1755.method_25396()) {
                if (child instanceof class_339 widget) {
                    widgets.add(widget);
                }
            }
        }
        return widgets;
    }

    /** A widget by index, else by label: exact text, translation key, text ignoring case, then the only one containing it. */
    private class_339 findWidget(String target) {
        List<class_339> widgets = widgets();
        if (target.matches("\\d+")) {
            int index = Integer.parseInt(target);
            if (index >= widgets.size()) {
                throw new IllegalArgumentException("no widget [" + index + "]; the screen has " + widgets.size());
            }
            return widgets.get(index);
        }
        for (class_339 widget : widgets) {
            if (widget.method_25369() != null && widget.method_25369().getString().equals(target)) {
                return widget;
            }
        }
        for (class_339 widget : widgets) {
            if (widget.method_25369() != null && widget.method_25369().method_10851() instanceof class_2588 content
                    && content.method_11022().equals(target)) {
                return widget;
            }
        }
        for (class_339 widget : widgets) {
            if (widget.method_25369() != null && widget.method_25369().getString().equalsIgnoreCase(target)) {
                return widget;
            }
        }
        List<class_339> containing = new ArrayList<>();
        for (class_339 widget : widgets) {
            if (widget.method_25369() != null
                    && widget.method_25369().getString().toLowerCase(Locale.ROOT).contains(target.toLowerCase(Locale.ROOT))) {
                containing.add(widget);
            }
        }
        if (containing.size() == 1) {
            return containing.get(0);
        }
        throw new IllegalArgumentException((containing.isEmpty() ? "no widget labelled \"" : "more than one widget contains \"") + target + "\"");
    }

    private void click(String target, StringBuilder out) {
        if (target.matches("\\d+\\s+\\d+")) {
            String[] xy = target.split("\\s+");
            mouseX = Integer.parseInt(xy[0]);
            mouseY = Integer.parseInt(xy[1]);
            boolean handled = client.hostMouseClicked(mouseX, mouseY, 0);
            client.hostMouseReleased(mouseX, mouseY, 0);
            out.append("clicked at ").append(target).append(handled ? "" : " (not handled)").append('\n');
            return;
        }
        class_339 widget = findWidget(target);
        mouseX = widget.method_46426() + widget.method_25368() / 2.0;
        mouseY = widget.method_46427() + widget.method_25364() / 2.0;
        boolean handled = client.hostMouseClicked(mouseX, mouseY, 0);
        client.hostMouseReleased(mouseX, mouseY, 0);
        out.append("clicked \"").append(widget.method_25369().getString()).append("\" at ")
                .append((int) mouseX).append(',').append((int) mouseY).append(handled ? "" : " (not handled)").append('\n');
    }

    /** Types everything after "type " (spaces kept) into the current screen. */
    private void type(String line, StringBuilder out) {
        String text = line.length() > 5 ? line.substring(5) : "";
        out.append("typed \"").append(text).append('"').append(client.hostTypeText(text) ? "" : " (not taken)").append('\n');
    }

    private void key(String name, StringBuilder out) {
        Integer code = KEY_NAMES.get(name.toLowerCase(Locale.ROOT));
        int keyCode = code != null ? code : Integer.parseInt(name);
        out.append("key ").append(keyCode).append(client.hostKeyPressed(keyCode, 0, 0) ? "" : " (not handled)").append('\n');
    }

    private void scroll(String args, StringBuilder out) {
        int split = args.lastIndexOf(' ');
        if (split < 0) {
            throw new IllegalArgumentException("usage: scroll <index|label|x y> <amount>");
        }
        double amount = Double.parseDouble(args.substring(split + 1));
        String target = args.substring(0, split).strip();
        String[] xy = target.split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+(\\.\\d+)?") && xy[1].matches("-?\\d+(\\.\\d+)?")) {
            mouseX = Double.parseDouble(xy[0]);
            mouseY = Double.parseDouble(xy[1]);
        } else {
            class_339 widget = findWidget(target);
            mouseX = widget.method_46426() + widget.method_25368() / 2.0;
            mouseY = widget.method_46427() + widget.method_25364() / 2.0;
        }
        boolean handled = client.hostMouseScrolled(mouseX, mouseY, 0, amount);
        out.append("scrolled ").append(amount).append(" at ").append((int) mouseX).append(',').append((int) mouseY)
                .append(handled ? "" : " (not handled)").append('\n');
    }

    private static <S> void runCommand(CommandDispatcher<S> dispatcher, String command, S source, StringBuilder out) {
        try {
            int result = dispatcher.execute(command, source);
            out.append("command result: ").append(result).append('\n');
        } catch (CommandSyntaxException e) {
            out.append("command failed: ").append(e.getMessage()).append('\n');
        }
    }

    /** Connects to a multiplayer server: sets the server entry and an operator player, and closes the screen. */
    private void join(String address, StringBuilder out) {
        if (address.isEmpty()) {
            throw new IllegalArgumentException("usage: join <host:port>");
        }
        String name = "Player";
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // No connection is opened, so any non-empty address succeeds, unlike the game, which
        // connects to the server and can fail.
        client.hostSetCurrentServer(new class_642(address, address));
        // The player always gets permission level 4 here, unlike a server, where the level comes
        // from its operator list.
        client.hostSetPlayer(new class_746(new GameProfile(uuid, name), 4));
        client.method_1507(null);
        out.append("joined ").append(address).append(" as ").append(name).append(" (").append(uuid).append(", permission level 4)\n");
    }

    /** Opens the config screen of the first mod with a modmenu entrypoint (or of the one named), with the current screen as parent. */
    private void modMenu(String modId, StringBuilder out) {
        for (ModMenuEntrypoint entry : modMenuEntrypoints) {
            if (!modId.isEmpty() && !modId.equals(entry.modId())) {
                continue;
            }
            // Only this factory is asked for. Factories that a mod provides for other mods through
            // getProvidedConfigScreenFactories are never used here, unlike Mod Menu.
            ConfigScreenFactory<?> factory = entry.api().getModConfigScreenFactory();
            class_437 screen = factory == null ? null : factory.create(client.field_1755);
            if (screen == null) {
                out.append("mod '").append(entry.modId()).append("' has no config screen\n");
            } else {
                client.method_1507(screen);
            }
            return;
        }
        out.append("no modmenu entrypoint").append(modId.isEmpty() ? "" : " for mod '" + modId + "'").append('\n');
    }
}
