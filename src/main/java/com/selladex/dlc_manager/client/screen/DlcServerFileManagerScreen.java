/*
 * Lets the user browse, download, upload and delete files on the remote server described by the
 * given entry, as a scrolling list of rows under an editable folder path. Every remote action
 * reads the path field, runs its request on a CompletableFuture worker, and hands the result back
 * through execute before it touches the screen's fields. The loading flag is the shared gate:
 * refresh, goUp and openSelected do nothing while it is set, and each request clears it when it
 * finishes. After an upload or delete succeeds, refresh runs again. The list, the click handlers
 * and the scroll bar all compute the same row geometry from the screen height.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerFileManagerScreen extends class_437 {
    /**
     * Row pitch in pixels. It is used for drawing rows, for turning a click height into an index
     * and for the number of rows that fit.
     */
    private static final int ROW_HEIGHT = 18;

    private final class_437 parent;
    private final DlcServerEntry entry;

    private class_342 pathField;
    /**
     * Replaced as a whole by each refresh and never edited in place. On a failed listing it
     * becomes an empty list.
     */
    private List<DlcServerFileEntry> entries = new ArrayList<>();
    private int scrollIndex = 0;
    /**
     * Index into entries, or -1 for no selection. It is reset on every refresh, so it never points
     * into an older listing.
     */
    private int selectedIndex = -1;
    /**
     * These two hold the row and time of the last single click; the click handler compares them to
     * detect a double click.
     */
    private int lastClickIndex = -1;
    private long lastClickTime = 0L;

    private class_4185 refreshButton;
    private class_4185 upButton;
    private class_4185 uploadButton;
    private class_4185 saveButton;
    private class_4185 deleteButton;
    private class_4185 backButton;

    private boolean loading = false;
    private boolean draggingScroll = false;
    /**
     * Distance from the top of the thumb to the point where it was grabbed, so the thumb does not
     * jump to the pointer while it is dragged.
     */
    private int scrollDragOffset = 0;

    public DlcServerFileManagerScreen(class_437 parent, DlcServerEntry entry) {
        super(class_2561.method_43471("dlc_manager.server.files_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // The path field leaves 60 px on each side but is never narrower than 160 px, even on a
        // very narrow window.
        int fieldWidth = this.field_22789 - 120;
        if (fieldWidth < 160) {
            fieldWidth = 160;
        }
        // Init runs again whenever this screen is shown anew (after a confirm prompt or a resize),
        // so the remote folder typed so far is carried into the new field.
        String keptPath = this.pathField == null ? "" : this.pathField.method_1882();
        this.pathField = new class_342(this.field_22793, centerX - fieldWidth / 2, 36, fieldWidth, 20,
                class_2561.method_43471("dlc_manager.server.files_path"));
        this.pathField.method_1880(512);
        this.pathField.method_1852(keptPath);
        this.method_37063(this.pathField);

        int panelLeft = 24;
        int panelRight = this.field_22789 - 24;
        int buttonWidth = 90;
        int buttonHeight = 20;
        int topButtonsY = 62;
        // The four top buttons share the space evenly with five gaps. For a width of 480:
        // panelRight is 456, gap is (456 - 24 - 360) / 5 = 14, and the first button starts at x
        // 38.
        int gap = (panelRight - panelLeft - buttonWidth * 4) / 5;
        if (gap < 6) {
            gap = 6;
        }
        int startX = panelLeft + gap;

        this.refreshButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_refresh"), btn -> refresh())
                .method_46434(startX, topButtonsY, buttonWidth, buttonHeight)
                .method_46431();
        this.deleteButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_delete"), btn -> confirmDelete())
                .method_46434(startX + buttonWidth + gap, topButtonsY, buttonWidth, buttonHeight)
                .method_46431();
        this.saveButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_save"), btn -> saveSelected())
                .method_46434(startX + (buttonWidth + gap) * 2, topButtonsY, buttonWidth, buttonHeight)
                .method_46431();
        this.uploadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_upload"), btn -> uploadFile())
                .method_46434(startX + (buttonWidth + gap) * 3, topButtonsY, buttonWidth, buttonHeight)
                .method_46431();

        int bottomY = this.field_22790 - 28;
        this.upButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_up"), btn -> goUp())
                .method_46434(centerX - buttonWidth - 6, bottomY, buttonWidth, buttonHeight)
                .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> {
                    class_310.method_1551().method_1507(parent);
                })
                .method_46434(centerX + 6, bottomY, buttonWidth, buttonHeight)
                .method_46431();

        this.method_37063(refreshButton);
        this.method_37063(upButton);
        this.method_37063(uploadButton);
        this.method_37063(saveButton);
        this.method_37063(deleteButton);
        this.method_37063(backButton);

        // Called before refresh so the save button starts out disabled when there is no selection.
        updateSelectionState();
        refresh();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The parent draws first, then the title, the field label, the rows and the loading text
        // are drawn on top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.field_22789 / 2;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, 16, 0xFFFFFF);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("dlc_manager.server.files_path"), pathField.method_46426(), pathField.method_46427() - 10, 0xC8C8C8, false);

        renderList(guiGraphics);

        if (loading) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.server.files_loading"), centerX, this.field_22790 - 62, 0xC8C8C8);
        }
    }

    private void renderList(class_332 guiGraphics) {
        int listTop = 90;
        int listBottom = this.field_22790 - 40;
        // The list runs from y 90 to 40 px above the bottom. For a height of 240 that is 110 px,
        // so 110 / 18 = 6 whole rows. At least one row is always allowed.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = entries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // entries may have shrunk since the last scroll, so scrollIndex is clamped here before any
        // row is placed.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < entries.size(); i++) {
            // Only rows from scrollIndex up to scrollIndex + maxVisible are drawn, and rowY moves
            // only for drawn rows, so the first visible row sits at listTop.
            if (i < scrollIndex || i >= scrollIndex + maxVisible) {
                continue;
            }
            DlcServerFileEntry entry = entries.get(i);
            boolean selected = i == selectedIndex;
            if (selected) {
                int left = 24;
                int right = this.field_22789 - 24;
                int top = rowY + 1;
                int bottom = rowY + ROW_HEIGHT - 3;
                // A translucent fill, then four 1 px white edges, form the selection box. It is
                // drawn before the text so the label stays readable.
                guiGraphics.method_25294(left, top, right, bottom, 0x33222222);
                guiGraphics.method_25294(left, top, right, top + 1, 0xFFFFFFFF);
                guiGraphics.method_25294(left, bottom - 1, right, bottom, 0xFFFFFFFF);
                guiGraphics.method_25294(left, top, left + 1, bottom, 0xFFFFFFFF);
                guiGraphics.method_25294(right - 1, top, right, bottom, 0xFFFFFFFF);
            }
            // Folders get a trailing slash, a separate color and no size column.
            String label = entry.dir ? entry.name + "/" : entry.name;
            int color = entry.dir ? 0x6BA7FF : 0xE6E6E6;
            guiGraphics.method_51433(this.field_22793, label, 32, rowY + 4, color, false);
            if (!entry.dir) {
                String size = formatSize(entry.size);
                guiGraphics.method_51433(this.field_22793, size, this.field_22789 - 90, rowY + 4, 0x9A9A9A, false);
            }
            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int listTop = 90;
        int listBottom = this.field_22790 - 40;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        // The same geometry as renderList, worked out again so the clicked row matches the drawn
        // row.
        int maxScroll = Math.max(0, entries.size() - maxVisible);

        // The scroll thumb is checked first, because the thumb lies inside the list's height band
        // and would otherwise be taken as a row click.
        if (startScrollDrag(mouseX, mouseY, listTop, listBottom, entries.size(), maxVisible, maxScroll)) {
            return true;
        }

        if (mouseY >= listTop && mouseY <= listBottom) {
            // For example, a click at y 130 with scrollIndex 3 gives (40 / 18) = 2, plus 3, which
            // is index 5.
            int index = (int) ((mouseY - listTop) / ROW_HEIGHT) + scrollIndex;
            // The last check rejects the partly filled strip below the last whole row, where a
            // hidden entry would otherwise be selected.
            if (index >= 0 && index < entries.size() && index < scrollIndex + maxVisible) {
                long now = System.currentTimeMillis();
                // A second click on the same row within 250 ms opens it
                if (index == lastClickIndex && now - lastClickTime <= 250L) {
                    selectedIndex = index;
                    openSelected();
                    // The stored click is cleared so a third quick click counts as a new first
                    // click and does not open the row again.
                    lastClickIndex = -1;
                    lastClickTime = 0L;
                    return true;
                }
                selectedIndex = index;
                lastClickIndex = index;
                lastClickTime = now;
                updateSelectionState();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags move the list only after startScrollDrag has grabbed the thumb. Other drags go to
        // the parent.
        if (draggingScroll) {
            int listTop = 90;
            int listBottom = this.field_22790 - 40;
            int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
            int maxScroll = Math.max(0, entries.size() - maxVisible);
            updateScrollFromDrag(mouseY, listTop, listBottom, entries.size(), maxVisible, maxScroll);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (draggingScroll) {
            draggingScroll = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int listTop = 90;
        int listBottom = this.field_22790 - 40;
        // A wheel turn outside the list's band, or when everything already fits, is passed to the
        // parent.
        if (mouseY < listTop || mouseY > listBottom) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, entries.size() - maxVisible);
        if (maxScroll > 0) {
            // A positive amount moves toward the top. The list moves one row per event, whatever
            // the magnitude, and the result is clamped to the range 0 to maxScroll.
            int step = verticalAmount > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void refresh() {
        // Only one listing runs at a time. A refresh asked for during any running request is
        // dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        // The path is read here, so typing while the request runs does not change which folder is
        // listed.
        String path = pathField.method_1882().trim();
        CompletableFuture.supplyAsync(() -> loadEntries(path))
                .whenComplete((list, throwable) -> class_310.method_1551().execute(() -> {
                    loading = false;
                    // A null list means the listing failed. The failure is shown and the list is
                    // emptied, so no row of another folder stays under the path in the field.
                    if (list == null) {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.connect_failed"), class_2561.method_43473());
                    }
                    entries = list != null ? list : new ArrayList<>();
                    selectedIndex = -1;
                    updateSelectionState();
                }));
    }

    /**
     * Returns null, not an empty list, on any exception, so the caller can tell a failure apart
     * from an empty folder.
     */
    private List<DlcServerFileEntry> loadEntries(String path) {
        try {
            return DlcServerConnection.listFiles(entry, 10000, path);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void goUp() {
        String path = pathField.method_1882().trim();
        // While a request runs, refresh would drop the listing, so the path is left as it is.
        if (path.isEmpty() || loading) {
            return;
        }
        // Backslashes become slashes and one trailing slash is dropped before the last slash is
        // found. "a/b/" becomes "a" and "a" becomes "". "/a" also becomes "", because a slash at
        // index 0 counts as the root.
        String normalized = path.replace("\\", "/");
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        int idx = normalized.lastIndexOf('/');
        if (idx <= 0) {
            pathField.method_1852("");
        } else {
            pathField.method_1852(normalized.substring(0, idx));
        }
        refresh();
    }

    private void openSelected() {
        DlcServerFileEntry entry = getSelectedEntry();
        // While a request runs, refresh would drop the listing, so the folder is not entered.
        if (entry == null || loading) {
            return;
        }
        // Only folders are entered. Opening a file selects it and does nothing more.
        if (entry.dir) {
            String path = pathField.method_1882().trim();
            // An empty path means the root, so no leading slash is added.
            String next = path.isEmpty() ? entry.name : path + "/" + entry.name;
            pathField.method_1852(next);
            refresh();
        }
    }

    private void uploadFile() {
        // A null path from the picker ends the action before any request is made.
        Path file = DlcUpdateFilePicker.pickAnyFile(class_2561.method_43471("dlc_manager.server.files_upload").getString());
        if (file == null) {
            return;
        }
        String path = pathField.method_1882().trim();
        // The upload keeps the local file or folder name, placed under the current remote folder.
        String target = path.isEmpty() ? file.getFileName().toString() : path + "/" + file.getFileName().toString();
        loading = true;
        CompletableFuture.supplyAsync(() -> uploadPath(target, file))
                .whenComplete((ok, throwable) -> class_310.method_1551().execute(() -> {
                    loading = false;
                    // ok is null if the future failed, so it is checked before unboxing. A failure
                    // shows a toast and does not refresh.
                    if (ok != null && ok) {
                        refresh();
                    } else {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.files_upload_failed"), class_2561.method_43473());
                    }
                }));
    }

    private boolean upload(String target, Path file) {
        try {
            return DlcServerConnection.uploadFile(entry, 20000, target, file);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean uploadPath(String target, Path source) {
        try {
            // A single file is sent as it is. A folder is walked, and each regular file inside it
            // is sent under the target, at the same relative path.
            if (source == null || !Files.exists(source)) {
                return false;
            }
            if (!Files.isDirectory(source)) {
                return upload(target, source);
            }
            Path base = source;
            String baseTarget = target;
            try (Stream<Path> walk = Files.walk(base)) {
                return walk
                        .filter(Files::isRegularFile)
                        .allMatch(file -> {
                            Path relative = base.relativize(file);
                            String rel = relative.toString().replace("\\", "/");
                            // For example, source /x/pack with target "mods/pack" sends
                            // /x/pack/a/b.txt to "mods/pack/a/b.txt". Backslashes in the relative
                            // path become slashes first.
                            String childTarget = baseTarget.isEmpty() ? rel : baseTarget + "/" + rel;
                            try {
                                return upload(childTarget, file);
                            } catch (Exception ignored) {
                                return false;
                            }
                        });
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private void saveSelected() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        String basePath = pathField.method_1882().trim();
        String remotePath = basePath.isEmpty() ? entry.name : basePath + "/" + entry.name;
        // A folder is offered as name.zip, so "assets" is proposed as "assets.zip".
        String fileName = entry.dir ? entry.name + ".zip" : entry.name;
        Path target = DlcUpdateFilePicker.pickSaveFile(class_2561.method_43471("dlc_manager.server.files_save").getString(), fileName);
        if (target == null) {
            return;
        }
        // If the user picked a folder, the proposed name is placed inside it. If a folder entry is
        // saved under a name without ".zip", the suffix is added, so "backup" becomes
        // "backup.zip". That check is case sensitive.
        if (Files.isDirectory(target)) {
            target = target.resolve(fileName);
        } else if (entry.dir && !target.toString().endsWith(".zip")) {
            target = target.resolveSibling(target.getFileName().toString() + ".zip");
        }
        // A copy that is never reassigned, so the async lambda can capture it.
        final Path finalTarget = target;
        loading = true;
        CompletableFuture.supplyAsync(() -> download(remotePath, finalTarget))
                .whenComplete((ok, throwable) -> class_310.method_1551().execute(() -> {
                    loading = false;
                    // Unlike upload and delete, a save shows a toast for success as well as for
                    // failure, and it does not refresh the list.
                    if (ok != null && ok) {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.files_save_success"), class_2561.method_43473());
                    } else {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.files_save_failed"), class_2561.method_43473());
                    }
                }));
    }

    private boolean download(String remotePath, Path target) {
        try {
            return DlcServerConnection.downloadFile(entry, 20000, remotePath, target);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateSelectionState() {
        if (saveButton != null) {
            // Only the save button follows the selection. Delete checks the selection itself in
            // confirmDelete. The null check skips the call when the button has not been built yet.
            saveButton.field_22763 = getSelectedEntry() != null;
        }
    }

    private void confirmDelete() {
        DlcServerFileEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        class_2561 title = class_2561.method_43471("dlc_manager.server.files_delete");
        class_2561 message = class_2561.method_43469("dlc_manager.server.files_delete_confirm", entry.name);
        // The entry is captured when the first prompt opens, so both prompts and the delete act on
        // the same row even if the selection changes.
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                // Deleting needs two confirmations in a row. Declining either one returns to this
                // screen and does not delete.
                confirmDeleteAgain(entry);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private void confirmDeleteAgain(DlcServerFileEntry entry) {
        class_2561 title = class_2561.method_43471("dlc_manager.server.files_delete");
        class_2561 message = class_2561.method_43469("dlc_manager.server.files_delete_confirm_again", entry.name);
        class_310.method_1551().method_1507(new class_410(accepted -> {
            if (accepted) {
                // The delete starts before this screen is shown again. Showing it runs init, whose
                // refresh is dropped because loading is already set, so the list reloads only
                // after the delete succeeds.
                deleteSelected(entry);
                class_310.method_1551().method_1507(this);
            } else {
                class_310.method_1551().method_1507(this);
            }
        }, title, message, class_2561.method_43471("dlc_manager.confirm_yes"), class_2561.method_43471("dlc_manager.confirm_no")));
    }

    private void deleteSelected(DlcServerFileEntry entry) {
        String path = pathField.method_1882().trim();
        // The remote path is built from the field at the time of deleting, joined to the captured
        // name.
        String target = path.isEmpty() ? entry.name : path + "/" + entry.name;
        loading = true;
        CompletableFuture.supplyAsync(() -> delete(target))
                .whenComplete((ok, throwable) -> class_310.method_1551().execute(() -> {
                    loading = false;
                    if (ok != null && ok) {
                        refresh();
                    } else {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.files_delete_failed"), class_2561.method_43473());
                    }
                }));
    }

    private boolean delete(String path) {
        try {
            return DlcServerConnection.deleteFile(entry, 15000, path);
        } catch (Exception ignored) {
            return false;
        }
    }

    private DlcServerFileEntry getSelectedEntry() {
        // Gives null for -1, and for any index beyond a listing that has since shrunk.
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return null;
        }
        return entries.get(selectedIndex);
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // With no overflow there is nothing to scroll, so no track is drawn.
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 20;
        int barWidth = 6;
        // The thumb height is proportional to the visible share, but at least 20 px. With a 110 px
        // track, 6 visible rows and 10 rows in total, it is 66 px, and at scrollIndex 4 of 4 it
        // sits at 90 + 44 = 134, ending exactly at the bottom.
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        int barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean startScrollDrag(double mouseX, double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return false;
        }
        int barX = this.field_22789 - 20;
        int barWidth = 6;
        int trackHeight = bottom - top;
        // This repeats the geometry of drawScrollBar, so a grab is tested against exactly the
        // thumb that was drawn. The two must change together.
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll);
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            draggingScroll = true;
            scrollDragOffset = (int) (mouseY - barY);
            return true;
        }
        return false;
    }

    private void updateScrollFromDrag(double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // With nothing to scroll, the list is pinned to the top.
        if (totalLines <= maxVisible || maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int minY = top;
        int maxY = bottom - barHeight;
        // The thumb top follows the pointer minus the grab offset, clamped to the track. It is
        // then mapped back to a row. With offset 10, mouseY 120 gives barY 110, so 20 of 44 is
        // about 0.45, times a maxScroll of 4 is 1.8, which rounds to 2.
        int barY = (int) Math.max(minY, Math.min(maxY, mouseY - scrollDragOffset));
        int range = Math.max(1, maxY - minY);
        double ratio = (double) (barY - minY) / range;
        scrollIndex = Math.max(0, Math.min(maxScroll, (int) Math.round(ratio * maxScroll)));
    }

    private String formatSize(long size) {
        // Zero or negative sizes print nothing.
        if (size <= 0) {
            return "";
        }
        // The tests are strictly greater than, so exactly 1024 prints "1024 B" and exactly 1 MiB
        // prints "1024.0 KB". 2048 prints "2.0 KB". String.format uses the default locale, so the
        // decimal mark can vary.
        if (size > 1024 * 1024) {
            return String.format("%.1f MB", size / 1024.0 / 1024.0);
        }
        if (size > 1024) {
            return String.format("%.1f KB", size / 1024.0);
        }
        return size + " B";
    }
}
