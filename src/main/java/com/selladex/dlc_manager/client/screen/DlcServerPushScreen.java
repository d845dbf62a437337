/*
 * Implements a file-picker screen for browsing the game directory, ticking single files or whole
 * folders, and pushing the chosen paths to one server entry in overwrite or diff mode.
 * openDirectory and goUp keep currentDir under rootDir, and refreshEntries rebuilds the sorted
 * listing that drawing and clicks index into. The selection is a set of forward-slash paths
 * relative to rootDir; a folder checkbox takes its state from a cached recursive file list. A push
 * passes two confirmation dialogs, runs the network call on another thread and applies the result
 * back through the client's execute. updateLabels must follow every change to selection, mode,
 * directory or pushing so that button labels and field_22763 flags match the state.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerPushScreen extends class_437 {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;

    private final class_437 parent;
    private final DlcServerEntry entry;

    private class_4185 modeButton;
    private class_4185 pushButton;
    private class_4185 backButton;
    private class_4185 upButton;
    private class_4185 clearButton;
    /**
     * Chooses the mode string sent by doPush: true sends "overwrite", false sends "diff".
     */
    private boolean overwriteMode = true;

    /**
     * Set from startPush until the async result is handled; it blocks a second push and mode
     * changes meanwhile.
     */
    private boolean pushing;
    private String statusText;
    private String errorText;
    private final Path rootDir;
    private Path currentDir;
    /**
     * Holds paths relative to rootDir with '/' separators; insertion order is kept, so the list
     * handed to the push follows the order files were ticked.
     */
    private final Set<String> selectedFiles = new LinkedHashSet<>();
    /**
     * Keyed by the directory path as stored in a FileEntry; nothing in this class removes or
     * refreshes an entry once stored.
     */
    private final Map<Path, List<String>> dirFilesCache = new HashMap<>();
    private List<FileEntry> entries = List.of();
    /**
     * Index of the first drawn row; the wheel clamps it only at zero, and drawing lowers it to the
     * current maximum.
     */
    private int scrollIndex;
    private boolean draggingScrollBar;

    public DlcServerPushScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.server.push_title"));
        this.parent = parent;
        this.entry = entry;
        // Made absolute and normalized so the startsWith checks in openDirectory, goUp and
        // toRelative compare paths of the same form.
        this.rootDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        this.currentDir = rootDir;
    }

    @Override
    protected void method_25426() {
        int buttonHeight = 20;
        int pad = 20;
        int bottomY = this.field_22790 - 28;

        int modeWidth = 96;
        int pushWidth = 96;
        int backWidth = 96;
        int gap = 6;

        class_2561 modeLabel = class_2561.method_43471("dlc_manager.server.push_mode");
        int modeLabelWidth = this.field_22793.method_27525(modeLabel);
        int modeX = pad + modeLabelWidth + gap;

        // Created with an empty label; updateLabels, reached through refreshEntries below, fills
        // in the overwrite or diff text.
        this.modeButton = class_4185.method_46430(class_2561.method_43473(), btn -> toggleMode())
                .method_46434(modeX, bottomY, modeWidth, buttonHeight)
                .method_46431();

        int edgePadding = 10;
        int backX = this.field_22789 - edgePadding - backWidth;
        // Push and back sit right-aligned; with a width of 427, backX = 427 - 10 - 96 = 321 and
        // pushX = 321 - 6 - 96 = 219.
        int pushX = backX - gap - pushWidth;

        this.pushButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.push_start"), btn -> confirmPush())
                .method_46434(pushX, bottomY, pushWidth, buttonHeight)
                .method_46431();

        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"),
                        btn -> class_310.method_1551().method_1507(parent))
                .method_46434(backX, bottomY, backWidth, buttonHeight)
                .method_46431();

        int topButtonY = 56;
        this.upButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.push_up"),
                        btn -> goUp())
                .method_46434(pad, topButtonY, 70, buttonHeight)
                .method_46431();

        this.clearButton = class_4185.method_46430(class_2561.method_43469("dlc_manager.server.push_clear_selection", 0),
                        btn -> clearSelection())
                .method_46434(this.field_22789 - pad - 140, topButtonY, 140, buttonHeight)
                .method_46431();

        method_37063(this.modeButton);
        method_37063(this.pushButton);
        method_37063(this.backButton);
        method_37063(this.upButton);
        method_37063(this.clearButton);
        // Builds the listing for currentDir, resets scrolling and, through refreshEntries, already
        // calls updateLabels once the buttons exist.
        refreshEntries();
        updateLabels();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, 20, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43469("dlc_manager.server.push_current_dir", getCurrentDirLabel()), 20, 36, 0xC8C8C8, false);

        if (!selectedFiles.isEmpty()) {
            guiGraphics.method_51439(this.field_22793,
                    class_2561.method_43469("dlc_manager.server.push_selected_count", selectedFiles.size()), 20, 48, 0xC8C8C8, false);
        }
        if (errorText != null && !errorText.isBlank()) {
            guiGraphics.method_51433(this.field_22793, errorText, 20, 48, 0xE6E6E6, false);
        }

        // With a height of 240 the list spans y 80 to 180, so maxVisible = 100 / 10 = 10, and 25
        // entries give maxScroll 15.
        int listTop = 80;
        int listBottom = this.field_22790 - 60;
        int listHeight = listBottom - listTop;
        int maxVisible = Math.max(1, listHeight / LINE_HEIGHT);
        int totalLines = entries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The wheel handler never checks the upper bound, so the clamp happens here before any row
        // is read.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        // Draws only the rows in the visible window, each LINE_HEIGHT below the last; folders get
        // a blue label and a trailing slash.
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            FileEntry entry = entries.get(i);
            int rowY = listTop + (i - scrollIndex) * LINE_HEIGHT;
            SelectionState state = getEntryState(entry);
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, state);
            int color = entry.isDir ? 0x66A8FF : 0xE6E6E6;
            String label = entry.isDir ? entry.name + "/" : entry.name;
            guiGraphics.method_51433(this.field_22793, label, 26, rowY, color, false);
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible);

        class_2561 modeLabel = class_2561.method_43471("dlc_manager.server.push_mode");
        guiGraphics.method_51439(this.field_22793, modeLabel, 20, this.field_22790 - 23, 0xC8C8C8, false);

        if (this.pushing) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.method_25300(this.field_22793, text, centerX, this.field_22790 - 48, 0xC8C8C8);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Repeats the geometry from drawing so a click maps to a row: mouseY 95 with scrollIndex 3
        // gives (95 - 80) / 10 + 3 = row 4.
        if (button == 0) {
            int listTop = 80;
            int listBottom = this.field_22790 - 60;
            int listHeight = listBottom - listTop;
            int maxVisible = Math.max(1, listHeight / LINE_HEIGHT);
            int index = (int) ((mouseY - listTop) / LINE_HEIGHT) + scrollIndex;
            if (mouseY >= listTop && mouseY <= listBottom && index >= 0 && index < entries.size()) {
                FileEntry entry = entries.get(index);
                // Only the checkbox column, x 12 to 24, toggles a selection; elsewhere on a folder
                // row the click opens the folder, and on a file row it falls through.
                if (mouseX >= CHECKBOX_X && mouseX <= 24) {
                    toggleEntry(entry);
                    return true;
                }
                if (entry.isDir) {
                    openDirectory(entry.path);
                    return true;
                }
            }
            // Matches the 6-pixel track that drawScrollBar draws 10 pixels from the right edge,
            // and starts a drag that the move and release handlers continue and end.
            int barX = this.field_22789 - 10;
            if (mouseX >= barX && mouseX <= barX + 6 && mouseY >= listTop && mouseY <= listBottom) {
                draggingScrollBar = true;
                updateScrollFromDrag(mouseY);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScrollBar = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY != 0) {
            // Moves one row per wheel event whatever the delta's size; a positive delta moves
            // toward the top.
            scrollIndex = Math.max(0, scrollIndex - (int) Math.signum(deltaY));
            return true;
        }
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Centers the thumb on the cursor and maps its travel linearly onto 0 to maxScroll. With a
     * list of 100 px, 10 visible and 25 entries, the thumb is 40 px tall and travel is 60; mouseY
     * 130 gives relY 30, so scrollIndex = round(30 * 15 / 60) = 8.
     */
    private void updateScrollFromDrag(double mouseY) {
        int listTop = 80;
        int listBottom = this.field_22790 - 60;
        int total = entries.size();
        int visible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int maxScroll = Math.max(0, total - visible);
        // When everything fits there is no travel to map, and this return also keeps the division
        // below from meeting a zero maxScroll.
        if (maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        int barHeight = Math.max(10, (listBottom - listTop) * visible / total);
        int maxBarTravel = (listBottom - listTop) - barHeight;
        int relY = (int) mouseY - listTop - barHeight / 2;
        relY = Math.max(0, Math.min(maxBarTravel, relY));
        scrollIndex = (int) Math.round(relY * ((double) maxScroll / maxBarTravel));
    }

    private void toggleMode() {
        if (this.pushing) {
            return;
        }
        overwriteMode = !overwriteMode;
        updateLabels();
    }

    /**
     * The null checks let this run before the buttons are built; each button's field_22763 flag is
     * cleared while pushing, clear also needs a non-empty selection, and up also needs to be below
     * rootDir.
     */
    private void updateLabels() {
        if (this.modeButton != null) {
            class_2561 modeLabel = overwriteMode
                    ? class_2561.method_43471("dlc_manager.server.push_mode_overwrite")
                    : class_2561.method_43471("dlc_manager.server.push_mode_diff");
            this.modeButton.method_25355(modeLabel);
            this.modeButton.field_22763 = !this.pushing;
        }

        if (this.pushButton != null) {
            this.pushButton.field_22763 = !this.pushing;
        }

        if (this.backButton != null) {
            this.backButton.field_22763 = !this.pushing;
        }

        if (this.clearButton != null) {
            this.clearButton.method_25355(class_2561.method_43469("dlc_manager.server.push_clear_selection", selectedFiles.size()));
            this.clearButton.field_22763 = !this.pushing && !selectedFiles.isEmpty();
        }

        if (this.upButton != null) {
            this.upButton.field_22763 = !this.pushing && !currentDir.equals(rootDir);
        }
    }

    /**
     * An empty selection ends with a toast and no dialog; otherwise the first dialog shows the
     * file count and mode, and a no answer shows this screen again.
     */
    private void confirmPush() {
        if (selectedFiles.isEmpty()) {
            class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                class_2561.method_43471("dlc_manager.server.push_no_selection"), class_2561.method_43473());
            return;
        }

        class_2561 title = class_2561.method_43471("dlc_manager.server.push_title");
        class_2561 message = class_2561.method_43469("dlc_manager.server.push_confirm", buildTargetLabel(), getModeLabel());
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                confirmPushAgain();
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * A yes starts the push before this screen is shown again, so the screen comes back with
     * pushing already set and its buttons updated.
     */
    private void confirmPushAgain() {
        class_2561 title = class_2561.method_43471("dlc_manager.server.push_title");
        class_2561 message = class_2561.method_43471("dlc_manager.server.push_confirm_again");
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                startPush();
                class_310.method_1551().method_1507(this);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * The pushing guard keeps a repeated confirmation from starting a second concurrent push.
     */
    private void startPush() {
        if (pushing) {
            return;
        }
        pushing = true;
        statusText = class_2561.method_43471("dlc_manager.server.pushing").getString();
        updateLabels();
        // Copies the selection here on the client thread, where the mutable set lives, before the
        // network call.
        List<String> files = new ArrayList<>(selectedFiles);
        // doPush runs through supplyAsync on another thread; the handler is posted with execute so
        // the fields and buttons change on the client thread. An exception leaves ok null, which
        // counts as failure.
        CompletableFuture.supplyAsync(() -> doPush(files)).whenComplete((ok, ex) ->
                class_310.method_1551().execute(() -> {
                    // Cleared before updateLabels so the buttons come back once the toast is
                    // shown.
                    pushing = false;
                    if (ok != null && ok) {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.push_success"), class_2561.method_43473());
                    } else {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.push_failed"), class_2561.method_43473());
                    }
                    updateLabels();
                }));
    }

    /**
     * Reads overwriteMode from the worker thread; toggleMode refuses changes while pushing, so the
     * value cannot change during the call. Any exception becomes false and so the failure toast.
     */
    private boolean doPush(List<String> files) {
        try {
            if (files.isEmpty()) {
                return false;
            }
            return DlcServerConnection.push(entry, 20000, List.of(), files, overwriteMode ? "overwrite" : "diff",
                    CrossPlatformRuntime.playerName(), CrossPlatformRuntime.playerUuid());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reports only how many files are selected, not their names.
     */
    private String buildTargetLabel() {
        return class_2561.method_43469("dlc_manager.server.push_selected_count", selectedFiles.size()).getString();
    }

    private String getModeLabel() {
        return overwriteMode
                ? class_2561.method_43471("dlc_manager.server.push_mode_overwrite").getString()
                : class_2561.method_43471("dlc_manager.server.push_mode_diff").getString();
    }

    private void refreshEntries() {
        entries = listEntries(currentDir);
        scrollIndex = 0;
        updateLabels();
    }

    /**
     * A missing or non-directory path gives an empty list; a listing error keeps the rows read so
     * far, which are still sorted below.
     */
    private List<FileEntry> listEntries(Path dir) {
        List<FileEntry> result = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) {
            return result;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path path : stream) {
                if (path == null) {
                    continue;
                }
                boolean isDir = Files.isDirectory(path);
                String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
                result.add(new FileEntry(path, name, isDir));
            }
        } catch (Exception ignored) {
        }
        // Directories first, then case-insensitive by name
        result.sort(Comparator.comparing((FileEntry e) -> !e.isDir).thenComparing(e -> e.name.toLowerCase()));
        return result;
    }

    private void openDirectory(Path dir) {
        if (dir == null) {
            return;
        }
        // Normalizing first means a path with ".." cannot step above rootDir and pass the
        // startsWith check.
        Path normalized = dir.toAbsolutePath().normalize();
        if (!normalized.startsWith(rootDir) || !Files.isDirectory(normalized)) {
            return;
        }
        currentDir = normalized;
        refreshEntries();
    }

    private void goUp() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            return;
        }
        Path parentDir = currentDir.getParent();
        // Stops at rootDir; the startsWith check also refuses a parent that lies outside the root.
        if (parentDir == null || !parentDir.startsWith(rootDir)) {
            return;
        }
        currentDir = parentDir;
        refreshEntries();
    }

    /**
     * A folder holding 3 files with 1 of them selected returns PARTIAL at the second mixed file; a
     * folder with no regular files beneath it is always NONE.
     */
    private SelectionState getEntryState(FileEntry entry) {
        if (entry == null) {
            return SelectionState.NONE;
        }
        if (!entry.isDir) {
            String rel = toRelative(entry.path);
            return rel != null && selectedFiles.contains(rel) ? SelectionState.ALL : SelectionState.NONE;
        }
        // Runs for every visible folder row on each draw, which is why getDirFiles caches its
        // recursive walk.
        List<String> files = getDirFiles(entry.path);
        if (files.isEmpty()) {
            return SelectionState.NONE;
        }
        boolean anySelected = false;
        boolean anyUnselected = false;
        for (String file : files) {
            if (selectedFiles.contains(file)) {
                anySelected = true;
            } else {
                anyUnselected = true;
            }
            if (anySelected && anyUnselected) {
                return SelectionState.PARTIAL;
            }
        }
        return anySelected ? SelectionState.ALL : SelectionState.NONE;
    }

    private void toggleEntry(FileEntry entry) {
        if (entry == null) {
            return;
        }
        if (!entry.isDir) {
            String rel = toRelative(entry.path);
            if (rel == null || rel.isBlank()) {
                return;
            }
            // add returns false when the path is already present, so one call both selects and
            // unselects.
            if (!selectedFiles.add(rel)) {
                selectedFiles.remove(rel);
            }
            updateLabels();
            return;
        }
        List<String> files = getDirFiles(entry.path);
        if (files.isEmpty()) {
            return;
        }
        boolean allSelected = true;
        for (String file : files) {
            if (!selectedFiles.contains(file)) {
                allSelected = false;
                break;
            }
        }
        // A fully selected folder is cleared; a folder with none or only some of its files
        // selected gets all of them, so PARTIAL goes to ALL.
        if (allSelected) {
            selectedFiles.removeAll(files);
        } else {
            selectedFiles.addAll(files);
        }
        updateLabels();
    }

    private List<String> getDirFiles(Path dir) {
        if (dir == null) {
            return List.of();
        }
        List<String> cached = dirFilesCache.get(dir);
        if (cached != null) {
            return cached;
        }
        List<String> files = new ArrayList<>();
        // Files.walk descends into every subfolder; only regular files are kept, so empty folders
        // add nothing.
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.filter(Files::isRegularFile).forEach(path -> {
                String rel = toRelative(path);
                if (rel != null && !rel.isBlank()) {
                    files.add(rel);
                }
            });
        } catch (Exception ignored) {
        }
        // The list is stored even after a walk error, so a partial result stays cached for later
        // draws and toggles.
        dirFilesCache.put(dir, files);
        return files;
    }

    // Path relative to the game directory with forward slashes, or null if outside it
    private String toRelative(Path path) {
        if (path == null) {
            return null;
        }
        // With rootDir /game, /game/config/a.json becomes "config/a.json"; a path outside rootDir
        // gives null.
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(rootDir)) {
            return null;
        }
        Path relative = rootDir.relativize(normalized);
        String rel = relative.toString();
        // rootDir itself relativizes to an empty path, which is refused so the root can never
        // enter the selection.
        if (rel.isBlank()) {
            return null;
        }
        // Turns Windows separators into '/' so the same file gives the same key on every platform.
        return rel.replace('\\', '/');
    }

    private void clearSelection() {
        selectedFiles.clear();
        updateLabels();
    }

    private String getCurrentDirLabel() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            return "/";
        }
        // Below the root the label is the relative path with a leading slash, such as
        // "/config/sub".
        String rel = rootDir.relativize(currentDir).toString().replace('\\', '/');
        return "/" + rel;
    }

    /**
     * With size 8 this draws an 8x8 border in the state color, a 6x6 black inner area, then either
     * a 4x4 fill for ALL or a 4-wide, 2-high grey bar at y + 3 for PARTIAL.
     */
    private void drawCheckbox(class_332 guiGraphics, int x, int y, int size, SelectionState state) {
        boolean checked = state == SelectionState.ALL;
        int color = checked ? 0xFF66FF66 : 0xFF777777;
        guiGraphics.method_25294(x, y, x + size, y + size, color);
        guiGraphics.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000);
        if (checked) {
            guiGraphics.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF66FF66);
        } else if (state == SelectionState.PARTIAL) {
            int barY = y + size / 2 - 1;
            guiGraphics.method_25294(x + 2, barY, x + size - 2, barY + 2, 0xFFBBBBBB);
        }
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int total, int visible) {
        // No bar is drawn when every row fits, matching the early return in updateScrollFromDrag.
        if (total <= visible) {
            return;
        }
        int barHeight = Math.max(10, (bottom - top) * visible / total);
        int barX = this.field_22789 - 10;
        int maxScroll = total - visible;
        // Places the thumb in proportion to scroll: 40 px thumb, 60 px travel and scrollIndex 8 of
        // 15 give barY = 80 + 60 * 8 / 15 = 112.
        int barY = top + (bottom - top - barHeight) * scrollIndex / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, top, barX + 6, bottom, 0xFF2B2B2B);
        guiGraphics.method_25294(barX, barY, barX + 6, barY + barHeight, 0xFFCCCCCC);
    }

    /**
     * One listing row; name is the last path element, or the full path when that element is null,
     * and path feeds toRelative, getDirFiles and openDirectory.
     */
    private static final class FileEntry {
        private final Path path;
        private final String name;
        private final boolean isDir;

        private FileEntry(Path path, String name, boolean isDir) {
            this.path = path;
            this.name = name;
            this.isDir = isDir;
        }
    }

    /**
     * PARTIAL only arises for folders, and drawCheckbox shows it as a bar instead of a fill.
     */
    private enum SelectionState {
        NONE,
        PARTIAL,
        ALL
    }

}
