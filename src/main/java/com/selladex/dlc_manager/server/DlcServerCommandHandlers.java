/*
 * Runs the server's DLC subcommands: it lists scanned items, applies pending update packages,
 * reports the update state, and checks for and downloads a newer mod jar. Each handler builds one
 * plain-text message for the command source and sends failures through method_9213 instead of
 * feedback. The int returned counts the items listed or the packages applied or pending, is 1 for
 * the self update, and is 0 on each failure path. All handlers except the self update do their
 * work on the calling thread before they return.
 */
package com.selladex.dlc_manager.server;

import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import org.slf4j.Logger;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * {@code /dlcmanager server [update|updatemanager|selfupdate]} on a dedicated server: each does on
 * the server what the client command of the same name offers a player, and answers the command
 * source in plain English (a dedicated server has no client translations). The self update checks
 * and downloads on a worker thread and reports when done.
 */
public final class DlcServerCommandHandlers {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DlcServerCommandHandlers() {
    }

    /** Lists the server's DLC items, grouped by type, with their on/off state. */
    public static int handleServerManager(class_2168 src) {
        // A new scanner runs on every call, so the listing shows the folders as they are when the
        // command runs.
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        StringBuilder text = new StringBuilder();
        int count = 0;
        // Walking DlcType.values() instead of the map's keys keeps the groups in declaration
        // order, and a type missing from the map adds nothing.
        for (DlcType type : DlcType.values()) {
            for (DlcItem item : grouped.getOrDefault(type, List.of())) {
                if (item.isHidden()) {
                    continue;
                }
                text.append("\n  [").append(item.isEnabled() ? "on" : "off").append("] ").append(item.getName())
                        .append(" (").append(type == DlcType.UNKNOWN ? "other" : type.name().toLowerCase(Locale.ROOT)).append(')');
                count++;
            }
        }
        // Each entry already begins with a newline, so the header "DLC items (2):" is followed by
        // one indented line per item.
        String body = count == 0 ? "No DLC items in " + DlcPathConfig.getDlcRoots() : "DLC items (" + count + "):" + text;
        feedback(src, body);
        return count;
    }

    /** Applies every pending update package of the server's update folder, in chain order. */
    public static int handleServerUpdate(class_2168 src) {
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        List<DlcUpdatePackage> updates = check.getUpdates();
        // A result that reports no updates and a null or empty list are handled alike: nothing is
        // applied and 0 is returned.
        if (!check.hasUpdates() || updates == null || updates.isEmpty()) {
            feedback(src, "No DLC updates waiting in " + DlcUpdateService.getUpdateDir());
            return 0;
        }
        DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updates, false);
        // Missing paths are checked before general failure, so the reply names them instead of
        // giving the generic message.
        if (result.isMissing()) {
            src.method_9213(class_2561.method_43470("DLC update stopped, these paths are missing: " + String.join(", ", result.getMissingPaths())));
            return 0;
        }
        if (!result.isSuccess()) {
            src.method_9213(class_2561.method_43470("DLC update failed; see the server log"));
            return 0;
        }
        // The version is read back from disk after applying, so the reply shows what the applied
        // chain recorded.
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPaths.dlcRoot());
        feedback(src, "Applied " + updates.size() + " DLC update package(s); now at " + version.getBase() + "+" + version.getDlc()
                + ". Restart the server to load the changes.");
        return updates.size();
    }

    /** Reports the versions, the rollback marker, the applied history and the pending packages. */
    public static int handleServerUpdateManager(class_2168 src) {
        Path root = DlcPaths.dlcRoot();
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(root);
        StringBuilder text = new StringBuilder("Base version ").append(snapshot.baseVersion)
                .append(", DLC version ").append(snapshot.currentVersion);
        if (snapshot.rolledBackMode) {
            text.append(" (rolled back from ").append(snapshot.rollbackFrom).append(')');
        }
        text.append("\nApplied updates:");
        if (snapshot.history == null || snapshot.history.isEmpty()) {
            text.append(" none");
        } else {
            for (DlcUpdateMeta meta : snapshot.history) {
                text.append("\n  ").append(step(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew()));
            }
        }
        // A snapshot with no update check counts as having no pending packages, so the method
        // returns 0.
        List<DlcUpdatePackage> pending = snapshot.updateCheck == null ? null : snapshot.updateCheck.getUpdates();
        text.append("\nPending packages:");
        if (pending == null || pending.isEmpty()) {
            text.append(" none");
        } else {
            for (DlcUpdatePackage pkg : pending) {
                DlcUpdateManifest manifest = pkg.getManifest();
                DlcUpdateManifest.VersionInfo v = manifest == null ? null : manifest.getVersion();
                // A package with no manifest or version info still gets a line, shown as "?", so
                // the lines match the returned count.
                text.append("\n  ").append(v == null ? "?" : step(v.getBase(), v.getDlcOld(), v.getBaseNew(), v.getDlcNew()));
            }
        }
        feedback(src, text.toString());
        return pending == null ? 0 : pending.size();
    }

    /** "base+dlc -> base+dlc": a blank version is 1.0.0 and a blank new half keeps the old one. */
    private static String step(String base, String dlc, String baseNew, String dlcNew) {
        // Example: step("", "2.0.0", null, "2.1.0") gives "1.0.0+2.0.0 -> 1.0.0+2.1.0".
        String b = base == null || base.isBlank() ? "1.0.0" : base;
        String d = dlc == null || dlc.isBlank() ? "1.0.0" : dlc;
        return b + "+" + d + " -> " + (baseNew == null || baseNew.isBlank() ? b : baseNew) + "+" + (dlcNew == null || dlcNew.isBlank() ? d : dlcNew);
    }

    /** Checks for a newer mod jar and downloads it, off the server thread. */
    public static int handleServerSelfUpdate(class_2168 src) {
        // This message is sent before the work starts, and the method returns 1 right away
        // whatever the outcome.
        feedback(src, "Checking for a DLC Manager update...");
        // runAsync without an executor uses the default async pool, keeping the network check and
        // download off the server thread; the later messages are sent from that worker.
        CompletableFuture.runAsync(() -> {
            DlcSelfUpdateService.SelfUpdateResult check = DlcSelfUpdateService.checkForUpdate();
            // A null result is how the check reports failure here.
            if (check == null) {
                src.method_9213(class_2561.method_43470("The DLC Manager update check failed"));
            } else if (!check.hasUpdate) {
                feedback(src, "DLC Manager " + check.currentVersion + " is the latest version");
            } else {
                feedback(src, "Downloading DLC Manager " + check.latestVersion + "...");
                if (DlcSelfUpdateService.downloadUpdate(check).success) {
                    feedback(src, "DLC Manager " + check.latestVersion + " downloaded; restart the server to use it");
                } else {
                    src.method_9213(class_2561.method_43470("The DLC Manager download failed"));
                }
            }
        }).exceptionally(e -> {
            // Anything the task throws ends up here, wrapped by CompletableFuture, so the message
            // may carry the cause's class name as well as its text.
            LOGGER.warn("[dlc-manager] Server self update failed", e);
            src.method_9213(class_2561.method_43470("The DLC Manager update failed: " + e.getMessage()));
            return null;
        });
        return 1;
    }

    private static void feedback(class_2168 src, String text) {
        src.method_9226(() -> class_2561.method_43470(text), false);
    }
}
