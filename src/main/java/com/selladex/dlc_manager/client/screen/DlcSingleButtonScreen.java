/*
 * Shows a title, a message wrapped to the window width less 40, and one button that returns to the
 * parent screen. method_25426 places the button 40 above the bottom and wraps the message, and
 * method_25394 draws the wrapped lines from y = 50 down.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcSingleButtonScreen extends class_437 {
    private final class_437 parent;
    private final class_2561 message;
    private final class_2561 buttonLabel;
    private List<class_5481> lines;

    public DlcSingleButtonScreen(class_437 parent, class_2561 title, class_2561 message, class_2561 buttonLabel) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.buttonLabel = buttonLabel;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 140;
        int buttonHeight = 20;
        // Centres the 140-wide button; on a 400-wide window x = 130.
        int x = (this.field_22789 - buttonWidth) / 2;
        int y = this.field_22790 - 40;
        class_4185 button = class_4185.method_46430(buttonLabel, btn -> this.field_22787.method_1507(parent))
                .method_46434(x, y, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(button);
        // Lines are built only when a font is present; while lines is null the render draws the
        // title alone.
        if (this.field_22793 != null) {
            this.lines = this.field_22793.method_1728(message, this.field_22789 - 40);
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.field_22789 / 2;
        int y = 20;
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF);
        y += 30;
        if (this.lines != null) {
            for (class_5481 line : this.lines) {
                guiGraphics.method_35719(this.field_22793, line, centerX, y, 0xFFFFFF);
                // Each line moves down by the font's line height plus a 2-pixel gap.
                y += this.field_22793.field_2000 + 2;
            }
        }
    }
}
