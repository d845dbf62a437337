/*
 * Shows a warning screen with a wrapped tip text, a hand-drawn checkbox and confirm and cancel
 * buttons, then returns to the parent screen. The layout pass in method_25426 computes the wrapped
 * lines, the button and checkbox positions and a wait deadline. method_25394 redraws every frame
 * from that state, and method_25402 toggles the acknowledged flag on clicks in the checkbox area.
 * The confirm button's field_22763 flag is recomputed on each toggle and in method_25393, so it
 * turns on only once the box is ticked and the configured wait has elapsed.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcAlarmConfirmScreen extends class_437 {
    private final class_437 parent;
    private final String tip;
    private final Runnable onConfirm;

    private class_4185 confirmButton;

    private List<class_5481> tipLines = List.of();

    private int checkboxX;
    private int checkboxY;
    private int checkboxSize = 12;
    private int checkboxTextWidth;

    private boolean acknowledged;
    private long waitEndMillis;

    public DlcAlarmConfirmScreen(class_437 parent, String tip, Runnable onConfirm) {
        super(class_2561.method_43471("dlc_manager.alarm.title"));
        this.parent = parent;
        // A null tip becomes an empty string, so wrapTip always gets a string to split.
        this.tip = tip == null ? "" : tip;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void method_25426() {
        // The wrap width is the screen width minus 80, held between 180 and 420. For example, a
        // 300-wide screen gives 220 and a 1000-wide screen gives 420.
        int maxWidth = Math.min(420, Math.max(180, this.field_22789 - 80));

        tipLines = wrapTip(maxWidth);

        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonGap = 10;
        int totalWidth = buttonWidth * 2 + buttonGap;
        // The pair of buttons is 120+10+120 = 250 wide, so on a 400-wide screen confirm starts at
        // x 75 and cancel at x 205.
        int leftX = (this.field_22789 - totalWidth) / 2;
        int buttonY = this.field_22790 - 36;

        this.confirmButton = this.method_37063(
                class_4185.method_46430(class_2561.method_43471("dlc_manager.alarm.confirm"), btn -> handleConfirm())
                        .method_46434(leftX, buttonY, buttonWidth, buttonHeight)
                        .method_46431()
        );
        // The button starts off until updateConfirmButtonState below checks the acknowledged flag
        // and the wait.
        this.confirmButton.field_22763 = false;

        // Cancel goes back to the parent without running onConfirm.
        this.method_37063(
                class_4185.method_46430(class_2561.method_43471("dlc_manager.alarm.cancel"), btn -> class_310.method_1551().method_1507(parent))
                        .method_46434(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight)
                        .method_46431()
        );

        class_2561 checkboxText = class_2561.method_43471("dlc_manager.alarm.read_ack");
        this.checkboxTextWidth = this.field_22793.method_27525(checkboxText);
        // The 12-pixel box, a 6-pixel gap and the label make up the width used both for centring
        // here and for the hit test in isInsideCheckbox.
        int totalCheckboxWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        this.checkboxX = (this.field_22789 - totalCheckboxWidth) / 2;
        // The checkbox sits 24 pixels above the buttons, and the tip area in method_25394 ends 12
        // pixels above it.
        this.checkboxY = buttonY - 24;

        // The setting is clamped to 0–10 seconds. A value of 3 gives a deadline 3000 ms from now,
        // while 0 or a negative value stores 0, which getRemainingSeconds treats as no wait. Each
        // run of this method restarts the deadline.
        int configuredWaiting = Math.max(0, Math.min(10, DlcPathConfig.getAlarmWaitingTime()));
        this.waitEndMillis = configuredWaiting > 0 ? System.currentTimeMillis() + configuredWaiting * 1000L : 0L;

        updateConfirmButtonState();
    }

    private void handleConfirm() {
        // This repeats the button's enable check, so confirming does nothing while the box is
        // unticked or the wait is running.
        if (!this.acknowledged || isWaiting()) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        // The parent is restored before onConfirm is handed to execute, and a null callback is
        // skipped.
        minecraft.method_1507(this.parent);
        if (onConfirm != null) {
            minecraft.execute(onConfirm);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Left clicks on the box or its label are consumed even during the wait, so they never
        // reach the superclass handler, but the flag only flips once the wait is over.
        if (button == 0 && isInsideCheckbox(mouseX, mouseY)) {
            if (isWaiting()) {
                return true;
            }
            this.acknowledged = !this.acknowledged;
            updateConfirmButtonState();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Rechecking every tick lets the confirm button turn on by itself when the countdown ends,
        // with no further click.
        updateConfirmButtonState();
    }

    private boolean isInsideCheckbox(double mouseX, double mouseY) {
        int totalWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        // The height is the larger of the box and a text line plus 2, so the whole label stays
        // clickable even if the font is taller than the box.
        int hitHeight = Math.max(this.checkboxSize, this.field_22793.field_2000 + 2);
        return mouseX >= this.checkboxX && mouseX < this.checkboxX + totalWidth
                && mouseY >= this.checkboxY && mouseY < this.checkboxY + hitHeight;
    }

    private List<class_5481> wrapTip(int maxWidth) {
        return DlcTextFormatter.splitMultiline(this.field_22793, this.tip, maxWidth);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        int remaining = getRemainingSeconds();

        if (remaining > 0) {
            class_2561 remainingText = class_2561.method_43469("dlc_manager.alarm.remaining", remaining);
            // The countdown is right-aligned 10 pixels from the top-right corner and is drawn only
            // while waiting.
            int x = this.field_22789 - this.field_22793.method_27525(remainingText) - 10;
            guiGraphics.method_51439(this.field_22793, remainingText, x, 10, 0xE6E6E6, false);
        }

        int centerX = this.field_22789 / 2;
        int titleY = 36;
        class_2561 title = class_2561.method_43471("dlc_manager.alarm.title").method_27694(style -> style.method_10982(true).method_36139(0xFF5555));
        float titleScale = 1.25F;
        guiGraphics.method_51448().method_22903();
        // Scaling also scales coordinates, so the centre and y are divided by 1.25 first. At width
        // 400 the title is drawn at 160,29, which lands near 200,36.
        guiGraphics.method_51448().method_22905(titleScale, titleScale, 1.0F);
        guiGraphics.method_27534(this.field_22793, title, Math.round(centerX / titleScale), Math.round(titleY / titleScale), 0xFF5555);
        guiGraphics.method_51448().method_22909();

        int lineHeight = this.field_22793.field_2000 + 2;
        // Each line takes the font height plus 2, minus the trailing gap, so three lines of a
        // 9-pixel font give 31.
        int tipTotalHeight = tipLines.isEmpty() ? 0 : tipLines.size() * lineHeight - 2;

        int tipAreaTop = 72;
        int tipAreaBottom = this.checkboxY - 12;
        int tipAreaCenter = (tipAreaTop + tipAreaBottom) / 2;
        // The block is centred between y 72 and the area's bottom but is never placed above 72.
        // The loop then drops any line that would cross the bottom.
        int tipY = Math.max(tipAreaTop, tipAreaCenter - tipTotalHeight / 2);

        for (class_5481 line : tipLines) {
            if (tipY + this.field_22793.field_2000 > tipAreaBottom) {
                break;
            }
            guiGraphics.method_35719(this.field_22793, line, centerX, tipY, 0xE6E6E6);
            tipY += lineHeight;
        }

        boolean waiting = remaining > 0;
        // The border is dim grey while waiting, green once ticked and light grey otherwise.
        int boxColor = waiting ? 0xFF777777 : this.acknowledged ? 0xFF66FF66 : 0xFFB0B0B0;
        // A dark square followed by four 1-pixel edges forms the outlined box.
        guiGraphics.method_25294(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, 0xFF111111);
        guiGraphics.method_25294(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + 1, boxColor);
        guiGraphics.method_25294(this.checkboxX, this.checkboxY + this.checkboxSize - 1, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.method_25294(this.checkboxX, this.checkboxY, this.checkboxX + 1, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.method_25294(this.checkboxX + this.checkboxSize - 1, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, boxColor);
        if (this.acknowledged) {
            int innerPadding = 3;
            guiGraphics.method_25294(this.checkboxX + innerPadding, this.checkboxY + innerPadding,
                    this.checkboxX + this.checkboxSize - innerPadding, this.checkboxY + this.checkboxSize - innerPadding,
                    0xFF66FF66);
        }

        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("dlc_manager.alarm.read_ack"),
                this.checkboxX + this.checkboxSize + 6,
                this.checkboxY + (this.checkboxSize - this.field_22793.field_2000) / 2,
                waiting ? 0xA0A0A0 : 0xE6E6E6,
                false);

        // The superclass call comes last, so its drawing lands on top of the backdrop and text.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    private int getRemainingSeconds() {
        if (this.waitEndMillis <= 0L) {
            return 0;
        }
        long remaining = this.waitEndMillis - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0;
        }
        // Rounding up keeps the count at 1 or more until the deadline passes. For example, 2001 ms
        // left shows 3 and 1 ms left shows 1.
        return (int) Math.ceil(remaining / 1000.0);
    }

    private boolean isWaiting() {
        return getRemainingSeconds() > 0;
    }

    private void updateConfirmButtonState() {
        if (this.confirmButton != null) {
            this.confirmButton.field_22763 = this.acknowledged && !isWaiting();
        }
    }

    @Override
    public void method_25419() {
        // Closing goes back to the parent, like cancel, without running onConfirm.
        class_310.method_1551().method_1507(this.parent);
    }
}
