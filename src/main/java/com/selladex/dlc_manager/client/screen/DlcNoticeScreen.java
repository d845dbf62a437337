/*
 * Shows a configurable notice in a centred panel with a title, an optional right-aligned subhead,
 * a scrollable markdown body, an optional never-show checkbox and a read button. layoutText
 * recomputes the panel geometry and the wrapped lines from the current game language and the
 * config, and it runs from the setup, the polling and the drawing methods. When the config gives a
 * content URL for the language, beginContentResolve fetches the body on a background future, and
 * method_25393 installs the result once it completes, falling back to the config text. The wheel,
 * click, drag and drawing code share the scroll fields, and the drag math reads the
 * scrollbarHeight that drawScrollBar last wrote.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeMarkdownRenderer;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * 公告显示屏幕 - 游戏风格面板布局。
 */
public class DlcNoticeScreen extends class_437 {
    /**
     * Screen that method_25419 switches back to when the notice closes.
     */
    private final class_437 parent;
    private final DlcNoticeConfig config;
    /**
     * Null when the frequency is ONCE, so the close path only saves the never-show flag when the
     * box was built.
     */
    private class_4286 neverShowBox;
    private class_4185 readButton;

    private List<class_5481> bodyLines = List.of();
    private List<class_5481> subheadLines = List.of();
    private class_5481 subheadLine;
    private String titleText = "";
    private String subheadText = "";
    private boolean subheadEnabled = false;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    /**
     * Pixels scrolled from the top of the body, clamped to 0..maxScroll by layoutText and by every
     * input handler.
     */
    private int scrollOffset;
    private int maxScroll;
    private int contentTop;
    private int contentBottom;
    private int visibleHeight;
    private int totalContentHeight;
    private int lineStep;
    /**
     * Width last passed to the markdown wrapper; it keeps its old value when the contents are
     * blank, because wrapMarkdown returns early.
     */
    private int markdownWidth;

    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    /**
     * Thumb height written only by drawScrollBar, so it stays 0 until the first draw with a scroll
     * range.
     */
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    private int dragStartY;
    private int dragStartScroll;

    /**
     * Language the body was last resolved for; any mismatch with the current game language
     * restarts resolution.
     */
    private String contentLang = "";
    private String resolvedContents = "";
    private boolean loadingRemoteContent;
    private CompletableFuture<String> contentFuture;

    public DlcNoticeScreen(class_437 parent, DlcNoticeConfig config) {
        super(class_2561.method_43471("dlc_manager.notice_title"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void method_25426() {
        layoutText();

        // The never-show box appears for every frequency except ONCE.
        boolean showNeverBox = config.getShowFrequency() != DlcNoticeConfig.ShowFrequency.ONCE;
        // Widget row sits 34 px above the panel bottom, which is exactly where layoutText ends the
        // content area (bottom minus 26, then minus 8). For example, panelTop 12 and panelHeight
        // 200 give a row at y = 178.
        int checkboxY = panelTop + panelHeight - 34;
        int checkboxX = panelLeft + 14;

        if (showNeverBox) {
            neverShowBox = class_4286.method_54787(
                    class_2561.method_43471("dlc_manager.notice.never_show"), this.field_22793)
                    .method_54789(checkboxX, checkboxY)
                    .method_54794(config.isNeverShow())
                    .method_54788();
            method_37063(neverShowBox);
        } else {
            neverShowBox = null;
        }

        int buttonWidth = 80;
        int buttonX = panelLeft + panelWidth - buttonWidth - 14;
        // The button runs the same close path as leaving the screen, so the checkbox state is
        // saved either way.
        readButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.notice.read"), button -> method_25419())
                .method_46434(buttonX, checkboxY, buttonWidth, 18)
                .method_46431();
        method_37063(readButton);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        String lang = class_310.method_1551().field_1690.field_1883;
        if (!Objects.equals(lang, contentLang)) {
            // A language change replaces the pending future, so a fetch still running for the old
            // language is never read.
            beginContentResolve(lang);
            layoutText();
            return;
        }
        if (loadingRemoteContent && contentFuture != null && contentFuture.isDone()) {
            String fallback = config.getContents().resolve(contentLang);
            try {
                // getNow throws when the future completed exceptionally, which sends that case to
                // the catch below; a null or blank result also falls back to the config text.
                String loaded = contentFuture.getNow(fallback);
                resolvedContents = (loaded == null || loaded.isBlank()) ? fallback : loaded;
            } catch (Exception ignored) {
                resolvedContents = fallback;
            }
            loadingRemoteContent = false;
            contentFuture = null;
            layoutText();
        }
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Layout is redone on every draw, so resizes and freshly loaded contents show without
        // extra calls.
        layoutText();

        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + panelHeight;
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelBottom, 0xCC101215);
        // Border is 2 px on the top and left edges and 1 px on the bottom and right edges.
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36);
        guiGraphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF2A2F36);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, panelBottom, 0xFF2A2F36);
        guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, panelBottom, 0xFF2A2F36);

        int titleY = panelTop + 10;
        guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(titleText), this.field_22789 / 2, titleY, 0xFFFFFF);

        if (subheadEnabled && !subheadLines.isEmpty()) {
            int subheadY = titleY + 12;
            int lineStep = this.field_22793.field_2000 + 2;
            for (class_5481 line : subheadLines) {
                int subheadWidth = this.field_22793.method_30880(line);
                // Each subhead line is right-aligned to a 14 px inset and clamped to the left
                // inset. For example, panelLeft 20, panelWidth 400 and a line width of 100 give x
                // = 306.
                int subheadX = panelLeft + panelWidth - 14 - subheadWidth;
                int minX = panelLeft + 14;
                if (subheadX < minX) {
                    subheadX = minX;
                }
                guiGraphics.method_51430(this.field_22793, line, subheadX, subheadY, 0xBFC7D5, false);
                subheadY += lineStep;
            }
        }

        int textX = panelLeft + 14;
        int textY = contentTop - scrollOffset;

        // Clips drawing to the content band; the finally block pops the clip even if a line fails
        // to render.
        guiGraphics.method_44379(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom);
        try {
            for (class_5481 line : bodyLines) {
                if (DlcNoticeMarkdownRenderer.isHrLine(line)) {
                    // Horizontal rules are a 1 px line at half the line step and are skipped when
                    // that y falls outside the clip band.
                    int y = textY + lineStep / 2;
                    if (y >= contentTop && y <= contentBottom - 1) {
                        int x2 = panelLeft + panelWidth - 14;
                        guiGraphics.method_25294(textX, y, x2, y + 1, 0xFF5A5A5A);
                    }
                    textY += lineStep;
                    continue;
                }

                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(this.field_22793, line, markdownWidth);
                int drawHeight = DlcNoticeMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, markdownWidth);
                // A line is drawn only when it fits wholly inside the band, so lines that are
                // partly scrolled out disappear instead of being cut.
                if (textY >= contentTop && textY <= contentBottom - drawHeight + 1) {
                    if (scale > 1.0f) {
                        guiGraphics.method_51448().method_22903();
                        guiGraphics.method_51448().method_22905(scale, scale, 1.0f);
                        // Coordinates are divided by the scale so the scaled text lands at textX
                        // and textY. For example, scale 1.5 and x 34 give 22, which maps to 33 px,
                        // because truncation can shift it by up to the scale.
                        guiGraphics.method_51430(this.field_22793, line, (int) (textX / scale), (int) (textY / scale), 0xFFFFFF, false);
                        guiGraphics.method_51448().method_22909();
                    } else {
                        guiGraphics.method_51430(this.field_22793, line, textX, textY, 0xE6E6E6, false);
                    }
                }
                // Advancing by drawHeight keeps tall heading lines in step with countHeadingExtra
                // and with the click hit-test.
                textY += drawHeight;
            }
        } finally {
            guiGraphics.method_44380();
        }

        drawScrollBar(guiGraphics);

        // Child widgets are drawn last so they sit above the panel.
        for (class_364 child : method_25396()) {
            if (child instanceof class_4068 drawable) {
                drawable.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    private void layoutText() {
        int minDim = Math.min(this.field_22789, this.field_22790);
        // Margin is 3% of the smaller screen side, clamped to 12..20. For example, 854x480 gives
        // 14, so panelWidth is max(260, 826).
        int margin = Math.max(12, Math.min(20, (int) (minDim * 0.03f)));
        panelWidth = Math.max(260, this.field_22789 - margin * 2);
        panelLeft = (this.field_22789 - panelWidth) / 2;
        panelTop = margin;

        // Body text is inset 14 px on each side of the panel.
        int contentWidth = panelWidth - 28;
        int footerHeight = 36;

        String lang = class_310.method_1551().field_1690.field_1883;
        if (!Objects.equals(lang, contentLang)) {
            beginContentResolve(lang);
        }
        titleText = config.getTitle().resolve(lang);
        subheadText = config.getSubhead().text.resolve(lang);
        subheadEnabled = config.getSubhead().enabled;
        String contents = resolvedContents;
        // Blank contents show the loading string while a fetch is pending, and otherwise the
        // config text.
        if (contents == null || contents.isBlank()) {
            contents = loadingRemoteContent ? class_2561.method_43471("dlc_manager.notice.loading").getString() : config.getContents().resolve(lang);
        }

        // Subhead wrapping width never drops below 40 px.
        subheadLines = subheadEnabled && !subheadText.isBlank()
                ? wrapMultiline(subheadText, Math.max(40, contentWidth))
                : List.of();
        subheadLine = subheadLines.isEmpty() ? null : subheadLines.get(0);

        bodyLines = wrapMarkdown(contents, contentWidth);
        lineStep = this.field_22793.field_2000 + 2;
        int bodyHeight = bodyLines.size() * lineStep;
        // Body height counts lineStep per line, and headingExtra adds the surplus of taller
        // heading lines.
        int headingExtra = countHeadingExtra();

        panelHeight = Math.max(160, this.field_22790 - margin * 2);

        int titleY = panelTop + 10;
        int subheadHeight = 0;
        if (subheadEnabled && !subheadLines.isEmpty()) {
            subheadHeight = subheadLines.size() * lineStep;
        }
        // Content starts below an 18 px title row, the subhead lines and a 4 px gap.
        contentTop = titleY + 18 + subheadHeight + 4;
        int checkboxY = panelTop + panelHeight - 26;
        contentBottom = checkboxY - 8;

        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        scrollbarX = panelLeft + panelWidth - 10;

        visibleHeight = Math.max(10, contentBottom - contentTop);
        totalContentHeight = bodyHeight + headingExtra;
        // When the content shrinks, for example after the remote text arrives, the offset is
        // pulled back inside the new range.
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private void beginContentResolve(String lang) {
        // A null language is stored as an empty key so the later comparison and lookups get a
        // string.
        contentLang = lang == null ? "" : lang;
        String fallback = config.getContents().resolve(contentLang);
        String url = config.getContentUrl(contentLang);

        if (url != null && !url.isBlank()) {
            resolvedContents = class_2561.method_43471("dlc_manager.notice.loading").getString();
            loadingRemoteContent = true;
            // Captures the language at start so the background task resolves for that language
            // even if contentLang later changes.
            String langKey = contentLang;
            // Runs config.resolveContents off the calling thread; method_25393 reads the result
            // only after isDone, and a blank remote result becomes the fallback.
            contentFuture = CompletableFuture.supplyAsync(() -> {
                String remote = config.resolveContents(langKey);
                return (remote == null || remote.isBlank()) ? fallback : remote;
            });
            return;
        }

        // With no URL the body is resolved synchronously and any pending fetch is dropped.
        resolvedContents = fallback;
        loadingRemoteContent = false;
        contentFuture = null;
    }

    private List<class_5481> wrapMultiline(String text, int maxWidth) {
        return DlcTextFormatter.splitMultiline(this.field_22793, text, maxWidth);
    }

    private List<class_5481> wrapMarkdown(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        this.markdownWidth = maxWidth;
        return DlcNoticeMarkdownRenderer.wrapMarkdown(this.field_22793, text, maxWidth);
    }

    /**
     * Sums how far each line's draw height exceeds lineStep. For example, an 18 px heading with
     * lineStep 11 adds 7.
     */
    private int countHeadingExtra() {
        int extra = 0;
        for (class_5481 line : bodyLines) {
            int drawHeight = DlcNoticeMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, markdownWidth);
            if (drawHeight > lineStep) {
                extra += (drawHeight - lineStep);
            }
        }
        return extra;
    }

    @Override
    public void method_25419() {
        if (neverShowBox != null) {
            // Stores the checkbox state only when the box exists.
            config.setNeverShow(neverShowBox.method_20372());
        }
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // One wheel unit scrolls one line step, and a positive amount scrolls up. For example, 1.0
        // with lineStep 11 lowers the offset by 11.
        scrollOffset -= (int) (verticalAmount * lineStep);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            int textX = panelLeft + 14;
            int textY = contentTop - scrollOffset;
            // Walks the lines with the same heights as drawing to find the line under the cursor,
            // then stops at it whether or not a style matched.
            for (class_5481 line : bodyLines) {
                float scale = DlcNoticeMarkdownRenderer.getHeadingScale(this.field_22793, line, markdownWidth);
                int lineHeight = DlcNoticeMarkdownRenderer.getLineHeight(this.field_22793, line, lineStep, markdownWidth);
                if (mouseY >= textY && mouseY < textY + lineHeight) {
                    int relX = (int) mouseX - textX;
                    int maxWidth = Math.round(this.field_22793.method_30880(line) * scale);
                    if (relX >= 0 && relX <= maxWidth) {
                        // The cursor offset is converted back to unscaled font units so it lines
                        // up with the widths that findStyleAt measures.
                        int styleX = scale > 1.0f ? (int) (relX / scale) : relX;
                        class_2583 style = findStyleAt(line, styleX);
                        // The click is consumed only when method_25430 accepts the style under the
                        // cursor.
                        if (style != null && method_25430(style)) {
                            return true;
                        }
                    }
                    break;
                }
                textY += lineHeight;
            }
        }

        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            // Clicking the track first jumps the thumb centre to the cursor, then records the drag
            // origin from that new offset.
            updateScrollFromDrag(mouseY);
            draggingScrollbar = true;
            dragStartY = (int) mouseY;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && button == 0) {
            int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            // Maps the mouse delta by maxScroll over the free track. For example, maxScroll 300
            // and a free track of 150 give 2 scroll pixels per mouse pixel.
            int next = dragStartScroll + (int) Math.round(delta * ((double) maxScroll / trackHeight));
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    private boolean isOverContent(double mouseX, double mouseY) {
        return mouseX >= panelLeft + 14 && mouseX <= panelLeft + panelWidth - 14
                && mouseY >= contentTop && mouseY <= contentBottom;
    }

    private class_2583 findStyleAt(class_5481 sequence, int x) {
        int[] width = {0};
        class_2583[] result = {null};
        // Single-element arrays hold state because the lambda can only capture effectively final
        // locals. The style is that of the first code point whose right edge passes x, and it is
        // null when x lies past the text. For example, with 6 px glyphs and x = 13, the third
        // glyph matches, since 12 + 6 > 13.
        sequence.accept((index, style, codePoint) -> {
            if (result[0] != null) {
                return false;
            }
            String text = new String(Character.toChars(codePoint));
            int w = this.field_22793.method_1727(text);
            if (width[0] + w > x) {
                result[0] = style;
                return false;
            }
            width[0] += w;
            return true;
        });
        return result[0];
    }

    private void drawScrollBar(class_332 guiGraphics) {
        if (maxScroll <= 0 || totalContentHeight <= 0) {
            return;
        }
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0) {
            return;
        }
        scrollbarX = panelLeft + panelWidth - 10;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;

        int barWidth = 4;
        // Thumb height is proportional to the visible share of the content, with a 12 px minimum.
        // For example, a track of 200, visible 200 and total 500 give 80.
        scrollbarHeight = Math.max(12, trackHeight * visibleHeight / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - scrollbarHeight);
        // Thumb travel is the track minus the thumb, scaled by the scroll fraction; maxScroll is
        // positive here because of the guard above.
        int barY = scrollbarTop + (int) ((float) scrollOffset / maxScroll * maxTrack);

        guiGraphics.method_25294(scrollbarX, scrollbarTop, scrollbarX + barWidth, scrollbarBottom, 0xFF2B2B2B);
        guiGraphics.method_25294(scrollbarX, barY, scrollbarX + barWidth, barY + scrollbarHeight, 0xFF6B6B6B);
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        if (maxScroll <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = panelLeft + panelWidth - 10;
        // The hit area extends 2 px beyond each side of the 4 px bar.
        return mouseX >= barX - 2 && mouseX <= barX + barWidth + 2
                && mouseY >= scrollbarTop && mouseY <= scrollbarBottom;
    }

    private void updateScrollFromDrag(double mouseY) {
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0 || totalContentHeight <= 0) {
            return;
        }
        int barHeight = Math.max(12, trackHeight * visibleHeight / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Centres the thumb on the cursor. For example, track 200, bar 80 and a cursor 100 px
        // below contentTop give 60 of 120, which is offset 150 when maxScroll is 300.
        int barCenter = (int) mouseY - contentTop - barHeight / 2;
        int next = (int) Math.round((double) barCenter / maxTrack * maxScroll);
        scrollOffset = Math.max(0, Math.min(maxScroll, next));
    }
}
