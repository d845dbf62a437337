/*
 * Turns notice markdown into wrapped, styled lines and helps lay them out. Text is parsed with
 * commonmark plus the GFM strikethrough extension, then walked block by block into one styled text
 * tree. Top-level blocks and list items are joined by newlines, and the tree is wrapped to the
 * given width. Headings and thematic breaks carry marker strings in their style. After wrapping,
 * isHrLine and getHeadingScale read those markers back from each line, so callers can draw rules
 * and scale heading lines.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

public final class DlcNoticeMarkdownRenderer {
    /**
     * Stored in a heading's style via method_10975 with the level appended, for example
     * "__dlc_heading__:2". extractHeadingLevel reads it back from wrapped lines through
     * method_10955.
     */
    private static final String HEADING_MARKER = "__dlc_heading__:";
    /**
     * Set on a single-space span for each thematic break, so a wrapped line can be recognised as a
     * rule by isHrLine.
     */
    private static final String HR_MARKER = "__dlc_hr__";
    /**
     * Built once and reused for every parse. The strikethrough extension is what produces the
     * Strikethrough nodes that renderInline styles.
     */
    private static final Parser MARKDOWN_PARSER = Parser.builder()
        .extensions(List.of(StrikethroughExtension.create()))
        .build();

    private DlcNoticeMarkdownRenderer() {
    }

    /**
     * A null renderer, null text or blank text returns an empty list. The width is clamped to at
     * least 1, so a zero or negative maxWidth still wraps at width 1 instead of being passed
     * through.
     */
    public static List<class_5481> wrapMarkdown(class_327 renderer, String text, int maxWidth) {
        if (renderer == null || text == null || text.isBlank()) {
            return List.of();
        }
        class_2561 markdown = renderMarkdown(text);
        return renderer.method_1728(markdown, Math.max(1, maxWidth));
    }

    public static boolean isHrLine(class_5481 line) {
        if (line == null) {
            return false;
        }
        // A one-element array lets the lambda record the result, because a captured local cannot
        // be reassigned.
        boolean[] match = {false};
        line.accept((index, style, codePoint) -> {
            if (style != null && HR_MARKER.equals(style.method_10955())) {
                match[0] = true;
                // Returning false stops the visit at the first marked code point. Returning true
                // keeps scanning.
                return false;
            }
            return true;
        });
        return match[0];
    }

    /**
     * Non-heading lines get 1. A heading gets its level's scale, capped at markdownWidth /
     * lineWidth so the scaled line still fits. Example: a level-1 heading wants 1.25; with a line
     * width of 200 and markdownWidth 220 the cap is 1.1, so 1.1 is returned. If the line is wider
     * than markdownWidth, the cap falls below 1.
     */
    public static float getHeadingScale(class_327 renderer, class_5481 line, int markdownWidth) {
        if (renderer == null || line == null) {
            return 1f;
        }
        int level = extractHeadingLevel(line);
        if (level <= 0) {
            return 1f;
        }
        float desired = headingScaleForLevel(level);
        int width = renderer.method_30880(line);
        if (width > 0 && markdownWidth > 0) {
            float maxScale = (float) markdownWidth / width;
            return Math.min(desired, maxScale);
        }
        return desired;
    }

    /**
     * Adds the extra height from scaling, rounded. Example: lineStep 10 at scale 1.25 gives 10 +
     * round(2.5) = 13. At scale 1 the result is exactly lineStep.
     */
    public static int getLineHeight(class_327 renderer, class_5481 line, int lineStep, int markdownWidth) {
        float scale = getHeadingScale(renderer, line, markdownWidth);
        return lineStep + Math.round(lineStep * (scale - 1f));
    }

    /**
     * Consecutive top-level blocks get a single newline between them, so blank lines separating
     * paragraphs in the source become one line break.
     */
    private static class_2561 renderMarkdown(String text) {
        Node document = MARKDOWN_PARSER.parse(text);
        class_5250 out = class_2561.method_43470("");
        boolean first = true;
        for (Node node = document.getFirstChild(); node != null; node = node.getNext()) {
            if (!first) {
                out.method_10852(class_2561.method_43470("\n"));
            }
            appendBlock(out, node);
            first = false;
        }
        return out;
    }

    /**
     * Dispatches on block type. Any block type not matched below renders only its child nodes as
     * inline content through the final fallback.
     */
    private static void appendBlock(class_5250 out, Node node) {
        if (node instanceof Paragraph) {
            out.method_10852(renderInlineChildren(node, class_2583.field_24360));
            return;
        }
        if (node instanceof Heading heading) {
            // Headings are made bold and tagged with HEADING_MARKER plus their level. Size is not
            // applied here; it is derived later per wrapped line.
            class_2583 headingStyle = class_2583.field_24360.method_10982(true).method_10975(HEADING_MARKER + heading.getLevel());
            out.method_10852(renderInlineChildren(heading, headingStyle));
            return;
        }
        if (node instanceof BlockQuote) {
            // The "> " prefix is a separate gray span. The quote's child blocks then go through
            // renderInline, whose fallback descends into each of them.
            out.method_10852(class_2561.method_43470("> ").method_27692(class_124.field_1080));
            out.method_10852(renderInlineChildren(node, class_2583.field_24360));
            return;
        }
        if (node instanceof ThematicBreak) {
            // A lone space carries the marker and a colour, so the break keeps some content after
            // wrapping. Drawing the actual rule is left to callers that test isHrLine.
            out.method_10852(class_2561.method_43470(" ").method_27696(class_2583.field_24360.method_10975(HR_MARKER).method_10977(class_124.field_1063)));
            return;
        }
        if (node instanceof BulletList) {
            boolean first = true;
            // Only ListItem children get a bullet. A newline goes before every item except the
            // first, so the list never starts or ends with an extra break.
            for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.method_10852(class_2561.method_43470("\n"));
                    }
                    out.method_10852(class_2561.method_43470("\u2022 "));
                    appendListItem(out, item);
                    first = false;
                }
            }
            return;
        }
        if (node instanceof OrderedList orderedList) {
            // Numbering starts from the list's own start number. A list that begins at 3 prints
            // "3. ", "4. " and so on, and the counter advances only for ListItem children.
            int index = orderedList.getStartNumber();
            boolean first = true;
            for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.method_10852(class_2561.method_43470("\n"));
                    }
                    out.method_10852(class_2561.method_43470(index + ". "));
                    appendListItem(out, item);
                    index++;
                    first = false;
                }
            }
            return;
        }
        out.method_10852(renderInlineChildren(node, class_2583.field_24360));
    }

    /**
     * Paragraphs inside an item are rendered inline with the default style, which avoids a second
     * bullet. Nested lists and other blocks recurse through appendBlock. Each child after the
     * first starts on a new line.
     */
    private static void appendListItem(class_5250 out, Node item) {
        boolean first = true;
        for (Node child = item.getFirstChild(); child != null; child = child.getNext()) {
            if (!first) {
                out.method_10852(class_2561.method_43470("\n"));
            }
            if (child instanceof Paragraph) {
                out.method_10852(renderInlineChildren(child, class_2583.field_24360));
            } else {
                appendBlock(out, child);
            }
            first = false;
        }
    }

    /**
     * Concatenates the rendered children under one empty root. The passed style is the accumulated
     * style of all enclosing inline nodes.
     */
    private static class_5250 renderInlineChildren(Node parent, class_2583 style) {
        class_5250 result = class_2561.method_43470("");
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            result.method_10852(renderInline(child, style));
        }
        return result;
    }

    /**
     * Each formatting node derives its style from the style it receives, so nesting accumulates.
     * For example, strong text inside emphasis keeps both flags.
     */
    private static class_2561 renderInline(Node node, class_2583 style) {
        if (node instanceof Text text) {
            return renderTextWithFormatting(text.getLiteral(), style);
        }
        if (node instanceof Emphasis) {
            return renderInlineChildren(node, style.method_10978(true));
        }
        if (node instanceof StrongEmphasis) {
            return renderInlineChildren(node, style.method_10982(true));
        }
        if (node instanceof Strikethrough) {
            return renderInlineChildren(node, style.method_36140(true));
        }
        if (node instanceof Link link) {
            // Links get an underline, colour 0x4EA1FF and a class_2558 click event built from the
            // destination, layered on the surrounding style.
            class_2583 linkStyle = style.method_30938(true)
                .method_36139(0x4EA1FF)
                .method_10958(new class_2558(class_2558.class_2559.field_11749, link.getDestination()));
            return renderInlineChildren(link, linkStyle);
        }
        if (node instanceof Code code) {
            // Inline code turns off the flag that Emphasis sets via method_10978 and goes gray.
            // Its literal is emitted as-is, skipping DlcTextFormatter and "++" handling.
            class_2583 codeStyle = style.method_10977(class_124.field_1080).method_10978(false);
            return class_2561.method_43470(code.getLiteral()).method_27696(codeStyle);
        }
        // Soft and hard breaks both become a newline that keeps the current style, so a wrapped
        // source line also breaks in the output.
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            return class_2561.method_43470("\n").method_27696(style);
        }
        return renderInlineChildren(node, style);
    }

    /**
     * Every "++" toggles underline for the text after it. "a++b++c" gives plain "a", underlined
     * "b" and plain "c". An unmatched marker underlines the rest, so "a++b" underlines "b". Empty
     * chunks are skipped, so "++++" adds nothing. Each non-empty chunk still goes through
     * DlcTextFormatter.parse with the chosen style.
     */
    private static class_2561 renderTextWithFormatting(String text, class_2583 style) {
        if (text == null || text.isEmpty()) {
            return class_2561.method_43473();
        }
        String marker = "++";
        int index = text.indexOf(marker);
        if (index < 0) {
            return DlcTextFormatter.parse(text, style);
        }
        class_5250 result = class_2561.method_43470("");
        int pos = 0;
        boolean underline = false;
        while (index >= 0) {
            String chunk = text.substring(pos, index);
            if (!chunk.isEmpty()) {
                result.method_10852(DlcTextFormatter.parse(chunk, underline ? style.method_30938(true) : style));
            }
            underline = !underline;
            pos = index + marker.length();
            index = text.indexOf(marker, pos);
        }
        String tail = text.substring(pos);
        if (!tail.isEmpty()) {
            result.method_10852(DlcTextFormatter.parse(tail, underline ? style.method_30938(true) : style));
        }
        return result;
    }

    /**
     * Returns 0 when no code point carries a heading marker. A marker whose suffix is not a number
     * counts as level 1. Scanning stops at the first marker found.
     */
    private static int extractHeadingLevel(class_5481 line) {
        final int[] level = {0};
        line.accept((index, style, codePoint) -> {
            if (style == null) {
                return true;
            }
            String marker = style.method_10955();
            if (marker != null && marker.startsWith(HEADING_MARKER)) {
                String raw = marker.substring(HEADING_MARKER.length());
                try {
                    level[0] = Integer.parseInt(raw);
                } catch (NumberFormatException ignored) {
                    level[0] = 1;
                }
                return false;
            }
            return true;
        });
        return level[0];
    }

    /**
     * Only levels 1 to 3 are enlarged. Level 4 and deeper stay at 1.0, matching body text.
     */
    private static float headingScaleForLevel(int level) {
        return switch (level) {
            case 1 -> 1.25f;
            case 2 -> 1.15f;
            case 3 -> 1.08f;
            default -> 1.0f;
        };
    }
}
