/*
 * Shows changelog text wrapped to the window and scrollable with the wheel, with one button that
 * runs an optional callback and then leaves. rebuildLines re-wraps the text and resets scrolling
 * whenever the screen is set up or resized. drawLines clamps scrollIndex on each frame because the
 * wheel handler bounds it only from below. The button, a left click on it and a close request all
 * go through finish.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcUpdateChangelogScreen extends class_437 {
    private final class_437 parent;
    private final String changelog;
    private final Runnable onDone;
    private List<class_5481> lines = List.of();
    private int scrollIndex;
    private class_4185 okButton;

    public DlcUpdateChangelogScreen(class_437 parent, String changelog, Runnable onDone) {
        super(class_2561.method_43471("dlc_manager.update.changelog_title"));
        this.parent = parent;
        // A null changelog becomes empty so wrapping never receives null.
        this.changelog = changelog == null ? "" : changelog;
        this.onDone = onDone;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;
        this.okButton = class_4185.method_46430(
                        class_2561.method_43471("dlc_manager.update.changelog_button"),
                        button -> finish()
                )
                .method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.okButton);
        rebuildLines();
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        super.method_25410(minecraft, width, height);
        rebuildLines();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int y = 20;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 18;
        drawLines(guiGraphics, y);
    }

    private void drawLines(class_332 guiGraphics, int startY) {
        int listTop = startY;
        int listBottom = this.field_22790 - 60;
        int lineHeight = 10;
        // Counts 10-pixel rows between the start and 60 above the bottom, at least 1; on a
        // 240-high window starting at 38 that is (180 - 38) / 10 = 14 rows, so 20 lines allow
        // scrolling up to 6.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        int end = Math.min(totalLines, scrollIndex + maxVisible);
        for (int i = scrollIndex; i < end; i++) {
            class_5481 line = lines.get(i);
            guiGraphics.method_51430(this.field_22793, line, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
    }

    private void rebuildLines() {
        // Leaves 24 pixels on each side, with a floor of 40 for very narrow windows.
        int maxWidth = Math.max(40, this.field_22789 - 48);
        lines = DlcTextFormatter.splitMultiline(this.field_22793, changelog, maxWidth);
        scrollIndex = 0;
    }

    private void finish() {
        if (onDone != null) {
            onDone.run();
            // If the callback opened another screen, that screen stays; the parent is shown only
            // when this screen is still the current one.
            if (class_310.method_1551().field_1755 == this) {
                class_310.method_1551().method_1507(parent);
            }
        } else {
            class_310.method_1551().method_1507(parent);
        }
    }

    @Override
    public void method_25419() {
        finish();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A left click on the button runs finish and consumes the click before the normal widget
        // dispatch.
        if (button == 0 && okButton != null && okButton.method_25405(mouseX, mouseY)) {
            finish();
            return true;
        }
        if (okButton != null && okButton.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up moves one line toward the top and wheel down one line further; the upper limit
        // is applied at the next draw, and the event counts as handled even for zero movement.
        int direction = scrollY > 0.0 ? -1 : scrollY < 0.0 ? 1 : 0;
        scrollIndex = Math.max(0, scrollIndex + direction);
        return true;
    }
}
