// Stand-in for Minecraft's MinecraftClient (net.minecraft.class_310), for running the mod outside the game.
package net.minecraft;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

/**
 * The one client. The game directory is the folder named by {@code -Ddlc.gameDir} (default {@code run/}). Tasks given to {@link #execute} wait in a queue
 * that {@link #hostRunTasks} / {@link #hostTick} drain on the calling (client) thread. The members named
 * {@code host*} are not in the real game: they are what the host example and tests drive it through.
 */
public class class_310 {
    private static final Object LOCK = new Object();
    private static volatile class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public final class_315 field_1690;
    public final class_327 field_1772;
    public final class_309 field_1774;

    private final class_374 toastManager = new class_374();
    private final class_1076 languageManager;
    private final class_3283 resourcePackManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> openedUrls = Collections.synchronizedList(new ArrayList<>());
    private volatile class_642 currentServer;
    private volatile boolean quitRequested;
    private int scaledWidth = 427;
    private int scaledHeight = 240;

    private class_310() {
        this.field_1690 = new class_315();
        this.field_1772 = new class_327();
        this.field_1774 = new class_309();
        this.languageManager = new class_1076(this);
        this.resourcePackManager = new class_3283(this);
        loadOptions();
    }

    public static class_310 method_1551() {
        class_310 client = instance;
        if (client == null) {
            synchronized (LOCK) {
                client = instance;
                if (client == null) {
                    client = new class_310();
                    instance = client;
                }
            }
        }
        return client;
    }

    /**
     * Always queued, even from the client thread; Minecraft may run it at once when called on its
     * own thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Sets {@code field_1755} to exactly this screen and initialises it (client, font, scaled size,
     * cleared children, {@code method_25426}, then {@code ScreenEvents.AFTER_INIT}). {@code null} goes
     * back to the game when a player exists, else to a new title screen.
     */
    public void method_1507(class_437 screen) {
        // Minecraft tests the world here, not the player.
        if (screen == null && field_1724 == null) {
            screen = new class_442();
        }
        // The replaced screen is not told it is removed, unlike Minecraft, which notifies it
        // before switching.
        field_1755 = screen;
        if (screen != null) {
            screen.initScreen(this, scaledWidth, scaledHeight);
        }
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_3283 method_1520() {
        return resourcePackManager;
    }

    public Path method_1479() {
        return hostGameDir().resolve("resourcepacks");
    }

    /**
     * Nothing is reloaded: the future is already complete, while Minecraft completes it only after
     * reloading resources.
     */
    public CompletableFuture<Void> method_1521() {
        return CompletableFuture.completedFuture(null);
    }

    /** The stand-in never runs an integrated server. */
    public boolean method_1496() {
        return false;
    }

    public class_642 method_1558() {
        return currentServer;
    }

    public void method_1592() {
        // Only a flag for the host; Minecraft stops its client loop.
        quitRequested = true;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    void recordOpenedUrl(String url) {
        openedUrls.add(url);
    }

    private void loadOptions() {
        field_1690.load(hostGameDir().resolve("options.txt"));
        resourcePackManager.method_14445();
        resourcePackManager.method_14447(field_1690.field_1887.isEmpty() ? List.of("vanilla") : field_1690.field_1887);
    }

    /** For the host: the game directory (absolute), from {@code -Ddlc.gameDir} (default {@code run}). */
    public static Path hostGameDir() {
        return Paths.get(System.getProperty("dlc.gameDir", "run")).toAbsolutePath().normalize();
    }

    /** For the host: runs the queued {@code execute} tasks on the calling thread (at most 10000, so a task that re-queues itself cannot hang it); returns how many ran. */
    public int hostRunTasks() {
        int ran = 0;
        Runnable task;
        while (ran < 10000 && (task = tasks.poll()) != null) {
            ran++;
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                System.err.println("[stand-in] error in a queued client task: " + e);
                e.printStackTrace();
            }
        }
        return ran;
    }

    /** For the host: one client tick: queued tasks, the screen's {@code method_25393}, {@code END_CLIENT_TICK}, queued tasks again. */
    public void hostTick() {
        hostRunTasks();
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        hostRunTasks();
    }

    /**
     * For the host: renders the current screen into a fresh {@link class_332}, then fires that screen's
     * {@code ScreenEvents.afterRender}; returns the text drawn.
     */
    public List<String> hostRender(int mouseX, int mouseY) {
        class_332 context = new class_332();
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25394(context, mouseX, mouseY, 0.0f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, mouseX, mouseY, 0.0f);
        }
        return context.hostDrawnText();
    }

    /** For the host: a mouse press; {@code ScreenMouseEvents.allowMouseClick} listeners may cancel it before the screen sees it. */
    public boolean hostMouseClicked(double x, double y, int button) {
        class_437 screen = field_1755;
        if (screen == null) {
            return false;
        }
        if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, x, y, button)) {
            return true;
        }
        return screen.method_25402(x, y, button);
    }

    /** For the host: a mouse release; {@code ScreenMouseEvents.allowMouseRelease} listeners may cancel it. */
    public boolean hostMouseReleased(double x, double y, int button) {
        class_437 screen = field_1755;
        if (screen == null) {
            return false;
        }
        if (!ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, x, y, button)) {
            return true;
        }
        return screen.method_25406(x, y, button);
    }

    /** For the host: a wheel turn; {@code ScreenMouseEvents.allowMouseScroll} listeners may cancel it. Positive vertical is up. */
    public boolean hostMouseScrolled(double x, double y, double horizontal, double vertical) {
        class_437 screen = field_1755;
        if (screen == null) {
            return false;
        }
        if (!ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, horizontal, vertical)) {
            return true;
        }
        return screen.method_25401(x, y, horizontal, vertical);
    }

    /** For the host: a key press (GLFW key codes, e.g. 256 Esc, 257 Enter, 259 Backspace). */
    public boolean hostKeyPressed(int keyCode, int scanCode, int modifiers) {
        class_437 screen = field_1755;
        return screen != null && screen.method_25404(keyCode, scanCode, modifiers);
    }

    /** For the host: types each character of the text into the current screen; true if any was taken. */
    public boolean hostTypeText(String text) {
        boolean any = false;
        for (int i = 0; i < text.length(); i++) {
            class_437 screen = field_1755;
            if (screen != null && screen.method_25400(text.charAt(i), 0)) {
                any = true;
            }
        }
        return any;
    }

    /** For the host: sets (or with null clears) the player of the joined world. */
    public void hostSetPlayer(class_746 player) {
        field_1724 = player;
    }

    /** For the host: sets (or with null clears) the multiplayer server the client is connected to. */
    public void hostSetCurrentServer(class_642 server) {
        currentServer = server;
    }

    /** For the host: the URLs that {@code class_156.method_668().method_670} was asked to open, in order. */
    public List<String> hostOpenedUrls() {
        synchronized (openedUrls) {
            return List.copyOf(openedUrls);
        }
    }

    /** For the host: whether {@code method_1592} (quit the game) was called. */
    public boolean hostQuitRequested() {
        return quitRequested;
    }
}
