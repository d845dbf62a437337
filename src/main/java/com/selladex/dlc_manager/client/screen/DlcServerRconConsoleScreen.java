/*
 * Runs an RCON console: each typed command is sent to the server entry's host on a pool thread,
 * and its reply is split into lines, wrapped to the panel width and added to a scrolling text
 * panel. The init step sets the panel bounds that drawing, wrapping and every scroll calculation
 * read, so it must run before any line is appended. The scroll position is a line index shared by
 * the wheel handler, the scrollbar drag and appendLine. Each of these recomputes the same
 * visible-line count from the panel height and font height, and clamps the index against it.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * RCON 命令行终端界面
 */
public class DlcServerRconConsoleScreen extends class_437 {
    private final class_437 parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;

    /**
     * Display lines after wrapping, so one long reply line can fill several entries; entries are
     * only ever added, never removed.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first line drawn; 0 shows the top, and drawing clamps it to the line count
     * minus the visible count.
     */
    private int scroll;
    private class_342 commandField;
    private class_4185 sendButton;
    private class_4185 backButton;

    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    /**
     * Set by a press on the scrollbar strip and cleared on any release, so drag events keep moving
     * the view even after the pointer leaves the strip.
     */
    private boolean draggingScrollbar;

    public DlcServerRconConsoleScreen(class_437 parent, DlcServerEntry entry, int port, String password) {
        super(class_2561.method_43471("dlc_manager.server.rcon_console"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        // A null password is stored as an empty string, so the field handed to the RCON call is
        // never null.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void method_25426() {
        // The panel spans the area between 20-pixel side margins, from y 50 down to 10 pixels
        // above the bottom row, which sits 30 pixels above the screen bottom; on a 240-pixel-tall
        // screen the row is at 210 and the panel ends at 200.
        int margin = 20;
        this.listLeft = margin;
        this.listRight = this.field_22789 - margin;
        this.listTop = 50;
        int bottomButtonY = this.field_22790 - 30;
        this.listBottom = bottomButtonY - 10;

        int backWidth = 80;
        int sendWidth = 60;
        int gap = 6;
        int backX = margin;
        int sendX = this.field_22789 - margin - sendWidth;
        int fieldX = backX + backWidth + gap;
        // The command field fills the gap between the back and send buttons, with 6-pixel spacing
        // on each side; on a 400-wide screen it runs from x 106 to 314 and is 208 pixels wide.
        int fieldWidth = sendX - gap - fieldX;
        // When that gap is under 80 pixels, the field gets at least 80 pixels and is centred on
        // the screen, and the back button moves to sit 6 pixels to its left; the send button keeps
        // its place.
        if (fieldWidth < 80) {
            fieldWidth = Math.max(80, this.field_22789 - margin * 2 - sendWidth - gap);
            fieldX = this.field_22789 / 2 - fieldWidth / 2;
            backX = fieldX - backWidth - gap;
        }

        this.commandField = new class_342(this.field_22793, fieldX, bottomButtonY, fieldWidth, 20,
                class_2561.method_43471("dlc_manager.server.rcon_command"));
        this.commandField.method_1880(256);
        this.sendButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.rcon_send"), btn -> sendCommand())
                .method_46434(sendX, bottomButtonY, sendWidth, 20)
                .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back"),
                        btn -> {
                            class_310.method_1551().method_1507(parent);
                        })
                .method_46434(backX, bottomButtonY, backWidth, 20)
                .method_46431();

        this.method_37063(this.commandField);
        this.method_37063(this.sendButton);
        this.method_37063(this.backButton);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 16, 0xFFFFFF);
        drawConsole(guiGraphics);
    }

    private void drawConsole(class_332 guiGraphics) {
        guiGraphics.method_25294(listLeft, listTop, listRight, listBottom, 0x22000000);
        // The visible line count is the panel height less 4 pixels of padding, divided by the font
        // height plus 1. A 150-pixel panel with a 10-pixel step holds 14 lines.
        int lineHeight = this.field_22793.field_22760 + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        // Clamping at draw time keeps scroll in range even if the panel height has changed since
        // scroll was last set.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        int startY = listTop + 2;
        for (int i = 0; i < maxVisible && scroll + i < lines.size(); i++) {
            String line = lines.get(scroll + i);
            guiGraphics.method_51433(this.field_22793, line, listLeft + 4, startY + i * lineHeight, 0xC8C8C8, false);
        }
        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Inside the panel, each wheel event moves one line: a positive vertical amount scrolls up
        // and anything else, zero included, scrolls down. The event is consumed only when there is
        // something to scroll.
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int lineHeight = this.field_22793.field_22760 + 1;
            int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
            int maxScroll = Math.max(0, lines.size() - maxVisible);
            if (maxScroll > 0) {
                scroll = Math.max(0, Math.min(maxScroll, scroll + (vertical > 0 ? -1 : 1)));
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A press on the strip starts a drag and jumps the view straight away, so a click on the
        // track acts like a drag to that point; when every line fits, it just sets scroll to 0.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any release ends a drag before the default release handling runs.
        draggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    private void drawScrollbar(class_332 guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = lines.size();
        // The bar is drawn only when the lines outnumber the visible rows.
        if (totalLines <= maxVisible) {
            return;
        }
        int barWidth = 6;
        int barX = listRight - barWidth - 2;
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        // The thumb height is the visible share of the track, at least 20 pixels, and its offset
        // is the remaining travel scaled by scroll over maxScroll. With a 148-pixel track and 14
        // of 40 lines visible, the height is 51, the travel 97 and maxScroll 26, so scroll 13 puts
        // the thumb top at trackTop + 48.
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, totalLines));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = trackTop + (maxTrack * scroll) / Math.max(1, maxScroll);
        guiGraphics.method_25294(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        // The hit strip is 8 pixels wide and reaches 2 pixels further left than the drawn 6-pixel
        // bar. It spans the full panel height and is tested whether or not the bar is drawn.
        int barWidth = 8;
        int barX = listRight - barWidth - 2;
        return mouseX >= barX && mouseX <= barX + barWidth
                && mouseY >= listTop && mouseY <= listBottom;
    }

    private void updateScrollFromMouse(double mouseY) {
        int lineHeight = this.field_22793.field_22760 + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, (trackHeight * maxVisible) / Math.max(1, lines.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // This reverses the thumb placement: the pointer is aimed at the thumb's middle, clamped
        // to the travel, then scaled back to a line index. With the numbers above and trackTop 51,
        // a pointer at y 150 gives target 73 and scroll 73 * 26 / 97 = 19.
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void sendCommand() {
        // Nothing is sent before init has created the field.
        if (commandField == null) {
            return;
        }
        String command = commandField.method_1882().trim();
        if (command.isEmpty()) {
            return;
        }
        // The field is cleared and the command echoed with a "> " prefix before the request
        // starts, so the echo always lands above its reply.
        commandField.method_1852("");
        appendLine("> " + command);
        String host = entry == null ? "" : entry.host;
        // The RCON call runs on the common pool rather than the calling thread. Its result, or
        // null if it failed or threw, is passed to the client's execute method, and only there are
        // the lines list and the notice touched. A null result shows the execution-failed notice
        // and adds no reply line.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> class_310.method_1551().execute(() -> {
                    if (response == null) {
                        class_370.method_1990(
                                class_310.method_1551().method_1566(),
                                class_370.class_9037.field_47588,
                                class_2561.method_43471("dlc_manager.server.rcon_exec_failed"),
                                class_2561.method_43473()
                        );
                        return;
                    }
                    appendResponse(response);
                }));
    }

    private void appendResponse(String response) {
        // An empty or blank reply still adds one line, the localized response text with an empty
        // argument, so every successful command shows something after its echo.
        if (response == null || response.isBlank()) {
            appendLine(class_2561.method_43469("dlc_manager.server.rcon_response", "").getString());
            return;
        }
        // Splitting on \n or \r\n drops trailing empty strings, so a final newline adds no blank
        // line, while blank lines inside the reply are kept.
        String[] parts = response.split("\\r?\\n");
        for (String part : parts) {
            appendLine(part);
        }
    }

    private void appendLine(String line) {
        if (line == null) {
            return;
        }
        // After each append the view jumps to the last page so the newest line shows, even if the
        // user had scrolled up; this relies on the panel bounds set by init.
        appendWrapped(line);
        int lineHeight = this.field_22793.field_22760 + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        scroll = maxScroll;
    }

    private void appendWrapped(String line) {
        // The wrapping width is the panel width less 12 pixels, never under 40; a line that fits
        // is added whole.
        int maxWidth = Math.max(40, listRight - listLeft - 12);
        if (this.field_22793.method_1727(line) <= maxWidth) {
            lines.add(line);
            return;
        }
        String remaining = line;
        while (!remaining.isEmpty()) {
            int cut = remaining.length();
            while (cut > 0 && this.field_22793.method_1727(remaining.substring(0, cut)) > maxWidth) {
                cut--;
            }
            // If not even one character fits, the loop stops, and the unsplit rest is added as a
            // single line below.
            if (cut <= 0) {
                break;
            }
            String part = remaining.substring(0, cut);
            lines.add(part);
            remaining = remaining.substring(cut).trim();
        }
        if (!remaining.isEmpty()) {
            lines.add(remaining);
        }
    }
}
