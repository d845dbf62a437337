/*
 * Asks before following a URL, offering to open it, copy it or go back, and each choice then
 * returns to parent. method_25426 first runs buildLines, which wraps the prompt, URL and notice
 * and measures their total height to fix textTop. It then puts three equal-width buttons under
 * that block. method_25394 draws the same block from textTop, so its step sizes must match those
 * summed in buildLines.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class DlcRedirectConfirmScreen extends class_437 {
    private final class_437 parent;
    private final String url;
    private final String notice;
    private List<class_5481> promptLines;
    private List<class_5481> urlLines;
    private List<class_5481> noticeLines;
    private int textTop;
    private int contentHeight;

    public DlcRedirectConfirmScreen(class_437 parent, String url, String notice) {
        super(class_2561.method_43471("dlc_manager.redirect.title"));
        this.parent = parent;
        // Null url and notice become empty strings, so wrapping, opening and copying never receive
        // null.
        this.url = url == null ? "" : url;
        this.notice = notice == null ? "" : notice;
        this.promptLines = List.of();
        this.urlLines = List.of();
        this.noticeLines = List.of();
    }

    @Override
    protected void method_25426() {
        buildLines();
        int buttonHeight = 20;
        int gap = 8;
        // Each width is the label width plus 12, with a minimum of 60, 80 or 60.
        int openWidth = Math.max(60, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.redirect.open")) + 12);
        int copyWidth = Math.max(80, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.redirect.copy")) + 12);
        int cancelWidth = Math.max(60, this.field_22793.method_27525(class_2561.method_43471("dlc_manager.confirm_no")) + 12);
        // All three buttons take the widest width, so the row stays uniform.
        int buttonWidth = Math.max(openWidth, Math.max(copyWidth, cancelWidth));
        int totalWidth = buttonWidth * 3 + gap * 2;
        // Centres the row. With field_22789 320, a button width of 80 and a gap of 8, totalWidth
        // is 256 and startX is 32.
        int startX = (this.field_22789 - totalWidth) / 2;
        // Buttons sit 8 below the text block, but never lower than 28 above field_22790.
        int y = Math.min(this.field_22790 - 28, textTop + contentHeight + 8);

        class_4185 open = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.redirect.open"),
                btn -> {
                    // The screen returns to parent right after handing the URL on, so it is not
                    // shown again.
                    class_156.method_668().method_670(url);
                    class_310.method_1551().method_1507(parent);
                }
        ).method_46434(startX, y, buttonWidth, buttonHeight).method_46431();
        method_37063(open);

        class_4185 copy = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.redirect.copy"),
                btn -> {
                    class_310.method_1551().field_1774.method_1455(url);
                    class_310.method_1551().method_1507(parent);
                }
        ).method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431();
        method_37063(copy);

        class_4185 cancel = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.confirm_no"),
                btn -> class_310.method_1551().method_1507(parent)
        ).method_46434(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).method_46431();
        method_37063(cancel);
    }

    private void buildLines() {
        // Wraps at 360, or field_22789 - 40 on narrow windows.
        int maxWidth = Math.min(360, this.field_22789 - 40);
        promptLines = this.field_22793.method_1728(class_2561.method_43471("dlc_manager.redirect.prompt"), maxWidth);
        urlLines = this.field_22793.method_1728(class_2561.method_43470(url), maxWidth);
        // Only the notice goes through DlcTextFormatter; the prompt and URL use plain wrapping.
        noticeLines = DlcTextFormatter.splitMultiline(this.field_22793, notice, maxWidth);
        // This sums the same parts the render method draws: the 1.1-scaled title row plus 10, the
        // prompt lines, then 8 plus the URL lines. It must stay in step with the render method.
        int total = Math.round(this.field_22793.field_2000 * 1.1f) + 10 + promptLines.size() * (this.field_22793.field_2000 + 2)
                + 8 + urlLines.size() * (this.field_22793.field_2000 + 2);
        if (!noticeLines.isEmpty()) {
            total += 8 + noticeLines.size() * (this.field_22793.field_2000 + 2);
        }
        contentHeight = total;
        // Centres the block, then lifts it 14, never above 6. With field_22790 240 and a total of
        // 100, textTop is (240 - 100) / 2 - 14 = 56.
        textTop = Math.max(6, (this.field_22790 - total) / 2 - 14);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        int y = textTop;
        int centerX = this.field_22789 / 2;

        class_2561 header = class_2561.method_43471("dlc_manager.redirect.header")
                .method_27692(class_124.field_1067);
        float titleScale = 1.1f;
        int titleHeight = Math.round(this.field_22793.field_2000 * titleScale);
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(titleScale, titleScale, 1.0f);
        // The coordinates are divided by the scale because they pass through it. With centerX 160
        // and a text width of 100, (160 - 55) / 1.1 gives about 95, which draws at about 105 and
        // so centres the 110-wide scaled text.
        float titleX = (centerX - this.field_22793.method_27525(header) * titleScale / 2.0f) / titleScale;
        float titleY = y / titleScale;
        guiGraphics.method_51439(this.field_22793, header, (int) titleX, (int) titleY, 0xE6E6E6, false);
        guiGraphics.method_51448().method_22909();
        // Advances by the rounded scaled height plus 10, the same amount buildLines adds.
        y += titleHeight + 10;

        for (class_5481 line : promptLines) {
            guiGraphics.method_35719(this.field_22793, line, centerX, y, 0xE6E6E6);
            y += this.field_22793.field_2000 + 2;
        }

        y += 8;
        for (class_5481 line : urlLines) {
            guiGraphics.method_35719(this.field_22793, line, centerX, y, 0xBFD7FF);
            y += this.field_22793.field_2000 + 2;
        }

        // The notice and its 8 gap are drawn only when there is notice text, as counted in
        // buildLines.
        if (!noticeLines.isEmpty()) {
            y += 8;
            for (class_5481 line : noticeLines) {
                guiGraphics.method_35719(this.field_22793, line, centerX, y, 0xE6E6E6);
                y += this.field_22793.field_2000 + 2;
            }
        }
    }
}
