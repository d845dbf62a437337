/*
 * Shows the presets from DlcPresetRuntimeState as scrollable rows, each with a drawn checkbox
 * button and a formatted label, and lets the user toggle them. method_25426 reloads the presets
 * and description, then creates one PresetToggleButton per preset, keyed by id in entryButtons.
 * Buttons start at y 0. method_25394 places the rows inside the scroll window each frame and hides
 * the others. Toggling goes through DlcPresetRuntimeState and then asks the parent to refresh;
 * turning an alarm preset on first opens DlcAlarmConfirmScreen. The list top is computed both in
 * method_25394 and in getListTop, and the two must agree.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcPresetManagerScreen extends class_437 {
    private static final int ROW_HEIGHT = 22;
    private static final int CHECKBOX_SIZE = 14;
    private static final int CHECKBOX_X = 24;
    private static final int LABEL_GAP = 8;

    private final class_437 parent;
    /**
     * Replaced on each reload. It starts as an empty immutable list, so it holds nothing before
     * method_25426 runs.
     */
    private List<DlcPresetEntry> presets;
    /**
     * Keyed by preset id, so a duplicate id keeps only the last button in this map for
     * positioning.
     */
    private final Map<String, PresetToggleButton> entryButtons;
    /**
     * Index of the first visible preset row. method_25394 and method_25401 both clamp it to
     * 0..maxScroll.
     */
    private int scrollIndex;
    private List<String> descLines;
    private class_4185 backButton;

    public DlcPresetManagerScreen(class_437 parent) {
        super(class_2561.method_43471("dlc_manager.preset.title"));
        this.parent = parent;
        this.presets = List.of();
        this.entryButtons = new HashMap<>();
        this.scrollIndex = 0;
        this.descLines = List.of();
    }

    @Override
    protected void method_25426() {
        reloadPresets();
        int buttonWidth = 140;
        int buttonHeight = 20;
        // The back button sits 40 above field_22790, below the list, whose bottom is 70 above
        // field_22790.
        int y = this.field_22790 - 40;
        backButton = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.back"),
                button -> handleBack()
        ).method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).method_46431();
        this.method_37063(backButton);

        // Must follow reloadPresets, because it iterates the freshly loaded presets.
        buildEntryButtons();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = 20;
        guiGraphics.method_27534(this.field_22793, this.method_25440(), centerX, y, 0xFFFFFF);
        y += 18;
        for (String line : descLines) {
            guiGraphics.method_25300(this.field_22793, line, centerX, y, 0xC8C8C8);
            y += this.field_22793.field_2000 + 2;
        }

        // The 20 start, the 18 title step, each description line of field_2000 + 2 and this 10 gap
        // are repeated in getListTop.
        y += 10;
        int listTop = y;
        int listBottom = this.field_22790 - 70;
        // Example: listTop 60 and field_22790 240 give listBottom 170, and (170 - 60) / 22 = 5
        // rows. Max keeps at least one row when the space is negative.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);

        int totalLines = this.presets.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamps when the list has shrunk or the area got taller, so the window never starts past
        // the last full page.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        String lang = class_310.method_1551().field_1690.field_1883;
        for (int i = 0; i < this.presets.size(); i++) {
            DlcPresetEntry entry = this.presets.get(i);
            PresetToggleButton button = this.entryButtons.get(entry.getId());
            // The window is [scrollIndex, scrollIndex + maxVisible). With scrollIndex 2 and
            // maxVisible 5, rows 2 to 6 are drawn. Rows outside it get their buttons hidden rather
            // than removed.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.field_22764 = false;
                }
                continue;
            }
            if (button != null) {
                button.field_22764 = true;
                // An offset of 4 centres the 14-high checkbox in the 22-high row, since (22 - 14)
                // / 2 = 4.
                button.method_46419(rowY + 4);
                button.method_46421(CHECKBOX_X);
                updateButtonState(button, entry);
            }

            // Blocked presets get a grey label to match their disabled checkbox.
            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
            int color = blocked ? 0x888888 : 0xE6E6E6;
            // Centres the text in the row. With a field_2000 of 9, (22 - 9) / 2 = 6.
            int labelY = rowY + (ROW_HEIGHT - this.field_22793.field_2000) / 2;
            guiGraphics.method_51439(this.field_22793, DlcTextFormatter.parse(entry.resolveDisplayName(lang)),
                    CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP, labelY, color, false);

            // The row tooltip shows only when the pointer is not on the checkbox itself.
            if (isMouseOverRow(mouseX, mouseY, rowY, ROW_HEIGHT) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, lang);
            }
            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scroll events come outside method_25394, so the list top is recomputed here from the
        // same arithmetic.
        int listTop = getListTop();
        int listBottom = this.field_22790 - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);

        int totalLines = this.presets.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // When everything fits, the event goes to super instead of being consumed.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontal, vertical);
        }

        // Each event moves exactly one row, whatever its magnitude; positive vertical scrolls
        // toward the top.
        int step = vertical > 0 ? -1 : 1;
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
        return true;
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        // Clears the widgets and the id map before method_25426 re-adds them, so no stale button
        // stays in either.
        this.method_37067();
        this.entryButtons.clear();
        this.method_25426();
    }

    private void reloadPresets() {
        // Reloads the runtime state before reading it, so the list reflects the current presets
        // each time the screen is set up.
        DlcPresetRuntimeState.reload();
        this.presets = DlcPresetRuntimeState.getPresets();
        this.descLines = splitLines(class_2561.method_43471("dlc_manager.preset.desc").getString());
    }

    private void buildEntryButtons() {
        entryButtons.clear();
        for (DlcPresetEntry entry : presets) {
            if (entry == null) {
                continue;
            }
            // The lambda captures this entry, so each button toggles only its own preset.
            PresetToggleButton button = new PresetToggleButton(entry.getId(), btn -> togglePreset(entry));
            button.method_46421(CHECKBOX_X);
            button.method_46419(0);
            entryButtons.put(entry.getId(), button);
            this.method_37063(button);
        }
    }

    private void togglePreset(DlcPresetEntry entry) {
        if (entry == null) {
            return;
        }
        // Blocked presets can't change state, even if a click gets through.
        if (DlcPresetRuntimeState.isPresetBlocked(entry.getId())) {
            return;
        }
        // The new state is the opposite of the current one.
        boolean enabled = !DlcPresetRuntimeState.isPresetEnabled(entry.getId());
        // Only turning an alarm preset on asks for confirmation. The state changes only if
        // DlcAlarmConfirmScreen runs the callback; turning it off applies at once.
        if (enabled && entry.isAlarm()) {
            String tip = entry.resolveTip(class_310.method_1551().field_1690.field_1883);
            class_310.method_1551().method_1507(new DlcAlarmConfirmScreen(this, tip, () -> applyPresetEnabledState(entry, true)));
            return;
        }
        applyPresetEnabledState(entry, enabled);
    }

    private void applyPresetEnabledState(DlcPresetEntry entry, boolean enabled) {
        DlcPresetRuntimeState.setPresetEnabled(entry.getId(), enabled);
        // Only these two parent types are told to refresh; any other parent gets no callback.
        if (parent instanceof DlcMaLiLibScreen screen) {
            screen.refreshAfterStateChange();
        } else if (parent instanceof DlcServerMaLiLibScreen server) {
            server.refreshAfterPresetChange();
        }
    }

    private void updateButtonState(PresetToggleButton button, DlcPresetEntry entry) {
        boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
        // Runs every frame for visible rows, clearing the message and setting field_22763 to the
        // opposite of blocked.
        button.method_25355(class_2561.method_43473());
        button.field_22763 = !blocked;
    }

    private void renderTooltip(class_332 guiGraphics, DlcPresetEntry entry, int mouseX, int mouseY, String lang) {
        if (entry == null) {
            return;
        }
        List<class_5481> lines = new ArrayList<>();
        // The wrap width is 260, or field_22789 - 40 when that is smaller.
        int maxWidth = Math.min(260, this.field_22789 - 40);
        String tip = entry.resolveTip(lang);
        if (tip != null && !tip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(this.field_22793, tip, maxWidth));
        }

        List<String> blockers = DlcPresetRuntimeState.getPresetBlockerNames(entry.getId(), lang);
        if (!blockers.isEmpty()) {
            // The empty separator is added only when both a tip and blocker lines exist.
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            for (String blocker : blockers) {
                class_2561 line = class_2561.method_43469("dlc_manager.preset.conflict", blocker)
                        .method_27692(class_124.field_1079);
                lines.addAll(this.field_22793.method_1728(line, maxWidth));
            }
        }

        if (!lines.isEmpty()) {
            guiGraphics.method_51447(this.field_22793, lines, mouseX, mouseY);
        }
    }

    /**
     * Splits on newlines and drops empty pieces. For example, "a\n\nb" gives [a, b]. Blank or null
     * text gives an empty list; text without a newline gives a one-element list.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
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

    private boolean isMouseOverRow(int mouseX, int mouseY, int rowY, int lineHeight) {
        return mouseX >= 20 && mouseX <= this.field_22789 - 20
                && mouseY >= rowY && mouseY < rowY + lineHeight;
    }

    private boolean isMouseOverButton(class_4185 button, int mouseX, int mouseY) {
        if (button == null || !button.field_22764) {
            return false;
        }
        int bx = button.method_46426();
        int by = button.method_46427();
        int bw = button.method_25368();
        int bh = button.method_25364();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Must mirror the layout steps in method_25394, or scrolling would use a different maxVisible
     * from the one drawn.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += descLines.size() * (this.field_22793.field_2000 + 2);
        y += 10;
        return y;
    }

    private void drawScrollBar(class_332 guiGraphics, int top, int bottom,
                               int totalLines, int maxVisible, int maxScroll) {
        // No scroll bar when every row fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.field_22789 - 12;
        int barWidth = 4;
        // The thumb height is proportional to the visible share, with a minimum of 12. A 110 track
        // with 5 of 20 rows gives 110 * 5 / 20 = 27.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        float scrollRatio = (maxScroll == 0) ? 0.0f : (float) scrollIndex / maxScroll;
        // The thumb moves over the track minus its own height. At scrollIndex == maxScroll it ends
        // flush with the bottom.
        int barY = top + Math.round(scrollRatio * maxTrack);
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF22262C);
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099);
    }

    private void handleBack() {
        class_310.method_1551().method_1507(parent);
    }

    /**
     * A server parent supplies its own status; otherwise the status comes from the runtime state.
     */
    private DlcPresetStatus resolvePresetStatus(String presetId) {
        if (parent instanceof DlcServerMaLiLibScreen server) {
            return server.getPresetStatus(presetId);
        }
        return DlcPresetRuntimeState.getPresetStatus(presetId);
    }

    /**
     * Draws a custom 14 by 14 box instead of a labelled button. The tick comes from
     * resolvePresetStatus, while the blocked styling comes from the runtime state.
     */
    private class PresetToggleButton extends class_4185 {
        private final String presetId;

        private PresetToggleButton(String presetId, class_4185.class_4241 onPress) {
            super(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, class_2561.method_43473(), onPress, field_40754);
            this.presetId = presetId;
        }

        @Override
        protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DlcPresetStatus status = resolvePresetStatus(presetId);
            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(presetId);
            boolean hovered = this.method_25367();
            int x0 = this.method_46426();
            int y0 = this.method_46427();
            int x1 = x0 + this.method_25368();
            int y1 = y0 + this.method_25364();
            int border = borderColor(blocked, hovered);
            int bg = blocked ? 0xFF1C1C1C : (hovered ? 0xFF2A2A2A : 0xFF151515);
            guiGraphics.method_25294(x0, y0, x1, y1, bg);
            // Four 1-wide rectangles along the edges form the border over the filled background.
            guiGraphics.method_25294(x0, y0, x1, y0 + 1, border);
            guiGraphics.method_25294(x0, y1 - 1, x1, y1, border);
            guiGraphics.method_25294(x0, y0, x0 + 1, y1, border);
            guiGraphics.method_25294(x1 - 1, y0, x1, y1, border);

            // ON draws four 2 by 2 squares stepping down and then up as a tick in an 8 by 8 area
            // centred in the box. PART draws a centred 6 by 6 square. Any other status leaves the
            // box empty.
            if (status == DlcPresetStatus.ON) {
                // The enabled argument is always true here, so the mark is green unless the preset
                // is blocked.
                int color = checkColor(true, blocked);
                int size = 8;
                int cx = x0 + (this.method_25368() - size) / 2;
                int cy = y0 + (this.method_25364() - size) / 2;
                guiGraphics.method_25294(cx, cy + 4, cx + 2, cy + 6, color);
                guiGraphics.method_25294(cx + 2, cy + 6, cx + 4, cy + 8, color);
                guiGraphics.method_25294(cx + 4, cy + 4, cx + 6, cy + 6, color);
                guiGraphics.method_25294(cx + 6, cy + 2, cx + 8, cy + 4, color);
            } else if (status == DlcPresetStatus.PART) {
                int color = checkColor(true, blocked);
                int size = 6;
                int cx = x0 + (this.method_25368() - size) / 2;
                int cy = y0 + (this.method_25364() - size) / 2;
                guiGraphics.method_25294(cx, cy, cx + size, cy + size, color);
            }
        }
    }

    private static int borderColor(boolean blocked, boolean hovered) {
        if (blocked) {
            return 0xFF3A3A3A;
        }
        return hovered ? 0xFFFFFFFF : 0xFF9A9A9A;
    }

    private static int checkColor(boolean enabled, boolean blocked) {
        if (blocked) {
            return 0xFF5E5E5E;
        }
        return enabled ? 0xFF7BFF4A : 0xFFE0E0E0;
    }
}
