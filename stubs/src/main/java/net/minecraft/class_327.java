// Stand-in for Minecraft's TextRenderer, the font (net.minecraft.class_327), for running the mod outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A font with fixed widths: a space is 4 px, every other code point 6 px (style does not change a
 * width), so a line is as wide as the sum of its characters. Lines are 9 px high.
 * {@code method_1728} splits at each '\n', then greedily by width, breaking after the last space that
 * fits (that space is dropped) or inside a word too long for a line; every character keeps its merged
 * style. An empty text gives no lines.
 */
public class class_327 {
    public final int field_2000 = 9;
    public final int field_2034 = 9;
    public final int field_1811 = 9;
    public final int field_22760 = 9;

    class_327() {
    }

    /**
     * Every code point but the space counts 6 px in this stub, whatever its style, while the
     * game's font takes each glyph's own advance width and adds to it for bold text, so widths and
     * line breaks here do not match the game's.
     */
    private static int width(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public int method_1727(String text) {
        if (text == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            total += width(codePoint);
            i += Character.charCount(codePoint);
        }
        return total;
    }

    public int method_27525(class_5348 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        int[] total = {0};
        text.accept((index, style, codePoint) -> {
            total[0] += width(codePoint);
            return true;
        });
        return total[0];
    }

    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        List<Integer> codePoints = new ArrayList<>();
        List<class_2583> styles = new ArrayList<>();
        if (text instanceof class_5250 mutable) {
            mutable.visit(class_2583.field_24360, (part, style) -> collect(part, style, codePoints, styles));
        } else if (text != null) {
            collect(text.getString(), class_2583.field_24360, codePoints, styles);
        }
        List<class_5481> lines = new ArrayList<>();
        if (codePoints.isEmpty()) {
            return lines;
        }
        int start = 0;
        for (int i = 0; i <= codePoints.size(); i++) {
            if (i == codePoints.size() || codePoints.get(i) == '\n') {
                wrap(codePoints, styles, start, i, maxWidth, lines);
                start = i + 1;
            }
        }
        return lines;
    }

    private static void collect(String part, class_2583 style, List<Integer> codePoints, List<class_2583> styles) {
        part.codePoints().forEach(codePoint -> {
            codePoints.add(codePoint);
            styles.add(style);
        });
    }

    private static void wrap(List<Integer> codePoints, List<class_2583> styles, int from, int to, int maxWidth, List<class_5481> lines) {
        if (from == to) {
            lines.add(new Line(codePoints, styles, from, to));
            return;
        }
        int start = from;
        while (start < to) {
            int used = 0;
            int end = start;
            while (end < to && (end == start || used + width(codePoints.get(end)) <= maxWidth)) {
                used += width(codePoints.get(end));
                end++;
            }
            if (end == to) {
                lines.add(new Line(codePoints, styles, start, to));
                return;
            }
            int space = -1;
            for (int i = end; i > start; i--) {
                if (codePoints.get(i) == ' ') {
                    space = i;
                    break;
                }
            }
            if (space > start) {
                lines.add(new Line(codePoints, styles, start, space));
                start = space + 1;
            } else {
                lines.add(new Line(codePoints, styles, start, end));
                start = end;
            }
        }
    }

    static String plain(class_5481 text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private static final class Line implements class_5481 {
        private final int[] codePoints;
        private final class_2583[] styles;

        Line(List<Integer> allCodePoints, List<class_2583> allStyles, int from, int to) {
            codePoints = new int[to - from];
            styles = new class_2583[to - from];
            for (int i = from; i < to; i++) {
                codePoints[i - from] = allCodePoints.get(i);
                styles[i - from] = allStyles.get(i);
            }
        }

        @Override
        public boolean accept(class_5224 visitor) {
            int index = 0;
            for (int i = 0; i < codePoints.length; i++) {
                if (!visitor.accept(index, styles[i], codePoints[i])) {
                    return false;
                }
                index += Character.charCount(codePoints[i]);
            }
            return true;
        }
    }
}
