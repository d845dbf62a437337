/*
 * Shows the outcome of an update apply: the title, then the message in green on success or red on
 * failure. On success it also shows a restart hint and two buttons. One calls method_1592 on
 * class_310.method_1551(). The other goes back to parent, first calling refreshData when parent is
 * a DlcUpdateManagerScreen. On failure there is only a single back button. All buttons share one
 * row 40 pixels above field_22790.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DlcUpdateResultScreen extends class_437 {
    private final class_437 parent;
    private final boolean success;
    private final class_2561 message;

    public DlcUpdateResultScreen(class_437 parent, boolean success, class_2561 message) {
        super(class_2561.method_43471("dlc_manager.update.title"));
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.field_22790 - 40;

        if (success) {
            class_4185 restartNow = class_4185.method_46430(class_2561.method_43471("dlc_manager.restart_now"), button -> {
                class_310.method_1551().method_1592();
            }).method_46434(this.field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).method_46431();

            class_4185 restartLater = class_4185.method_46430(class_2561.method_43471("dlc_manager.restart_later"), button -> {
                // Only a DlcUpdateManagerScreen parent is refreshed; any other parent is reopened
                // as it was.
                if (parent instanceof DlcUpdateManagerScreen manager) {
                    manager.refreshData();
                }
                class_310.method_1551().method_1507(parent);
            }).method_46434(this.field_22789 / 2 + 6, y, buttonWidth, buttonHeight).method_46431();

            this.method_37063(restartNow);
            this.method_37063(restartLater);
        } else {
            class_4185 back = class_4185.method_46430(class_2561.method_43471("gui.back"), button -> {
                class_310.method_1551().method_1507(parent);
            }).method_46434(this.field_22789 / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).method_46431();
            this.method_37063(back);
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.field_22789 / 2;
        // The content starts at y 40 and the message sits 20 pixels below the title. The restart
        // hint appears 14 pixels further down, and only on success.
        int y = 40;
        int titleX = (this.field_22789 - this.field_22793.method_27525(this.method_25440())) / 2;
        guiGraphics.method_51439(this.field_22793, this.method_25440(), titleX, y, 0xFFFFFF, false);
        y += 20;
        // Green is used for success and red for failure, whatever the message text says.
        int color = success ? 0x9BE17A : 0xFF6B6B;
        guiGraphics.method_27534(this.field_22793, message, centerX, y, color);
        if (success) {
            y += 14;
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.restart"), centerX, y, 0xC8C8C8);
        }
    }
}
