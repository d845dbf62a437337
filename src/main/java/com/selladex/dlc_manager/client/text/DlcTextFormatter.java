package com.selladex.dlc_manager.client.text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Turns the inline formatting codes of display names, tips, status texts and changelogs into
 * styled text. A code is {@code &} or {@code §} followed by one character: {@code 0}-{@code 9} and
 * {@code a}-{@code f} set the vanilla colour and drop the formats set by earlier codes,
 * {@code l} bold, {@code m} strikethrough, {@code n} underline, {@code o} italic, {@code r} back to
 * the base style, {@code k} (obfuscated) is consumed without effect; {@code &#RRGGBB} sets an RGB
 * colour. Anything else, such as a lone {@code &}, stays literal. Formatting runs to the end of the
 * text, across line breaks, and always sits on top of the caller's base style.
 */
public final class DlcTextFormatter {
    private static final String COLOR_CODES = "0123456789abcdef";
    /**
     * Indexed by the code's position in COLOR_CODES, so both must keep the same order and hold 16
     * entries.
     */
    private static final int[] COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private DlcTextFormatter() {
    }

    public static class_5250 parse(String text) {
        return parse(text, class_2583.field_24360);
    }

    public static class_5250 parse(String text, class_2583 baseStyle) {
        // A null base falls back to field_24360. The text starts in the base style, and colour and
        // reset codes return to it.
        class_2583 base = baseStyle == null ? class_2583.field_24360 : baseStyle;
        return parseInto(text, base, base).text;
    }

    /**
     * Splits on line breaks, parses each line with the style the previous line ended in, and wraps
     * it to maxWidth. Blank lines inside the text are kept as empty lines; trailing blank lines are
     * dropped, so null, "" or only line breaks give no lines.
     */
    public static List<class_5481> splitMultiline(class_327 font, String text, int maxWidth) {
        List<class_5481> result = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        // "\r\n" is replaced before the lone '\r', so each break style gives one break. The -1
        // limit keeps empty pieces: "a\n\nb" gives "a", "", "b".
        String[] rawLines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        class_2583 style = class_2583.field_24360;
        // A zero or negative width is raised to 1, so wrapping still gets a positive width.
        int width = Math.max(1, maxWidth);
        int keep = 0;
        for (String rawLine : rawLines) {
            // The base is always field_24360 while the style carries over, so an "&r" on any line
            // resets to field_24360.
            Parsed parsed = parseInto(rawLine, class_2583.field_24360, style);
            style = parsed.endStyle;
            // An empty line, or one holding only codes, becomes one blank line; its codes still
            // carry into the next line.
            if (parsed.visibleLength == 0) {
                result.add(class_5481.field_26385);
                continue;
            }
            List<class_5481> wrapped = font.method_1728(parsed.text, width);
            // Keeps one line even when wrapping yields nothing, so the line count still matches
            // the text.
            if (wrapped.isEmpty()) {
                result.add(class_5481.field_26385);
            } else {
                result.addAll(wrapped);
            }
            // keep marks the end of the last non-blank line: "a\n\n" splits into "a", "", "" and
            // keeps only "a".
            keep = result.size();
        }
        // Copied, so the result is not a view backed by the working list.
        return new ArrayList<>(result.subList(0, keep));
    }

    /**
     * base is where colour and reset codes restart; startStyle is where this text begins, the
     * previous line's end style when called from splitMultiline.
     */
    private static Parsed parseInto(String text, class_2583 base, class_2583 startStyle) {
        class_5250 root = class_2561.method_43473();
        class_2583 style = startStyle;
        int visible = 0;
        if (text == null || text.isEmpty()) {
            return new Parsed(root, style, 0);
        }
        StringBuilder segment = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A code character at the very end has no code after it and stays literal.
            if ((c == '&' || c == '\u00a7') && i + 1 < text.length()) {
                // Lower-cased, so "&L" and "&A" act like "&l" and "&a".
                char code = Character.toLowerCase(text.charAt(i + 1));
                class_2583 next = null;
                int consumed = 2;
                int colorIndex = COLOR_CODES.indexOf(code);
                if (colorIndex >= 0) {
                    // Built from base, not the current style, so earlier formats drop: in "&lA&cB"
                    // only A is bold.
                    next = base.method_36139(COLORS[colorIndex]);
                } else if (code == '#' && i + 8 <= text.length() && isHex(text, i + 2, 6)) {
                    next = base.method_36139(Integer.parseInt(text.substring(i + 2, i + 8), 16));
                    consumed = 8;
                } else if (code == 'l') {
                    // Formats build on the current style, so "&l&oX" is both bold and italic.
                    next = style.method_10982(true);
                } else if (code == 'm') {
                    next = style.method_36140(true);
                } else if (code == 'n') {
                    next = style.method_30938(true);
                } else if (code == 'o') {
                    next = style.method_10978(true);
                } else if (code == 'r') {
                    next = base;
                } else if (code == 'k') {
                    // The code is consumed but the style stays as it was.
                    next = style;
                }
                // An unknown code such as "&z" falls through and both characters stay literal.
                if (next != null) {
                    // The text gathered so far is flushed in the old style before the switch.
                    appendSegment(root, segment, style);
                    style = next;
                    i += consumed;
                    continue;
                }
            }
            segment.append(c);
            // Only literal characters count; a line of codes alone has length 0.
            visible++;
            i++;
        }
        appendSegment(root, segment, style);
        return new Parsed(root, style, visible);
    }

    private static void appendSegment(class_5250 root, StringBuilder segment, class_2583 style) {
        if (segment.length() == 0) {
            return;
        }
        class_2583 segmentStyle = style;
        // The lambda ignores the style it is given and returns segmentStyle, so each segment's
        // style is set outright.
        root.method_10852(class_2561.method_43470(segment.toString()).method_27694(current -> segmentStyle));
        segment.setLength(0);
    }

    private static boolean isHex(String text, int start, int length) {
        // The caller ensures start + length lies within text; digits of either letter case pass.
        for (int i = start; i < start + length; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * endStyle carries formatting into the next line; a visibleLength of 0 marks a blank line.
     */
    private static final class Parsed {
        private final class_5250 text;
        private final class_2583 endStyle;
        private final int visibleLength;

        private Parsed(class_5250 text, class_2583 endStyle, int visibleLength) {
            this.text = text;
            this.endStyle = endStyle;
            this.visibleLength = visibleLength;
        }
    }
}
