/*
 * Builds a scrollable two-column grid of buttons from the quick-command catalog, with labelled
 * separator rows, and sends the chosen command over RCON. The layout pass in method_25426 gives
 * each entry an unscrolled y in baseY, and updateButtonPositions subtracts the shared scroll
 * offset to move the buttons and set their visibility. The drawing code for separators and the
 * scrollbar reads the same scroll and baseY values. Wheel and scrollbar-drag input both clamp
 * scroll to getMaxScroll, which recomputes content height with the same row rules as the layout.
 * Command replies arrive on a CompletableFuture and are posted through
 * class_310.method_1551().execute before the status text or failure notice changes.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.rcon.DlcRconQuickCommandCatalog;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcServerRconQuickScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry serverEntry;
    private final int port;
    private final String password;
    /**
     * Rebuilt in catalog order on every call of method_25426. That order alone decides rows and
     * columns.
     */
    private final List<QuickEntry> quickEntries = new ArrayList<>();
    /**
     * Only command replies set this, so it stays null and undrawn until the first response.
     */
    private String statusText;
    private class_4185 backButton;
    private boolean draggingScrollbar;
    /**
     * Pixel offset subtracted from every entry's baseY. It survives a re-layout and is clamped
     * again afterwards.
     */
    private int scroll;
    /**
     * Together with panelLeft, panelRight and panelBottom, this bounds both the wheel hit area and
     * the band in which entries count as visible.
     */
    private int panelTop;
    private int panelBottom;
    private int panelLeft;
    private int panelRight;
    private int scrollbarX;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonGap;

    public DlcServerRconQuickScreen(class_437 parent, DlcServerEntry serverEntry, int port, String password) {
        super(class_2561.method_43471("dlc_manager.server.rcon_common"));
        this.parent = parent;
        this.serverEntry = serverEntry;
        this.port = port;
        // A null password is stored as an empty string, so the RCON call never receives null from
        // here.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void method_25426() {
        // Cleared first so a repeated call rebuilds the list instead of appending the catalog a
        // second time.
        quickEntries.clear();
        for (DlcRconQuickCommandCatalog.QuickCommandItem item : DlcRconQuickCommandCatalog.commandItems()) {
            if (item.separator()) {
                addSeparator(item.labelKey());
            } else {
                addCommand(item.labelKey(), item.command());
            }
        }

        int margin = 20;
        panelLeft = margin;
        // This leaves a 16 px column for the scrollbar. At width 400, panelLeft is 20, panelRight
        // is 364 and scrollbarX is 382.
        panelRight = field_22789 - margin - 16;
        panelTop = 40;
        panelBottom = field_22790 - 50;
        scrollbarX = field_22789 - margin + 2;

        // Half of the inner width minus the 6 px column gap, at least 120. At width 400 this is
        // (400-40-6)/2 = 177, so the columns start at x1 = 20 and x2 = 203.
        buttonWidth = Math.max(120, (field_22789 - margin * 2 - 6) / 2);
        buttonHeight = 20;
        buttonGap = 6;
        int x1 = field_22789 / 2 - buttonWidth - 3;
        int x2 = field_22789 / 2 + 3;
        int y = panelTop;
        int col = 0;
        // Two-column layout; a separator always starts on its own row.
        for (QuickEntry quickEntry : quickEntries) {
            if (quickEntry.separator) {
                // A half-filled row is closed before the separator, so the separator never shares
                // a row with a button.
                if (col != 0) {
                    y += buttonHeight + buttonGap;
                    col = 0;
                }
                quickEntry.baseY = y;
                y += buttonHeight + buttonGap;
                continue;
            }
            int x = col == 0 ? x1 : x2;
            // The lambda captures this entry's command, so each button sends its own text.
            quickEntry.button = class_4185.method_46430(class_2561.method_43471(quickEntry.labelKey), btn -> runCommand(quickEntry.command))
                    .method_46434(x, y, buttonWidth, buttonHeight)
                    .method_46431();
            this.method_37063(quickEntry.button);
            // baseY is the unscrolled position. updateButtonPositions applies the offset later.
            quickEntry.baseY = y;
            col++;
            if (col >= 2) {
                y += buttonHeight + buttonGap;
                col = 0;
            }
        }

        // The back button sits at a fixed position outside the panel and is not moved by
        // scrolling.
        backButton = class_4185.method_46430(class_2561.method_43471("gui.back"), btn -> class_310.method_1551().method_1507(parent))
                .method_46434(field_22789 / 2 - 40, field_22790 - 30, 80, 20)
                .method_46431();
        this.method_37063(backButton);

        // Keeps the scroll within the new layout's range, then applies it and the visibility to the
        // freshly created buttons.
        scroll = Math.min(scroll, getMaxScroll());
        updateButtonPositions();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), field_22789 / 2, 16, 0xFFFFFF);
        // The status line is drawn only when it has non-blank text.
        if (statusText != null && !statusText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, statusText, field_22789 / 2, field_22790 - 52, 0xC8C8C8);
        }
        // Drawn after super so the separator lines and labels appear over what super renders.
        drawSeparators(guiGraphics);
        drawScrollbar(guiGraphics);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only wheel input inside the panel rectangle scrolls the list. Anything else, or a list
        // that fits, goes to super.
        if (mouseX >= panelLeft && mouseX <= panelRight && mouseY >= panelTop && mouseY <= panelBottom) {
            int maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                // One event moves one row (buttonHeight + buttonGap = 26) and uses only the sign
                // of vertical. With maxScroll 40, scrolling down from 0 gives 26, then min(40, 52)
                // = 40.
                scroll = Math.max(0, Math.min(maxScroll, scroll + (vertical > 0 ? -1 : 1) * (buttonHeight + buttonGap)));
                updateButtonPositions();
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (isOnScrollbar(mouseX, mouseY)) {
            // A press on the bar starts a drag and jumps the thumb centre to the pointer straight
            // away.
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            // Once a drag has started, movement keeps scrolling even after the pointer leaves the
            // bar, until release.
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Cleared on any release, wherever it happens, before the event goes to super.
        draggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    private void runCommand(String command) {
        String host = serverEntry == null ? "" : serverEntry.host;
        // If execute throws, whenComplete receives a null response, so an exception and a null
        // reply take the same failure path.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    if (response == null) {
                        class_370.method_1990(class_310.method_1551().method_1566(), class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.rcon_exec_failed"), class_2561.method_43473());
                    } else {
                        statusText = class_2561.method_43469("dlc_manager.server.rcon_response", response).getString();
                    }
                }));
    }

    private void updateButtonPositions() {
        for (QuickEntry quickEntry : quickEntries) {
            // An entry counts as visible if any part overlaps the band from panelTop to
            // panelBottom - 2. With panelTop 40 and scroll 26, baseY 40 gives y 14 and 14+20 < 40,
            // so it is hidden, while baseY 66 gives y 40 and stays shown.
            int y = quickEntry.baseY - scroll;
            if (quickEntry.separator) {
                quickEntry.visible = y + buttonHeight >= panelTop && y <= panelBottom - 2;
                continue;
            }
            quickEntry.button.method_46419(y);
            boolean visible = y + buttonHeight >= panelTop && y <= panelBottom - 2;
            // Both widget flags follow the same overlap test.
            quickEntry.button.field_22764 = visible;
            quickEntry.button.field_22763 = visible;
        }
    }

    /**
     * Mirrors the row rules of the layout loop in method_25426, so the two must be changed
     * together. With five commands and no separators there are three rows (78 px). With a 60 px
     * panel this gives 18.
     */
    private int getMaxScroll() {
        if (quickEntries.isEmpty()) {
            return 0;
        }
        int totalHeight = 0;
        int col = 0;
        for (QuickEntry quickEntry : quickEntries) {
            if (quickEntry.separator) {
                if (col != 0) {
                    totalHeight += buttonHeight + buttonGap;
                    col = 0;
                }
                totalHeight += buttonHeight + buttonGap;
                continue;
            }
            col++;
            if (col >= 2) {
                totalHeight += buttonHeight + buttonGap;
                col = 0;
            }
        }
        // A trailing half row still takes a full row of height.
        if (col != 0) {
            totalHeight += buttonHeight + buttonGap;
        }
        int visibleHeight = panelBottom - panelTop;
        return Math.max(0, totalHeight - visibleHeight);
    }

    /**
     * The thumb height is the visible share of the total height, at least 20 px. Visible 60 and
     * maxScroll 18 give total 78, a thumb of 60*60/78 = 46 and travel 14, so scroll 18 puts the
     * thumb at 40+14 = 54, flush with the track end at 100.
     */
    private void drawScrollbar(class_332 guiGraphics) {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int barWidth = 6;
        int barX = scrollbarX;
        int trackTop = panelTop;
        int trackBottom = panelBottom;
        int trackHeight = trackBottom - trackTop;
        int visibleHeight = panelBottom - panelTop;
        int totalHeight = visibleHeight + maxScroll;
        int barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, totalHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = trackTop + (maxTrack * scroll) / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        // The hit area is 8 px wide and starts 1 px left of the 6 px drawn bar, giving a 1 px
        // margin on each side.
        int barWidth = 8;
        int barX = scrollbarX - 1;
        return mouseX >= barX && mouseX <= barX + barWidth
                && mouseY >= panelTop && mouseY <= panelBottom;
    }

    /**
     * Inverts the drawScrollbar mapping so the thumb centre follows the pointer. With trackTop 40,
     * thumb 46, travel 14 and maxScroll 18, mouseY 70 gives target 70-40-23 = 7 and scroll 7*18/14
     * = 9.
     */
    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = panelTop;
        int trackBottom = panelBottom;
        int trackHeight = trackBottom - trackTop;
        int visibleHeight = panelBottom - panelTop;
        int totalHeight = visibleHeight + maxScroll;
        int barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, totalHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
        updateButtonPositions();
    }

    private void drawSeparators(class_332 guiGraphics) {
        int left = panelLeft;
        int right = scrollbarX - 6;
        for (QuickEntry quickEntry : quickEntries) {
            if (!quickEntry.separator) {
                continue;
            }
            // visible is set by updateButtonPositions, so separators outside the band are skipped
            // here.
            if (!quickEntry.visible) {
                continue;
            }
            int y = quickEntry.baseY - scroll;
            String text = class_2561.method_43471(quickEntry.labelKey).getString();
            int textWidth = this.field_22793.method_1727(text);
            // The label is centred between left and right, but never starts before left + 6. A
            // line is drawn on each side with a 6 px gap, and a side is skipped when the label
            // leaves it no room.
            int textX = Math.max(left + 6, (left + right - textWidth) / 2);
            int lineY = y + buttonHeight / 2;
            int leftLineEnd = Math.max(left, textX - 6);
            int rightLineStart = Math.min(right, textX + textWidth + 6);
            if (leftLineEnd > left) {
                guiGraphics.method_25294(left, lineY, leftLineEnd, lineY + 1, 0xFF3B3B3B);
            }
            if (right > rightLineStart) {
                guiGraphics.method_25294(rightLineStart, lineY, right, lineY + 1, 0xFF3B3B3B);
            }
            guiGraphics.method_51433(this.field_22793, text, textX, y + 4, 0xC8C8C8, false);
        }
    }

    private void addCommand(String labelKey, String command) {
        quickEntries.add(QuickEntry.command(labelKey, command));
    }

    private void addSeparator(String labelKey) {
        quickEntries.add(QuickEntry.separator(labelKey));
    }

    /**
     * Either a separator, which has no button and an empty command, or a command, whose button is
     * created during layout. visible is read only for separators.
     */
    private static class QuickEntry {
        private final boolean separator;
        private final String labelKey;
        private final String command;
        private class_4185 button;
        private int baseY;
        private boolean visible;

        private QuickEntry(boolean separator, String labelKey, String command) {
            this.separator = separator;
            this.labelKey = labelKey;
            this.command = command;
        }

        private static QuickEntry command(String labelKey, String command) {
            return new QuickEntry(false, labelKey, command);
        }

        private static QuickEntry separator(String labelKey) {
            return new QuickEntry(true, labelKey, "");
        }
    }
}
