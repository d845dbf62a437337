/*
 * Lists the entries loaded by DlcRequiredManager and lets the player download and apply each one,
 * apply all visible entries with their dependencies, or uninstall an entry together with the
 * entries it drags along. Installs run on a shared pool of three daemon threads. Each install
 * writes into an InstallState: one per identifier in installStates, and batchState for apply-all.
 * The drawing code reads those states to paint progress bars over the matching buttons, and
 * workers hand button refreshes, error toasts and restart prompts back through minecraft.execute.
 * Entries must be rebuilt before the per-entry buttons, because buttons are created from
 * visibleEntries, and opening or resizing the screen can itself delete files of hidden entries.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_370;
import net.minecraft.class_4068;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcRequiredManagerScreen extends class_437 {
    /**
     * Static, so every instance of this screen shares the same three threads. Installs of
     * different entries can overlap, but onEntryAction and applyAll refuse to start while a batch
     * runs, or, for applyAll, while any single install runs. Daemon threads do not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService INSTALL_EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "dlc-required-install");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Screen reopened by handleBack.
     */
    private final class_437 parent;
    /**
     * Every loaded entry, including hidden ones and nulls. Dependents are computed from this list,
     * and so are the uninstall cascades.
     */
    private final List<DlcRequiredEntry> allEntries = new ArrayList<>();
    /**
     * The rows actually drawn: non-null entries that are neither hidden nor out of the list. An
     * entry with a null identifier can still appear here, but it never gets a button.
     */
    private final List<DlcRequiredEntry> visibleEntries = new ArrayList<>();
    /**
     * Lookup by identifier. Blank identifiers are skipped, and for duplicates putIfAbsent keeps
     * the first entry.
     */
    private final Map<String, DlcRequiredEntry> index = new HashMap<>();
    /**
     * Replaced wholesale in rebuildEntries and only read by autoCleanupHidden.
     * collectUninstallTargets builds its own fresh map instead.
     */
    private Map<String, Set<String>> dependents = new HashMap<>();
    /**
     * Created lazily by startInstall and never removed here. Worker threads write the fields of
     * these states while the render thread reads them.
     */
    private final Map<String, InstallState> installStates = new ConcurrentHashMap<>();
    /**
     * Set on the render thread in applyAll and cleared on the worker thread, hence volatile.
     */
    private volatile boolean batchInstalling;
    /**
     * Reused for every batch; applyAll resets all five fields before submitting work.
     */
    private final InstallState batchState = new InstallState();

    private List<String> noticeLines = List.of();
    private class_4185 applyAllButton;
    private class_4185 backButton;
    /**
     * Keyed by identifier. For duplicate identifiers, the button of the last entry overwrites the
     * earlier one. Cleared before each rebuild on resize.
     */
    private final Map<String, class_4185> entryButtons = new HashMap<>();

    /**
     * Each field is volatile on its own; readers can see, say, running already false while
     * progress still holds the last value, so nothing relies on reading them as a group.
     */
    private static final class InstallState {
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;
        private volatile float progress;
        private volatile String error;
    }

    /**
     * Index of the first visible row, clamped against the current maxScroll both while drawing and
     * while scrolling.
     */
    private int scrollIndex;

    public DlcRequiredManagerScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.required.manage_title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Must run before buildEntryButtons, which iterates visibleEntries. It also runs
        // autoCleanupHidden, so this step can delete files.
        rebuildEntries();
        this.noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc());

        int buttonWidth = 140;
        int buttonHeight = 20;
        // Both buttons sit 40 px above the bottom edge, 6 px either side of centre. With a width
        // of 400, apply-all starts at x = 200 - 140 - 6 = 54 and back at x = 206.
        int y = this.field_22790 - 40;

        this.applyAllButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.apply_all"), button -> applyAll())
            .method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.back"), button -> handleBack())
            .method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
            .method_46431();

        this.method_37063(applyAllButton);
        this.method_37063(backButton);

        // Per-entry buttons are added after the two fixed buttons and start at y = 0; the draw
        // pass moves them to their rows.
        buildEntryButtons();
        // Sets whether apply-all is enabled, based on the files currently on disk.
        updateApplyAllAvailability();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        // Title at y = 20 and the description from y = 38, each line advancing by font height + 2,
        // then a 10 px gap. getListTop repeats this arithmetic, so wheel scrolling uses the same
        // row count as drawing.
        int y = 20;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 18;
        for (String line : getManageDescLines()) {
            guiGraphics.method_25300(this.field_22793, line, centerX, y, 0xC8C8C8);
            y += this.field_22793.field_2000 + 2;
        }
        y += 10;

        int listTop = y;
        // The list stops 70 px above the bottom, clear of the buttons at height - 40. The same 70
        // and 14 appear in method_25401 and must stay equal.
        int listBottom = this.field_22790 - 70;
        int lineHeight = 14;
        // At least one row. Example: listTop 60 and height 240 give listBottom 170 and (170 - 60)
        // / 14 = 7 rows; with 10 entries, maxScroll = 3.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Pulls the scroll back when the list shrinks or the window gets taller.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < visibleEntries.size(); i++) {
            DlcRequiredEntry entry = visibleEntries.get(i);
            class_4185 button = entryButtons.get(entry.getIdentifier());
            // Rows outside the window clear field_22764 on their button and skip the rowY advance,
            // so the visible rows pack from listTop.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.field_22764 = false;
                }
                continue;
            }
            if (button != null) {
                button.field_22764 = true;
                // The 16 px button is placed 2 px above the row text, once per frame, because its
                // position follows scrolling.
                button.method_46419(rowY - 2);
            }
            class_2561 label = buildEntryLabel(entry);
            guiGraphics.method_51439(this.field_22793, label, 20, rowY, 0xE6E6E6, false);
            // The tooltip is suppressed while the pointer is over the row's own button.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY);
            }
            rowY += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        // Children are drawn after the row text and the scroll bar, so the buttons sit on top of
        // the list.
        for (class_364 child : this.method_25396()) {
            if (child instanceof class_4068 renderable) {
                renderable.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        // Drawn last so the progress bar covers the blanked button of any running install.
        renderInstallOverlays(guiGraphics);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Recomputes the list geometry from getListTop instead of reading values from the last
        // frame.
        int listTop = getListTop();
        int listBottom = this.field_22790 - 70;
        int lineHeight = 14;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            // One row per wheel event, whatever its size. A positive deltaY lowers the index,
            // scrolling toward the top.
            int step = deltaY > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        // Falls through to the default handling only when the list fits without scrolling.
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    private int getListTop() {
        int y = 20 + 18;
        y += getManageDescLines().size() * (this.field_22793.field_2000 + 2);
        y += 10;
        return y;
    }

    /**
     * noticeLines starts as an empty list; the null guard covers anything assigned later.
     */
    private List<String> getManageDescLines() {
        return noticeLines == null ? List.of() : noticeLines;
    }

    /**
     * Splits on newlines and drops empty pieces, so "A\n\nB" becomes [A, B]. Text without a
     * newline comes back as a single line, and null or blank text gives an empty list. The result
     * is always a new mutable list.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        this.method_37067();
        entryButtons.clear();
        method_25426();
    }

    private void rebuildEntries() {
        // Entries are reloaded from DlcRequiredManager on every init, so state held inside the old
        // entry objects is discarded.
        allEntries.clear();
        allEntries.addAll(DlcRequiredManager.loadAllEntries());
        index.clear();
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null || entry.getIdentifier() == null || entry.getIdentifier().isBlank()) {
                continue;
            }
            index.putIfAbsent(entry.getIdentifier(), entry);
        }
        // Built from allEntries, hidden ones included, so a hidden entry that something still
        // needs shows up as a key here.
        dependents = DlcRequiredManager.buildDependents(allEntries);
        visibleEntries.clear();
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null) {
                continue;
            }
            if (entry.isHidden()) {
                continue;
            }
            if (!entry.isInList()) {
                continue;
            }
            visibleEntries.add(entry);
        }

        // Runs last because it reads dependents and the freshly built index.
        autoCleanupHidden();
    }

    /**
     * Uninstalls entries that are hidden yet still in the list, not a key in dependents, and
     * currently applied. isApplied counts an entry without targets as applied, so such entries
     * also pass through uninstallEntry and get their override set to false.
     */
    private void autoCleanupHidden() {
        for (DlcRequiredEntry entry : allEntries) {
            if (entry == null || !entry.isHidden() || !entry.isInList()) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id != null && dependents.containsKey(id)) {
                continue;
            }
            if (!isApplied(entry)) {
                continue;
            }
            uninstallEntry(entry);
            DlcRequiredRuntimeState.setOverride(id, false);
        }
    }

    /**
     * Buttons are right-aligned with a 20 px margin, and their labels reflect the desired state at
     * build time. Entries with a blank identifier get no button but are still drawn as rows.
     */
    private void buildEntryButtons() {
        int buttonWidth = 72;
        int buttonHeight = 16;
        int x = this.field_22789 - 20 - buttonWidth;
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            String label = getEntryButtonLabel(entry);
            class_4185 button = class_4185.method_46430(class_2561.method_43470(label), btn -> onEntryAction(entry))
                .method_46434(x, 0, buttonWidth, buttonHeight)
                .method_46431();
            entryButtons.put(id, button);
            this.method_37063(button);
        }
    }

    private void onEntryAction(DlcRequiredEntry entry) {
        if (entry == null) {
            return;
        }
        // Clicks are ignored while a batch runs or while this entry's own install is running.
        InstallState state = installStates.get(entry.getIdentifier());
        if (batchInstalling || (state != null && state.running)) {
            return;
        }
        boolean desired = getDesiredState(entry);
        // Uninstalling runs synchronously on the calling thread, file deletions included. Only
        // installs go to the executor.
        if (desired) {
            uninstallEntry(entry);
            DlcRequiredRuntimeState.setOverride(entry.getIdentifier(), false);
            updateEntryButtons();
            return;
        }
        // Passes false, so a single install started from a row never shows the restart prompt.
        startInstall(entry, false);
    }

    private void applyAll() {
        // Refuses to start while any install or batch is in progress.
        if (batchInstalling || installStates.values().stream().anyMatch(state -> state.running)) {
            return;
        }
        // Dependencies of every visible entry are added, so hidden entries can be installed when a
        // visible one needs them.
        List<DlcRequiredEntry> targets = DlcRequiredManager.collectDependencies(visibleEntries);
        if (targets.isEmpty()) {
            // The key no_installable_entries is passed as the reason argument of the error
            // message.
            showRequiredErrorToast("no_installable_entries");
            return;
        }
        batchInstalling = true;
        if (applyAllButton != null) {
            applyAllButton.field_22763 = false;
            // The label is blanked so the percentage drawn by renderInstallOverlays is readable on
            // the disabled button.
            applyAllButton.method_25355(class_2561.method_43470(""));
        }
        batchState.running = true;
        batchState.done = false;
        batchState.failed = false;
        batchState.progress = 0.0F;
        batchState.error = null;

        // An exception stops the remaining entries and is reported through batchState.error.
        // Entries processed before it keep their override of true.
        INSTALL_EXECUTOR.submit(() -> {
            boolean didApply = false;
            try {
                didApply = installEntries(targets, batchState);
            } catch (Exception e) {
                batchState.failed = true;
                batchState.error = e.getMessage();
            }
            // Both flags are cleared on the worker thread before the UI refresh is queued, so
            // updateApplyAllAvailability can re-enable the button.
            batchInstalling = false;
            batchState.running = false;
            batchState.done = true;
            // Computed on the worker so the queued task only reads values that are already final.
            boolean shouldPrompt = didApply || DlcRequiredRuntimeState.hasPendingChanges();
            class_310 minecraft = class_310.method_1551();
            minecraft.execute(() -> {
                updateApplyAllAvailability();
                updateEntryButtons();
                if (batchState.failed) {
                    showRequiredErrorToast(batchState.error);
                } else if (shouldPrompt) {
                    minecraft.method_1507(new class_410(confirm -> {
                        if (confirm) {
                            minecraft.method_1592();
                        } else {
                            // Declining passes null to method_1507, unlike startInstall, which
                            // passes this screen back.
                            minecraft.method_1507(null);
                        }
                    }, class_2561.method_43471("dlc_manager.title"),
                        class_2561.method_43471("dlc_manager.required.restart_prompt"),
                        class_2561.method_43471("dlc_manager.restart_now"),
                        class_2561.method_43471("dlc_manager.restart_later")));
                }
            });
        });
    }

    private void handleBack() {
        class_310.method_1551().method_1507(parent);
    }

    /**
     * The result of getBaseline is discarded; it is called with the on-disk state first, and the
     * answer comes from getDesired with the same state as its second argument.
     */
    private boolean getDesiredState(DlcRequiredEntry entry) {
        boolean applied = isApplied(entry);
        DlcRequiredRuntimeState.getBaseline(entry.getIdentifier(), applied);
        return DlcRequiredRuntimeState.getDesired(entry.getIdentifier(), applied);
    }

    /**
     * Entries with no applied targets count as applied. Otherwise the resolved file must exist
     * under every target. Example: targets [mods] and name x.jar check mods/x.jar; a target
     * already named .jar or .zip is checked as itself. No resolvable name means false.
     */
    private boolean isApplied(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return true;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : targets) {
            Path targetFile = resolveTarget(target, fileName);
            if (targetFile == null || !Files.exists(targetFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for a name in this order: the configured required name, then the resolved name if that
     * file exists and is not a config or JSON-like file, then the first base.* file in the
     * required directory that is neither. Directory listing order is unspecified, so with several
     * matches any one may win. If all of these fail, the resolved name is returned even when its
     * file is missing, and it may be null.
     */
    private String resolveExistingFileName(DlcRequiredEntry entry) {
        String fileName = entry.getRequiredFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            Path target = entry.resolveRequiredPath(fileName);
            if (target != null && Files.exists(target)) {
                if (!isConfigFile(entry, target)) {
                    return fileName;
                }
            }
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (Json5Util.isJsonLikeName(name)) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
        }
        return fileName;
    }

    /**
     * For each collected identifier still in the index and still desired, the baseline is taken
     * from disk before the files are deleted. The entry is then marked as removed by the user and
     * overridden to false. Identifiers that are not desired are skipped, the root included.
     */
    private void uninstallEntry(DlcRequiredEntry root) {
        Set<String> removeIds = collectUninstallTargets(root);
        for (String id : removeIds) {
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            if (!getDesiredState(entry)) {
                continue;
            }
            DlcRequiredRuntimeState.getBaseline(id, isApplied(entry));
            removeEntryFiles(entry);
            DlcRequiredManager.updateUserRemoved(entry, true);
            DlcRequiredRuntimeState.setOverride(id, false);
        }
    }

    /**
     * Breadth-first walk from the root. remove doubles as the visited set, so cycles stop at the
     * second visit. Dependencies are followed down only when desired and not needed by a desired
     * entry outside the set. Dependents are followed up whenever desired, because they cannot work
     * without what is removed. Example: A and B both depend on C, and B is desired, so removing A
     * keeps C.
     */
    private Set<String> collectUninstallTargets(DlcRequiredEntry root) {
        Set<String> remove = new HashSet<>();
        if (root == null || root.getIdentifier() == null) {
            return remove;
        }
        // Built fresh from allEntries rather than taken from the dependents field.
        Map<String, Set<String>> dependentsMap = DlcRequiredManager.buildDependents(allEntries);
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(root.getIdentifier());
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (!remove.add(id)) {
                continue;
            }
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                String depId = dep == null ? null : dep.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                // A dependency missing from the index is still queued; the walk and uninstallEntry
                // both skip it later.
                DlcRequiredEntry depEntry = index.get(depId);
                if (depEntry != null && !getDesiredState(depEntry)) {
                    continue;
                }
                if (hasOtherDependents(depId, remove, dependentsMap)) {
                    continue;
                }
                queue.add(depId);
            }
            Set<String> ups = dependentsMap.get(id);
            if (ups != null) {
                for (String up : ups) {
                    if (remove.contains(up)) {
                        continue;
                    }
                    DlcRequiredEntry upEntry = index.get(up);
                    if (upEntry != null && !getDesiredState(upEntry)) {
                        continue;
                    }
                    queue.add(up);
                }
            }
        }
        return remove;
    }

    /**
     * True when some dependent of id is outside the removal set, present in the index and desired.
     * The answer depends on how much of the removal set has been collected so far.
     */
    private boolean hasOtherDependents(String id, Set<String> removing, Map<String, Set<String>> dependentsMap) {
        Set<String> deps = dependentsMap.get(id);
        if (deps == null || deps.isEmpty()) {
            return false;
        }
        for (String dep : deps) {
            DlcRequiredEntry entry = index.get(dep);
            if (!removing.contains(dep) && entry != null && getDesiredState(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A target named .jar or .zip is deleted itself; any other target is treated as a directory
     * holding fileName. Without a resolvable name, directory targets are skipped. Failed deletions
     * are ignored, so isApplied may still report the file afterwards.
     */
    private void removeEntryFiles(DlcRequiredEntry entry) {
        if (entry == null) {
            return;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : entry.resolveAppliedTargets()) {
            if (target == null) {
                continue;
            }
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            Path targetFile = name.endsWith(".jar") || name.endsWith(".zip") ? target : resolveTarget(target, fileName);
            if (targetFile == null) {
                continue;
            }
            try {
                Files.deleteIfExists(targetFile);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A path counts as config when it equals the entry's config path under Path.equals, which
     * compares without resolving the paths, or when its name is JSON-like.
     */
    private boolean isConfigFile(DlcRequiredEntry entry, Path path) {
        if (entry == null || path == null) {
            return false;
        }
        Path configPath = entry.getConfigPath();
        if (configPath != null && path.equals(configPath)) {
            return true;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return Json5Util.isJsonLikeName(name);
    }

    /**
     * Tries the resolved name, then the name of the first target ending in .jar or .zip, then the
     * first non-JSON-like base.* file in any directory target. Unlike resolveExistingFileName,
     * this does not check the config path.
     */
    private String resolveAppliedFileName(DlcRequiredEntry entry, List<Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (Path target : targets) {
                if (target == null) {
                    continue;
                }
                String name = target.getFileName() == null ? "" : target.getFileName().toString();
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name;
                }
            }
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank() || targets == null) {
            return null;
        }
        for (Path target : targets) {
            if (target == null || !Files.isDirectory(target)) {
                continue;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(target, base + ".*")) {
                for (Path path : stream) {
                    String name = path.getFileName() == null ? "" : path.getFileName().toString();
                    if (Json5Util.isJsonLikeName(name)) {
                        continue;
                    }
                    return name;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * A path ending in .jar or .zip is treated as the file itself; anything else is a directory.
     * Example: mods with a.jar gives mods/a.jar, while mods/a.jar stays unchanged.
     */
    private Path resolveTarget(Path targetDir, String fileName) {
        if (targetDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir;
        }
        return targetDir.resolve(fileName);
    }

    /**
     * The desired state drives the styling: desired and pending get both field_1060 and
     * field_1056, desired alone gets field_1060, and pending alone gets field_1056. Every pending
     * entry also has the restart notice appended.
     */
    private class_2561 buildEntryLabel(DlcRequiredEntry entry) {
        String name = entry.resolveDisplayName();
        boolean applied = getDesiredState(entry);
        boolean baseline = DlcRequiredRuntimeState.getBaseline(entry.getIdentifier(), applied);
        boolean pending = DlcRequiredRuntimeState.isPending(entry.getIdentifier(), baseline);

        class_2561 label = DlcTextFormatter.parse(name);
        if (applied && pending) {
            label = label.method_27661().method_27695(class_124.field_1060, class_124.field_1056);
        } else if (applied) {
            label = label.method_27661().method_27692(class_124.field_1060);
        } else if (pending) {
            label = label.method_27661().method_27692(class_124.field_1056);
        }
        if (pending) {
            label = label.method_27661().method_10852(class_2561.method_43471("dlc_manager.pending.restart"));
        }
        return label;
    }

    /**
     * Desired entries offer uninstall; all others offer download.
     */
    private String getEntryButtonLabel(DlcRequiredEntry entry) {
        boolean desired = getDesiredState(entry);
        return desired
            ? class_2561.method_43471("dlc_manager.required.uninstall").getString()
            : class_2561.method_43471("dlc_manager.required.download").getString();
    }

    /**
     * Running entries get field_22763 cleared and a blank label so the progress overlay shows;
     * every other button is restored from the current desired state. It finishes by updating
     * apply-all.
     */
    private void updateEntryButtons() {
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null) {
                continue;
            }
            class_4185 button = entryButtons.get(id);
            if (button == null) {
                continue;
            }
            InstallState state = installStates.get(id);
            if (state != null && state.running) {
                button.field_22763 = false;
                button.method_25355(class_2561.method_43470(""));
            } else {
                button.field_22763 = true;
                button.method_25355(class_2561.method_43470(getEntryButtonLabel(entry)));
            }
        }
        updateApplyAllAvailability();
    }

    /**
     * Disabled during a batch. Otherwise it is enabled only if some visible entry is not applied,
     * which checks the file system once per entry. An empty list counts as all applied and leaves
     * the button disabled. The label blanked in applyAll is restored here.
     */
    private void updateApplyAllAvailability() {
        if (applyAllButton == null) {
            return;
        }
        if (batchInstalling || batchState.running) {
            applyAllButton.field_22763 = false;
            return;
        }
        boolean allApplied = true;
        for (DlcRequiredEntry entry : visibleEntries) {
            if (entry == null) {
                continue;
            }
            if (!isApplied(entry)) {
                allApplied = false;
                break;
            }
        }
        applyAllButton.field_22763 = !allApplied;
        applyAllButton.method_25355(class_2561.method_43471("dlc_manager.required.apply_all"));
    }

    /**
     * The row spans x from 16 to width - 16 and the full line height, both ends inclusive.
     */
    private boolean isMouseOverRow(int mouseX, int mouseY, int y, int height) {
        return mouseX >= 16 && mouseX <= this.field_22789 - 16 && mouseY >= y && mouseY <= y + height;
    }

    /**
     * A button with field_22764 cleared never counts as under the pointer.
     */
    private boolean isMouseOverButton(class_4185 button, int mouseX, int mouseY) {
        if (button == null || !button.field_22764) {
            return false;
        }
        return button.method_25405(mouseX, mouseY);
    }

    /**
     * The batch bar goes over apply-all; every other bar goes over the button of a running entry
     * that is on screen.
     */
    private void renderInstallOverlays(class_332 guiGraphics) {
        if (batchState.running && applyAllButton != null && applyAllButton.field_22764) {
            drawProgressButton(guiGraphics, applyAllButton.method_46426(), applyAllButton.method_46427(),
                applyAllButton.method_25368(), applyAllButton.method_25364(), batchState.progress);
        }
        for (DlcRequiredEntry entry : visibleEntries) {
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            InstallState state = installStates.get(id);
            if (state == null || !state.running) {
                continue;
            }
            class_4185 button = entryButtons.get(id);
            if (button == null || !button.field_22764) {
                continue;
            }
            drawProgressButton(guiGraphics, button.method_46426(), button.method_46427(),
                button.method_25368(), button.method_25364(), state.progress);
        }
    }

    private void drawProgressButton(class_332 guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.method_25294(x, y, x + width, y + height, bg);
        // Progress is clamped to 0..1 before use. Example: width 72 and progress 0.5 fill 36 px
        // and print 50%.
        int filled = (int) (width * Math.max(0.0F, Math.min(1.0F, progress)));
        guiGraphics.method_25294(x, y, x + filled, y + height, fg);
        int percent = Math.round(Math.max(0.0F, Math.min(1.0F, progress)) * 100.0F);
        String label = percent + "%";
        int textX = x + (width - this.field_22793.method_1727(label)) / 2;
        int textY = y + (height - this.field_22793.field_2000) / 2 + 1;
        guiGraphics.method_51433(this.field_22793, label, textX, textY, 0xFFFFFF, false);
    }

    private void showRequiredErrorToast(String reason) {
        // Exception messages can be null, so a blank or missing reason is shown as unknown.
        String safeReason = (reason == null || reason.isBlank()) ? "unknown" : reason;
        class_310 minecraft = class_310.method_1551();
        class_370.method_1990(
            minecraft.method_1566(),
            class_370.class_9037.field_47588,
            class_2561.method_43471("dlc_manager.required.manage_title"),
            class_2561.method_43469("dlc_manager.required.error", safeReason)
        );
    }

    private void startInstall(DlcRequiredEntry entry, boolean promptRestart) {
        if (entry == null || entry.getIdentifier() == null) {
            return;
        }
        String id = entry.getIdentifier();
        // One state per identifier, reused across installs of the same entry.
        InstallState state = installStates.computeIfAbsent(id, key -> new InstallState());
        if (state.running) {
            return;
        }
        state.running = true;
        state.done = false;
        state.failed = false;
        state.progress = 0.0F;
        state.error = null;
        // Refreshes right away, so this entry's button is disabled before the work is submitted.
        updateEntryButtons();
        // The entry is installed together with its dependencies.
        List<DlcRequiredEntry> targets = DlcRequiredManager.collectDependencies(List.of(entry));

        INSTALL_EXECUTOR.submit(() -> {
            boolean didApply = false;
            try {
                didApply = installEntries(targets, state);
            } catch (Exception e) {
                state.failed = true;
                state.error = e.getMessage();
            }
            state.running = false;
            state.done = true;
            // Only true when the caller asked for a prompt; onEntryAction never does.
            boolean shouldPrompt = promptRestart && (didApply || DlcRequiredRuntimeState.hasPendingChanges());
            class_310 minecraft = class_310.method_1551();
            minecraft.execute(() -> {
                updateEntryButtons();
                if (state.failed) {
                    showRequiredErrorToast(state.error);
                } else if (shouldPrompt) {
                    minecraft.method_1507(new class_410(confirm -> {
                        if (confirm) {
                            minecraft.method_1592();
                        } else {
                            // Declining reopens this screen.
                            minecraft.method_1507(this);
                        }
                    }, class_2561.method_43471("dlc_manager.title"),
                        class_2561.method_43471("dlc_manager.required.restart_prompt"),
                        class_2561.method_43471("dlc_manager.restart_now"),
                        class_2561.method_43471("dlc_manager.restart_later")));
                }
            });
        });
    }

    /**
     * Deduplicates by identifier, keeping the first occurrence and dropping entries outside the
     * list. For each entry it picks a file name, downloads if needed, copies into the targets,
     * then sets the override to true. Returns whether any copy happened. total is at least 1, so
     * an empty list still divides safely.
     */
    private boolean installEntries(List<DlcRequiredEntry> entries, InstallState state) throws IOException, InterruptedException {
        List<DlcRequiredEntry> unique = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            if (seen.add(id)) {
                unique.add(entry);
            }
        }
        int total = Math.max(1, unique.size());
        boolean didApply = false;
        int index = 0;
        for (DlcRequiredEntry entry : unique) {
            String id = entry.getIdentifier();
            boolean applied = isApplied(entry);
            // The baseline is given the state before installing, so pending changes are measured
            // against it.
            DlcRequiredRuntimeState.getBaseline(id, applied);
            updateProgress(state, index, 0.0F, total);

            // A name already known locally is tried first, then remote metadata. A name found
            // either way becomes the resolved name, which downloadEntry then uses for the saved
            // file.
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank()) {
                fileName = resolveFileName(entry);
            }
            if (fileName == null || fileName.isBlank()) {
                // With no name known, the download decides it, and the entry's resolved name is
                // read back afterwards.
                downloadEntry(entry, state, index, total);
                fileName = entry.getResolvedFileName();
            } else {
                entry.setResolvedFileName(fileName);
                Path required = entry.resolveRequiredPath(fileName);
                if (required == null || !Files.exists(required)) {
                    downloadEntry(entry, state, index, total);
                }
            }
            // A false result, for example when the source is missing, does not stop the entry from
            // being marked installed below.
            boolean applyNow = applyEntry(entry);
            if (applyNow) {
                didApply = true;
            }
            DlcRequiredManager.updateUserRemoved(entry, false);
            DlcRequiredRuntimeState.setOverride(id, true);
            index += 1;
            // Progress steps once per finished entry: with 4 entries, finishing the second reports
            // 2 / 4 = 0.5.
            updateProgress(state, index, 0.0F, total);
        }
        updateProgress(state, total, 0.0F, total);
        return didApply;
    }

    /**
     * Tries the candidates in priority order until one succeeds. The file name comes from the
     * resolved name, then the candidate's override, then the server's suggestion, then the
     * query-stripped base name. If the target already exists, its name is adopted and nothing is
     * downloaded. An IOException moves on to the next candidate; the last one is rethrown, and
     * having no candidates throws missing download url.
     */
    private void downloadEntry(DlcRequiredEntry entry, InstallState state, int stepIndex, int totalSteps) throws IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        // Metadata lookups run here, outside the try, so their exceptions abort the whole download
        // instead of moving on to another candidate.
        List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
        IOException lastError = null;
        for (DownloadCandidate candidate : candidates) {
            try {
                String fileName = DlcDownloadUtil.sanitizeFileName(entry.getResolvedFileName());
                if (fileName == null && candidate.fileNameOverride != null) {
                    fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride);
                }
                if (fileName == null) {
                    try {
                        fileName = DlcDownloadService.suggestFileName(candidate.url);
                    } catch (IOException ignored) {
                    }
                }
                if (fileName == null) {
                    fileName = DlcDownloadUtil.stripQuery(entry.getBaseName());
                }
                Path target = entry.resolveRequiredPath(fileName);
                if (target == null) {
                    throw new IOException("invalid target path");
                }
                Files.createDirectories(target.getParent());
                if (Files.exists(target)) {
                    entry.setResolvedFileName(fileName);
                    DlcRequiredManager.ensureFileNameKey(entry, fileName);
                    return;
                }
                // Byte progress is reported only when the total size is known. Example: step 2 of
                // 4 at 30 % reports (2 + 0.3) / 4 = 0.575.
                Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName, (done, total) -> {
                    if (total > 0L) {
                        float fraction = Math.min(1.0F, (float) done / total);
                        updateProgress(state, stepIndex, fraction, totalSteps);
                    }
                }, null);
                // The name actually written may differ from the requested one, so it is stored
                // back on the entry and in the manager's file-name key.
                String actualName = downloaded.getFileName() == null ? fileName : downloaded.getFileName().toString();
                entry.setResolvedFileName(actualName);
                DlcRequiredManager.updateFileNameKey(entry, actualName);
                updateProgress(state, stepIndex + 1, 0.0F, totalSteps);
                return;
            } catch (IOException ex) {
                lastError = ex;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("missing download url");
    }

    /**
     * Returns false when no name is resolved or the source file is missing. Returns true without
     * copying when there are no targets, which still counts as applied for the restart prompt.
     * Otherwise it returns true only if at least one target received a copy.
     */
    private boolean applyEntry(DlcRequiredEntry entry) throws IOException {
        if (entry == null) {
            return false;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        Path source = entry.resolveRequiredPath(fileName);
        if (source == null || !Files.exists(source)) {
            return false;
        }
        boolean applied = false;
        if (entry.resolveAppliedTargets().isEmpty()) {
            return true;
        }
        for (Path targetDir : entry.resolveAppliedTargets()) {
            Path target = resolveTarget(targetDir, fileName);
            if (target == null) {
                continue;
            }
            // A failed copy fails the install, so the entry is not marked installed
            Files.createDirectories(target.getParent());
            // Existing target files are left as they are. REPLACE_EXISTING only matters if the
            // file appears between this check and the copy.
            if (!Files.exists(target)) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                applied = true;
            }
        }
        return applied;
    }

    /**
     * Combines the finished steps with the fraction of the current step and clamps the result to
     * 0..1. A null state is ignored.
     */
    private void updateProgress(InstallState state, int stepIndex, float fraction, int totalSteps) {
        if (state == null) {
            return;
        }
        float progress = (stepIndex + Math.max(0.0F, Math.min(1.0F, fraction))) / totalSteps;
        state.progress = Math.max(0.0F, Math.min(1.0F, progress));
    }

    /**
     * Tries Modrinth, then CurseForge, then the name in the single direct URL. Lookup failures are
     * swallowed so the next source still gets a turn. getDirectUrls is not consulted here.
     */
    private String resolveFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            try {
                ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(
                    entry.getModrinthProjectId(),
                    versionId,
                    CrossPlatformRuntime.mcVersion(),
                    CrossPlatformRuntime.loaderName()
                );
                if (version != null && version.fileName != null && !version.fileName.isBlank()) {
                    return version.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(
                    entry.getCurseforgeProjectId(),
                    curseFileId,
                    CrossPlatformRuntime.mcVersion(),
                    CrossPlatformRuntime.loaderName()
                );
                if (file != null && file.fileName != null && !file.fileName.isBlank()) {
                    return file.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return null;
    }

    /**
     * Both metadata lookups run before any ordering, whatever the priority list says, and their
     * exceptions propagate to the caller.
     */
    private List<DownloadCandidate> buildDownloadCandidates(DlcRequiredEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            version = ModrinthClient.fetchVersionByIdOrVersion(
                entry.getModrinthProjectId(),
                versionId,
                CrossPlatformRuntime.mcVersion(),
                CrossPlatformRuntime.loaderName()
            );
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            curseFile = CurseForgeClient.fetchFileByIdOrVersion(
                entry.getCurseforgeProjectId(),
                curseFileId,
                CrossPlatformRuntime.mcVersion(),
                CrossPlatformRuntime.loaderName()
            );
        }

        // The list from getDirectUrls is used when it has any non-blank URL; otherwise the single
        // direct URL is the fallback.
        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }

        // Keys must match exactly. Unknown keys add nothing, as does a source missing from the
        // list. A repeated key adds its candidates again. Example: [modrinth, directurl] with two
        // direct URLs gives three candidates, Modrinth first.
        List<String> order = entry.getDownloadPriorityList();
        for (String source : order) {
            if ("directurl".equals(source)) {
                for (String url : directUrls) {
                    candidates.add(new DownloadCandidate(url, null));
                }
                continue;
            }
            if ("curseforge".equals(source)) {
                if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                    candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName));
                }
                continue;
            }
            if ("modrinth".equals(source) && version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName));
            }
        }
        return candidates;
    }

    /**
     * Pairs a URL with the file name supplied by the platform metadata. Direct URLs carry null, so
     * their name comes from the entry, the server or the base name.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final String fileNameOverride;

        private DownloadCandidate(String url, String fileNameOverride) {
            this.url = url;
            this.fileNameOverride = fileNameOverride;
        }
    }

    private void renderTooltip(class_332 guiGraphics, DlcRequiredEntry entry, int mouseX, int mouseY) {
        if (entry == null) {
            return;
        }
        String tip = resolveTip(entry);
        if (tip == null || tip.isBlank()) {
            return;
        }
        // Wrapped to at most 260 px, or to the screen width minus 40 when that is narrower.
        int maxWidth = Math.min(260, this.field_22789 - 40);
        List<class_5481> lines = DlcTextFormatter.splitMultiline(this.field_22793, tip, maxWidth);
        guiGraphics.method_51447(this.field_22793, lines, mouseX, mouseY);
    }

    /**
     * Looks up the tip under the value of field_1883, then en_us, then the first value in the
     * map's iteration order. An entry without tips returns an empty string, and renderTooltip then
     * draws nothing.
     */
    private String resolveTip(DlcRequiredEntry entry) {
        if (entry == null || entry.getTips().isEmpty()) {
            return "";
        }
        String lang = class_310.method_1551().field_1690.field_1883;
        if (entry.getTips().containsKey(lang)) {
            return entry.getTips().get(lang);
        }
        if (entry.getTips().containsKey("en_us")) {
            return entry.getTips().get("en_us");
        }
        return entry.getTips().values().stream().findFirst().orElse("");
    }

    /**
     * The thumb height is proportional to the visible share, with a minimum of 12 px, and its
     * offset is scrollIndex / maxScroll of the free track. Example: a 110 px track showing 7 of 10
     * rows gives a 77 px thumb and 33 px of travel, so at scrollIndex 3 the thumb sits 33 px below
     * top. The early return keeps maxScroll from being zero in the division.
     */
    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }
}
